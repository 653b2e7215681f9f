/*
 * Part of the stand-in for the messaging server: contacts, presence, groups and invitations.
 */
package server;

import unnamed.Chunk;
import unnamed.ObjectKey;
import unnamed.StreamableObject;

class Contacts {

	private final Accounts accounts;

	Contacts(Accounts accounts) {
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

	/** The account logged in or went away: those who hold it as a contact are told. */
	void presenceChanged(Accounts.Account account) {
	}

	/** What a sync of that type sends from this part, beyond the account's stored objects. */
	void sync(StandInServer.Link link, Accounts.Account account, byte type, long from) {
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) {
		return false;
	}
}
