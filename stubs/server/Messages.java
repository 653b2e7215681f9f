/*
 * Part of the stand-in for the messaging server: messages, conversations, folders and images.
 */
package server;

import unnamed.Chunk;
import unnamed.ObjectKey;
import unnamed.StreamableObject;

class Messages {

	private final Accounts accounts;

	Messages(Accounts accounts) {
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

	/** What a sync of that type sends from this part, beyond the account's stored objects. */
	void sync(StandInServer.Link link, Accounts.Account account, byte type, long from) {
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) {
		return false;
	}
}
