/*
 * Part of the stand-in for the messaging server: profiles, status, the live feed and people search.
 */
package server;

import unnamed.Chunk;
import unnamed.ObjectKey;
import unnamed.StreamableObject;

class Profiles {

	private final Accounts accounts;

	Profiles(Accounts accounts) {
		this.accounts = accounts;
	}

	/** An object an account pushed (C2S 8): true when handled here. */
	boolean received(Accounts.Account account, StreamableObject object) {
		return false;
	}

	/** C2S 10 for an object of this part: true when handled here. */
	boolean stateChanged(Accounts.Account account, byte type, ObjectKey key, byte flags) {
		return false;
	}

	/** C2S 16: attributes of the account's profile set (status 4, location 5). */
	void attributes(Accounts.Account account, Chunk chunk) {
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) {
		return false;
	}
}
