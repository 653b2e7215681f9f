/*
 * Part of the stand-in for the messaging server: the IM networks (the stand-in is the IM network) and the services and blogs.
 */
package server;

import unnamed.Chunk;
import unnamed.ObjectKey;
import unnamed.StreamableObject;

class Networks {

	private final Accounts accounts;

	Networks(Accounts accounts) {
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

	/** The IM packets: 13 sign-out, 15 sign-in, 31 text, 33 buddy change, 34 presence. */
	void handle(StandInServer.Link link, Accounts.Account account, Chunk chunk) {
	}

	void wentOffline(Accounts.Account account) {
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) {
		return false;
	}
}
