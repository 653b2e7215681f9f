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

	final StandInServer server;
	final List<Account> all = new ArrayList<Account>();

	// what each part of the service does with the packets of its kind
	final Contacts contacts = new Contacts(this);
	final Messages messages = new Messages(this);
	final Profiles profiles = new Profiles(this);
	final Networks networks = new Networks(this);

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
		profiles.created(account);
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
		// 0: no automatic log-in granted; the phone's own "Remember me" decides
		server.send(link, new Chunk((byte) 7).add((byte) 0).add("").add(account.key).add((byte) 0));
		contacts.presenceChanged(account);
	}

	void wentOffline(Account account) {
		contacts.presenceChanged(account);
		networks.wentOffline(account);
	}

	/**
	 * The privacy choices the account sent from its Settings (PrivacySettings, kept as any object
	 * it pushes), or null when it sent none. Each of presence, profile, discovery and msisdn is 0
	 * (just me), 1 (friends) or 2 (everyone).
	 */
	unnamed.PrivacySettings privacy(Account account) {
		for (StreamableObject object : account.objects.values()) {
			if (object instanceof unnamed.PrivacySettings) return (unnamed.PrivacySettings) object;
		}
		return null;
	}

	/** Sends to the account now if it is online; what is stored reaches it at its next sync. */
	void push(Account account, Chunk chunk) {
		if (account.link != null) server.send(account.link, chunk);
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
		case 8: // an object
			StreamableObject object = chunk.getObject(3);
			if (!contacts.received(account, object) && !messages.received(account, object)
					&& !profiles.received(account, object) && !networks.received(account, object)) {
				store(account, object);
			}
			break;
		case 9: // sync
			sync(link, account, chunk.getByte(3), chunk.getLong(5));
			break;
		case 10: // an object's state: deleted, read
			byte type = chunk.getByte(3);
			ObjectKey key = chunk.getObjectKey(4);
			byte flags = chunk.getByte(6);
			if (!contacts.stateChanged(account, type, key, flags) && !messages.stateChanged(account, type, key, flags)
					&& !networks.stateChanged(account, type, key, flags) && (flags & 1) != 0) {
				account.objects.remove(key);
			}
			break;
		case 11: // a query: [3] request id [4] query type [5] offset [6] count [7] length [8] payload [9] sub-type
			Query query = new Query(link, account, chunk);
			try {
				if (!contacts.query(query) && !messages.query(query) && !profiles.query(query) && !networks.query(query)) {
					query.answer(new StreamableObject[0], 0);
				}
			} catch (java.io.IOException e) {
				query.refuse((byte) 2, "Bad query: " + e);
			}
			break;
		case 16: // attribute update
			profiles.attributes(account, chunk);
			break;
		default: // the IM networks: 13, 15, 31, 33, 34
			networks.handle(link, account, chunk);
			break;
		}
	}

	/** A query and its answer (S2C 12). */
	class Query {
		final StandInServer.Link link;
		final Account account;
		final ObjectKey id;
		final byte type;
		final int offset;
		final int count;
		final java.io.DataInputStream payload;
		final byte subtype;

		Query(StandInServer.Link link, Account account, Chunk chunk) {
			this.link = link;
			this.account = account;
			id = chunk.getObjectKey(3);
			type = chunk.getByte(4);
			offset = chunk.getInt(5);
			count = chunk.getInt(6);
			payload = new java.io.DataInputStream(new java.io.ByteArrayInputStream(chunk.getBytes(8)));
			subtype = chunk.size() > 9 ? chunk.getByte(9) : 0;
		}

		/** The objects found, and how many there are in all (for paging). */
		void answer(StreamableObject[] found, int total) {
			server.send(link, new Chunk((byte) 12).add(id).add(type).add((byte) 0).add("").add(total).add(offset)
					.add(found.length).add(found));
		}

		void refuse(byte code, String message) {
			server.send(link, new Chunk((byte) 12).add(id).add(type).add(code).add(message).add(0).add(offset).add(0)
					.add(new StreamableObject[0]));
		}
	}

	private void sync(StandInServer.Link link, Account account, byte type, long from) {
		for (StreamableObject object : account.objects.values()) {
			if (object.revision > from && object.typeCode == type) {
				server.send(link, new Chunk((byte) 8).add(object));
			}
		}
		contacts.sync(link, account, type, from);
		messages.sync(link, account, type, from);
		profiles.sync(link, account, type, from);
		server.send(link, new Chunk((byte) 17).add(account.revision).add(0));
	}
}
