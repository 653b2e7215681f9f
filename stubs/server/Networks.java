/*
 * Part of the stand-in for the messaging server: the IM networks (the stand-in is the IM network) and
 * the services and blogs (the stand-in is the blog service too).
 *
 * IM networks offered (query 26 sub-type 13, query 13 by key), each an ImTransport:
 *   "Quick Chat"  key (13, 1, 1): username and password only
 *   "Buzz IM"     key (13, 2, 1): also a display name
 *   "Open Talk"   key (13, 3, 1): also display name, host, port and SSL
 * An IM account on a network is made at its first sign-in (C2S 15) with the password given; later
 * sign-ins must give that password. The client uses the network's key as its account's key, so one
 * messenger account signs in to one IM account per network. Buddies (S2C 30) show the presence level
 * the other account set (C2S 34: 3 available, 4 busy, 6 away; it is kept across sign-ins), and 2
 * (offline) while it is signed out, appears offline, or hasn't allowed the buddy yet. Buddy
 * operations (C2S 33): 3 add (the other account is asked with S2C 33 op 3, at once or at its next
 * sign-in), 1 allow and 2 refuse (what the request prompt's Yes and No thanks send), 5 stop showing
 * presence to that buddy and 4 remove (both sent by "Remove buddy").
 *
 * Services offered (query 26 sub-type 28, query 28 by key), each a ServiceDescriptor:
 *   "Stand-in Blog" key (28, 1, 1): URL, username, password and name
 *   "Photo Mail"    key (28, 2, 1): e-mail and name, no credentials
 * As on the IM networks, an account on a service is made at its first credentials check (query 16)
 * with the password given; later checks must give that password. The check answers with the
 * account's blog name: none until a blog saved with its username and password (a Blog object,
 * type 20) names it, so the phone keeps the name typed; after that, the name it was saved with.
 * Blog objects are kept for their account; one removed (C2S 10, flag 1) is kept marked removed
 * (subtype bit 1) so a sync tells the account's phones. Each post to a blog (a Message with a type-7
 * recipient, handed on by Messages) is kept with the blog (posts).
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Blog;
import unnamed.Chunk;
import unnamed.ImTransport;
import unnamed.Message;
import unnamed.ObjectKey;
import unnamed.Recipient;
import unnamed.ServiceDescriptor;
import unnamed.StreamableObject;
import unnamed.TextPacket;

class Networks {

	/** Presence levels as the client sends them (C2S 34); buddies of an absent account see 2. */
	static final byte AVAILABLE = 3, APPEAR_OFFLINE = 5, OFFLINE = 2;

	/** Buddy operations (C2S 33; MainScreen's Yes sends 1, No thanks 2). */
	static final byte ALLOW = 1, REFUSE = 2, ADD = 3, REMOVE = 4, BLOCK = 5;

	/** An account on an IM network. */
	static class ImAccount {
		final Network network;
		final String username;
		final String password;
		String displayName;
		byte level = AVAILABLE;
		String statusText = "";
		/** The messenger account signed in to it, or null. */
		Accounts.Account signedIn;
		/** Its buddies by handle, in the order added. */
		final Map<String, Buddy> buddies = new LinkedHashMap<String, Buddy>();
		/** Who asked to add it, waiting for its answer. */
		final List<String> requests = new ArrayList<String>();

		ImAccount(Network network, String username, String password) {
			this.network = network;
			this.username = username;
			this.password = password;
			this.displayName = username;
		}

		/** The status its buddies see. */
		byte shownLevel() {
			return signedIn == null || level == APPEAR_OFFLINE ? OFFLINE : level;
		}
	}

	/** A buddy in someone's list: shown online only once that buddy allowed it. */
	static class Buddy {
		String group;
		boolean allowed;

		Buddy(String group) {
			this.group = group;
		}
	}

	static class Network {
		final ImTransport transport;
		final Map<String, ImAccount> accounts = new LinkedHashMap<String, ImAccount>();

		Network(ImTransport transport) {
			this.transport = transport;
		}
	}

	/** A service and its accounts: username (lower case) → {password, blog name, nickname, status}. */
	static class Service {
		final ServiceDescriptor descriptor;
		final Map<String, String[]> credentials = new LinkedHashMap<String, String[]>();

		Service(ServiceDescriptor descriptor) {
			this.descriptor = descriptor;
		}
	}

	private final Accounts accounts;
	final List<Network> networks = new ArrayList<Network>();
	final List<Service> services = new ArrayList<Service>();
	/** The posts each blog got, by the blog's key. */
	final Map<ObjectKey, List<Message>> posts = new LinkedHashMap<ObjectKey, List<Message>>();

	Networks(Accounts accounts) {
		this.accounts = accounts;
		networks.add(new Network(transport(1, "Quick Chat", 0, 1, "Quick Chat username")));
		networks.add(new Network(transport(2, "Buzz IM", 0x01, 2, "Buzz ID")));
		networks.add(new Network(transport(3, "Open Talk", 0x0F, 5, "user@server")));
		services.add(new Service(service(1, "Stand-in Blog", 0x17, "Post to your Stand-in Blog from your phone.",
				"Use the username and password of your blog.")));
		services.add(new Service(service(2, "Photo Mail", 0x18, "Send your photos by e-mail.",
				"Enter the e-mail address to send them to.")));
	}

	// ---------------------------------------------------------------- services and blogs

	/** An object an account pushed (C2S 8): true when handled here. */
	boolean received(Accounts.Account account, StreamableObject object) {
		if (!(object instanceof Blog)) return false;
		accounts.store(account, object);
		Blog blog = (Blog) object;
		Service service = service(blog.transport);
		String[] held = service == null ? null : service.credentials.get(blog.settings.getString((byte) 1).toLowerCase());
		// saved with the account's username (1) and password (15): the blog's name is the account's
		if (held != null && held[0].equals(blog.settings.getString((byte) 15)) && (blog.subtype & 1) == 0) held[1] = blog.blogName;
		if (StandInServer.log) System.out.println("blog kept for " + account.name + ": " + ((Blog) object).describe());
		return true;
	}

	/** C2S 10 for an object of this part: true when handled here. */
	boolean stateChanged(Accounts.Account account, byte type, ObjectKey key, byte flags) {
		if (type != 20) return false;
		StreamableObject blog = account.objects.get(key);
		if ((flags & 1) != 0 && blog instanceof Blog) {
			// kept as removed, so the account's other phone drops it at its next sync
			((Blog) blog).subtype |= 1;
			accounts.store(account, blog);
		}
		return true;
	}

	/**
	 * A post to a blog (a recipient of type 7 of a message the account sent): kept when the account
	 * holds that blog.
	 */
	boolean post(Accounts.Account account, Message message, Recipient recipient) {
		StreamableObject blog = account.objects.get(recipient.oid);
		if (recipient.type != 7 || !(blog instanceof Blog) || (((Blog) blog).subtype & 1) != 0) return false;
		List<Message> kept = posts.get(recipient.oid);
		if (kept == null) posts.put(recipient.oid, kept = new ArrayList<Message>());
		kept.add(message);
		if (StandInServer.log) System.out.println("blog post kept for " + account.name + ": " + message.title + " / " + message.body);
		return true;
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) throws IOException {
		switch (query.type) {
		case 26: // the catalogue: 13 the IM networks, 28 the services
			if (query.subtype == 13) {
				List<StreamableObject> found = new ArrayList<StreamableObject>();
				for (Network network : networks) found.add(network.transport);
				query.answer(found.toArray(new StreamableObject[0]), found.size());
				return true;
			}
			if (query.subtype == 28) {
				List<StreamableObject> found = new ArrayList<StreamableObject>();
				for (Service service : services) found.add(service.descriptor);
				query.answer(found.toArray(new StreamableObject[0]), found.size());
				return true;
			}
			return false;
		case 13: { // one IM network by key
			Network network = network(new ObjectKey(query.payload));
			if (network == null) query.refuse((byte) 2, "That IM service isn't offered any more.");
			else query.answer(new StreamableObject[] {network.transport}, 1);
			return true;
		}
		case 28: { // one service by key
			Service service = service(new ObjectKey(query.payload));
			if (service == null) query.refuse((byte) 2, "That service isn't offered any more.");
			else query.answer(new StreamableObject[] {service.descriptor}, 1);
			return true;
		}
		case 16: // credentials for a service: key, username, password, url
			checkCredentials(query);
			return true;
		default:
			return false;
		}
	}

	private void checkCredentials(Accounts.Query query) throws IOException {
		Service service = service(new ObjectKey(query.payload));
		String username = query.payload.readUTF();
		String password = query.payload.readUTF();
		if (service == null) {
			query.refuse((byte) 2, "That service isn't offered any more.");
			return;
		}
		String[] held = service.credentials.get(username.toLowerCase());
		if (held == null) {
			service.credentials.put(username.toLowerCase(), held = new String[] {password, "", username, ""});
		} else if (!held[0].equals(password)) {
			query.refuse((byte) 3, "The username or password for " + service.descriptor.name + " is wrong. Please check them and try again.");
			return;
		}
		query.answer(new StreamableObject[] {textPacket(held[1], held[2], held[3])}, 1);
	}

	// ---------------------------------------------------------------- IM

	/** The IM packets: 13 sign-out, 15 sign-in, 31 text, 33 buddy change, 34 presence. */
	void handle(StandInServer.Link link, Accounts.Account account, Chunk chunk) {
		byte type = chunk.getByte(0);
		if (type != 13 && type != 15 && type != 31 && type != 33 && type != 34) return;
		ObjectKey key = chunk.getObjectKey(3);
		Network network = network(key);
		if (type == 15) {
			signIn(account, network, key, chunk.getString(4), chunk.getString(5), chunk.getString(6));
			return;
		}
		ImAccount im = signedIn(account, network);
		if (im == null) {
			if (type == 13) accounts.push(account, new Chunk((byte) 14).add(key).add((byte) 0).add(""));
			return;
		}
		switch (type) {
		case 13: // sign-out
			signOut(im);
			accounts.push(account, new Chunk((byte) 14).add(key).add((byte) 0).add(""));
			break;
		case 31: // a line of chat: [4] buddy [5] event [6] text
			chat(im, chunk.getString(4), chunk.getByte(5), chunk.getString(6));
			break;
		case 33: // a buddy operation: [4] group [5] buddy [6] op
			buddyOperation(im, chunk.getString(4), chunk.getString(5), chunk.getByte(6));
			break;
		case 34: // presence: [4] level [5] text
			im.level = chunk.getByte(4);
			im.statusText = chunk.getString(5);
			tellBuddies(im);
			break;
		}
	}

	private void signIn(Accounts.Account account, Network network, ObjectKey key, String username, String password,
			String displayName) {
		if (network == null) {
			accounts.push(account, new Chunk((byte) 16).add(key).add((byte) 2).add("That IM service isn't offered any more."));
			return;
		}
		ImAccount im = network.accounts.get(username.toLowerCase());
		if (im == null) {
			im = new ImAccount(network, username, password);
			// who added this name before it had an account here is asked now
			for (ImAccount other : network.accounts.values()) {
				Buddy buddy = other.buddies.get(username.toLowerCase());
				if (buddy != null && !buddy.allowed) im.requests.add(other.username);
			}
			network.accounts.put(username.toLowerCase(), im);
		} else if (!im.password.equals(password)) {
			accounts.push(account, new Chunk((byte) 16).add(key).add((byte) 3)
					.add("The password for " + username + " on " + network.transport.name + " is wrong."));
			return;
		}
		ImAccount before = signedIn(account, network);
		if (before != null && before != im) signOut(before);
		if (im.signedIn != null && im.signedIn != account) {
			// signed in from another phone: that one is signed out
			accounts.push(im.signedIn, new Chunk((byte) 14).add(key).add((byte) 3)
					.add(username + " signed in to " + network.transport.name + " somewhere else."));
		}
		im.signedIn = account;
		if (displayName != null && displayName.length() > 0) im.displayName = displayName;
		// the result first: the client files buddy updates under the account it signed in
		accounts.push(account, new Chunk((byte) 16).add(key).add((byte) 0).add(""));
		for (Map.Entry<String, Buddy> entry : im.buddies.entrySet()) {
			ImAccount other = network.accounts.get(entry.getKey());
			accounts.push(account, buddyUpdate(network, entry.getKey(), entry.getValue(), other));
		}
		for (String asker : im.requests) {
			accounts.push(account, new Chunk((byte) 33).add(key).add("").add(asker).add(ADD));
		}
		tellBuddies(im);
	}

	/** Signs the IM account out and shows it offline to its buddies. */
	private void signOut(ImAccount im) {
		im.signedIn = null;
		tellBuddies(im);
	}

	void wentOffline(Accounts.Account account) {
		for (Network network : networks) {
			ImAccount im = signedIn(account, network);
			if (im != null) signOut(im);
		}
	}

	private void chat(ImAccount from, String to, byte event, String text) {
		ImAccount other = from.network.accounts.get(to.toLowerCase());
		ObjectKey key = from.network.transport.key;
		if (other == null || other.signedIn == null) {
			// a notice in the sender's chat (S2C 32)
			accounts.push(from.signedIn, new Chunk((byte) 32).add(key).add(to).add((byte) 0)
					.add(to + " is offline and didn't get that."));
			return;
		}
		accounts.push(other.signedIn, new Chunk((byte) 31).add(key).add(from.username).add(event).add(text));
	}

	private void buddyOperation(ImAccount im, String group, String handle, byte op) {
		Network network = im.network;
		ObjectKey key = network.transport.key;
		String name = handle.toLowerCase();
		ImAccount other = network.accounts.get(name);
		switch (op) {
		case ADD: { // add, or move to another group
			Buddy buddy = im.buddies.get(name);
			if (buddy == null) {
				im.buddies.put(name, buddy = new Buddy(group));
				// someone who already has this account as an allowed buddy needn't be asked again
				Buddy back = other == null ? null : other.buddies.get(im.username.toLowerCase());
				buddy.allowed = back != null && back.allowed;
				if (!buddy.allowed && other != null && !other.requests.contains(im.username)) {
					other.requests.add(im.username);
					if (other.signedIn != null) {
						accounts.push(other.signedIn, new Chunk((byte) 33).add(key).add("").add(im.username).add(ADD));
					}
				}
			} else {
				buddy.group = group;
			}
			accounts.push(im.signedIn, buddyUpdate(network, name, buddy, other));
			break;
		}
		case ALLOW: // the answer to a request: both see each other
		case REFUSE: {
			if (other == null) return;
			removeRequest(im, other.username);
			Buddy asked = other.buddies.get(im.username.toLowerCase());
			if (op == REFUSE) {
				if (asked != null && !asked.allowed) {
					other.buddies.remove(im.username.toLowerCase());
					if (other.signedIn != null) {
						accounts.push(other.signedIn, new Chunk((byte) 33).add(key).add("").add(im.username).add(REMOVE));
					}
				}
				return;
			}
			if (asked != null) {
				asked.allowed = true;
				if (other.signedIn != null) accounts.push(other.signedIn, buddyUpdate(network, im.username.toLowerCase(), asked, im));
			}
			Buddy mine = im.buddies.get(name);
			if (mine == null) im.buddies.put(name, mine = new Buddy(""));
			mine.allowed = true;
			accounts.push(im.signedIn, buddyUpdate(network, name, mine, other));
			break;
		}
		case BLOCK: { // it no longer sees this account's presence
			if (other == null) return;
			Buddy seen = other.buddies.get(im.username.toLowerCase());
			if (seen != null && seen.allowed) {
				seen.allowed = false;
				if (other.signedIn != null) accounts.push(other.signedIn, buddyUpdate(network, im.username.toLowerCase(), seen, im));
			}
			break;
		}
		case REMOVE:
			if (im.buddies.remove(name) != null) {
				accounts.push(im.signedIn, new Chunk((byte) 33).add(key).add(group).add(handle).add(REMOVE));
			}
			break;
		}
	}

	private static void removeRequest(ImAccount im, String asker) {
		for (int i = 0; i < im.requests.size(); i++) {
			if (im.requests.get(i).equalsIgnoreCase(asker)) im.requests.remove(i--);
		}
	}

	/** Shows the account's presence to everyone signed in who has it as an allowed buddy. */
	private void tellBuddies(ImAccount im) {
		String name = im.username.toLowerCase();
		for (ImAccount other : im.network.accounts.values()) {
			Buddy buddy = other.buddies.get(name);
			if (other != im && other.signedIn != null && buddy != null && buddy.allowed) {
				accounts.push(other.signedIn, buddyUpdate(im.network, name, buddy, im));
			}
		}
	}

	/**
	 * S2C 30: [3] account [4] status [5] status text [6] handle [7] friendly name [8] group [9]
	 * flags. A buddy who hasn't allowed it, or isn't signed in, shows as offline (2).
	 */
	private static Chunk buddyUpdate(Network network, String handle, Buddy buddy, ImAccount other) {
		boolean seen = other != null && buddy.allowed;
		return new Chunk((byte) 30).add(network.transport.key).add(seen ? other.shownLevel() : OFFLINE)
				.add(seen ? other.statusText : "").add(other != null ? other.username : handle)
				.add(other != null ? other.displayName : handle).add(buddy.group == null ? "" : buddy.group).add((byte) 0);
	}

	/** The IM account the messenger account has signed in on that network, or null. */
	private static ImAccount signedIn(Accounts.Account account, Network network) {
		if (network == null) return null;
		for (ImAccount im : network.accounts.values()) {
			if (im.signedIn == account) return im;
		}
		return null;
	}

	private Network network(ObjectKey key) {
		for (Network network : networks) {
			if (network.transport.key.equals(key)) return network;
		}
		return null;
	}

	private Service service(ObjectKey key) {
		for (Service service : services) {
			if (service.descriptor.key.equals(key)) return service;
		}
		return null;
	}

	// ---------------------------------------------------------------- the seeded objects

	private static ImTransport transport(int n, String name, int loginFields, int iconSet, String example) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeByte(loginFields);
			out.writeByte(1); // presence support
			new ObjectKey(0, 0, 0).write(out); // no logo
			out.writeByte(iconSet);
			out.writeUTF(example);
			return (ImTransport) StandInServer.object(13, new ObjectKey(13, n, 1), 1, bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Configuration bits: 1 URL, 2 username, 4 password, 8 e-mail, 0x10 name. */
	private static ServiceDescriptor service(int n, String name, int configuration, String text, String help) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			new ObjectKey(0, 0, 0).write(out); // no logo
			out.writeByte(7); // api type: a blog
			out.writeByte(configuration);
			out.writeByte(0); // status
			out.writeUTF(text);
			out.writeUTF(help);
			return (ServiceDescriptor) StandInServer.object(28, new ObjectKey(28, n, 1), 1, bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static TextPacket textPacket(String displayName, String nickname, String status) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(0);
			new ObjectKey(0, 0, 0).write(out);
			out.writeUTF(displayName);
			out.writeUTF(nickname);
			out.writeUTF(status);
			return new TextPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
