/*
 * Part of the stand-in for the messaging server: the accounts and what each one holds, kept in
 * memory. Every object stored for an account gets the account's next revision, and a sync sends
 * what is newer than the revision the client asks from.
 */
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Chunk;
import unnamed.ObjectKey;
import unnamed.StreamableObject;

class Accounts {

	static class Account {
		final String name;
		final String password;
		final String phone;
		final ObjectKey key;
		long revision;
		StandInServer.Link link;
		/** What the account holds, by the key of each object, in the order stored. */
		final Map<ObjectKey, StreamableObject> objects = new LinkedHashMap<ObjectKey, StreamableObject>();

		Account(String name, String password, String phone, int number) {
			this.name = name;
			this.password = password;
			this.phone = phone;
			this.key = new ObjectKey(1, number, 0);
		}
	}

	private final StandInServer server;
	private final List<Account> all = new ArrayList<Account>();

	Accounts(StandInServer server) {
		this.server = server;
	}

	Account find(String name) {
		for (Account account : all) {
			if (account.name.equalsIgnoreCase(name)) return account;
		}
		return null;
	}

	Account find(ObjectKey key) {
		for (Account account : all) {
			if (account.key.equals(key)) return account;
		}
		return null;
	}

	void signUp(StandInServer.Link link, String name, String password, String phone) {
		if (name.trim().length() < 3 || find(name) != null) {
			server.send(link, new Chunk((byte) 20).add((byte) 2).add("The username " + name + " is taken. Please choose another one.")
					.add(new ObjectKey(0, 0, 0)));
			return;
		}
		Account account = new Account(name, password, phone, all.size() + 1);
		all.add(account);
		server.send(link, new Chunk((byte) 20).add((byte) 0).add("").add(account.key));
	}

	/** An empty username is the anonymous session the first screen opens before anyone logs in. */
	void logIn(StandInServer.Link link, String name, String password) {
		if (name == null || name.length() == 0) {
			server.send(link, new Chunk((byte) 7).add((byte) 0).add("").add(new ObjectKey(0, 0, 0)).add((byte) 0));
			return;
		}
		Account account = find(name);
		if (account == null || !account.password.equals(password)) {
			server.send(link, new Chunk((byte) 7).add((byte) 2).add("Your username or password is wrong. Please try again.")
					.add(new ObjectKey(0, 0, 0)).add((byte) 0));
			return;
		}
		link.user = account;
		account.link = link;
		// 1: the account may log in by itself at the phone's next start
		server.send(link, new Chunk((byte) 7).add((byte) 0).add("").add(account.key).add((byte) 1));
	}

	void wentOffline(Account account) {
	}

	boolean isOnline(Account account) {
		return server.isOnline(account.link);
	}

	/** Stores an object for the account under its next revision. */
	void store(Account account, StreamableObject object) {
		object.revision = ++account.revision;
		account.objects.remove(object.key);
		account.objects.put(object.key, object);
	}

	void handle(StandInServer.Link link, Chunk chunk) {
		Account account = link.user;
		switch (chunk.getByte(0)) {
		case 9: // sync
			sync(link, account, chunk.getByte(3), chunk.getLong(5));
			break;
		default:
			break;
		}
	}

	private void sync(StandInServer.Link link, Account account, byte type, long from) {
		for (StreamableObject object : account.objects.values()) {
			if (object.revision > from && object.typeCode == type) {
				server.send(link, new Chunk((byte) 8).add(object));
			}
		}
		server.send(link, new Chunk((byte) 17).add(account.revision).add(0));
	}
}
