/*
 * Part of the stand-in for the messaging server: messages, conversations, folders and images.
 *
 * A message an account sends (C2S 8, a Message) goes to each recipient account that hasn't
 * blocked the sender (its contact of the sender flagged blocked), and a copy is filed for the
 * sender. Every account keeps its own copy of each conversation, under the key of
 * the message that opened it: what it has read or deleted there is its own. A copy is stored under
 * the account's next revision, pushed at once to an online account (S2C 8, a ConversationRecord
 * holding it) and sent again by the account's next message sync (types 2/27) while its revision is
 * newer than the one the phone asks from. Deliveries the server can't make (email, and recipients
 * of kinds it doesn't know) are recorded in undelivered.
 *
 * Images (ProfileImage, type 23) sent with messages or for profiles are kept by key; the
 * scaled-image query (8) answers with a copy scaled to fit the size asked.
 */
package server;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import unnamed.Chunk;
import unnamed.Message;
import unnamed.ObjectKey;
import unnamed.ProfileImage;
import unnamed.Recipient;
import unnamed.StreamableObject;

class Messages {

	/** How many of a conversation's newest messages a sync sends; older ones come by query 6. */
	static final int SYNC_PAGE = 10;

	/** Header status bits, as the client reads them: 1 removed, 4 read. */
	private static final byte REMOVED = 1, READ = 4;

	/** One account's copy of a conversation. */
	static class Conversation {
		final ObjectKey key;
		/** The account's copies of the messages, oldest first. */
		final List<Message> messages = new ArrayList<Message>();

		Conversation(ObjectKey key) {
			this.key = key;
		}
	}

	private final Accounts accounts;
	/** Each account's conversations, by key. */
	private final Map<Accounts.Account, Map<ObjectKey, Conversation>> conversations = new HashMap<Accounts.Account, Map<ObjectKey, Conversation>>();
	/** The key of every conversation there has been, for replies into it. */
	private final Set<ObjectKey> known = new HashSet<ObjectKey>();
	/** The messages already routed: the client sends again when an ack comes late. */
	private final Set<ObjectKey> routed = new HashSet<ObjectKey>();
	/** The images kept, by key. */
	private final Map<ObjectKey, ProfileImage> images = new HashMap<ObjectKey, ProfileImage>();
	/** Deliveries the server could not make, one line each: "email to NAME <ADDRESS>: SUBJECT". */
	final List<String> undelivered = new ArrayList<String>();

	Messages(Accounts accounts) {
		this.accounts = accounts;
	}

	/** An object an account pushed (C2S 8): true when handled here. */
	boolean received(Accounts.Account account, StreamableObject object) {
		if (object instanceof ProfileImage) {
			images.put(object.key, (ProfileImage) object);
			return true;
		}
		if (object instanceof Message) {
			Message message = (Message) object;
			if (routed.add(message.key)) route(account, message);
			return true;
		}
		return false;
	}

	/** An image kept under that key, or null. */
	ProfileImage image(ObjectKey key) {
		return images.get(key);
	}

	/**
	 * Sends the message on to its recipients and files the sender's copy, in the conversation it
	 * answers (its header's repliedTo) or in a new one keyed by the message.
	 */
	private void route(Accounts.Account sender, Message message) {
		ObjectKey key = message.header.repliedTo;
		if (key == null || !known.contains(key)) key = message.key;
		known.add(key);
		Set<Accounts.Account> to = new LinkedHashSet<Accounts.Account>();
		Recipient[] recipients = message.header.recipients;
		for (int i = 0; i < recipients.length; i++) {
			Recipient recipient = recipients[i];
			switch (recipient.type) {
			case 1: // a person or a group
			case 2: // a person
			case 3: // a group
				List<Accounts.Account> members = recipient.type == 2 ? null : members(sender, recipient.oid);
				if (members != null) {
					to.addAll(members);
				} else {
					Accounts.Account account = person(sender, recipient.oid);
					if (account != null) to.add(account);
					else undelivered(recipient.describe(), message, "no such account");
				}
				break;
			case 7: // a blog the sender writes to
				if (!accounts.networks.post(sender, message, recipient)) undelivered(recipient.describe(), message, "no such blog");
				break;
			case 0:
				// the phone sends SMS (delivery 2) itself; email (4) can't be sent from here: it is
				// recorded with the address of the sender's contact it names (a target of the
				// contact's own key, which Contacts gives one who is no member)
				StreamableObject contact = sender.objects.get(recipient.oid);
				String address = contact instanceof unnamed.ContactEntry ? " <" + ((unnamed.ContactEntry) contact).attributes.getString((byte) 3) + ">" : "";
				if (recipient.deliveryMethod != 2) undelivered(recipient.describe() + address, message, "email");
				break;
			default:
				undelivered(recipient.describe(), message, "recipient type " + recipient.type);
				break;
			}
		}
		to.remove(sender);
		for (Accounts.Account account : to) {
			if (!accounts.contacts.blocked(account, sender)) deliver(account, key, message);
		}
		deliver(sender, key, message);
	}

	/** The member accounts of a group that key names, or null when it names no group. */
	private List<Accounts.Account> members(Accounts.Account sender, ObjectKey group) {
		return accounts.contacts.members(sender, group);
	}

	/** The account a key names: its own key, or a contact of the sender's pointing at it. */
	private Accounts.Account person(Accounts.Account sender, ObjectKey key) {
		Accounts.Account account = accounts.find(key);
		if (account != null) return account;
		StreamableObject contact = sender.objects.get(key);
		if (contact instanceof unnamed.ContactEntry) return accounts.find(((unnamed.ContactEntry) contact).targetOid);
		return null;
	}

	private void undelivered(String to, Message message, String why) {
		String line = why + " to " + to + ": " + message.title;
		undelivered.add(line);
		if (StandInServer.log) System.out.println("not delivered: " + line);
	}

	/** Files a copy of the message in the account's conversation, and pushes it when online. */
	private void deliver(Accounts.Account account, ObjectKey key, Message message) {
		Message copy = copy(message);
		copy.revision = ++account.revision;
		Conversation conversation = conversation(account, key, true);
		conversation.messages.add(copy);
		List<Message> one = new ArrayList<Message>();
		one.add(copy);
		accounts.push(account, new Chunk((byte) 8).add(record(account, conversation, one)));
	}

	private Conversation conversation(Accounts.Account account, ObjectKey key, boolean make) {
		Map<ObjectKey, Conversation> held = conversations.get(account);
		if (held == null) conversations.put(account, held = new LinkedHashMap<ObjectKey, Conversation>());
		Conversation conversation = held.get(key);
		if (conversation == null && make) held.put(key, conversation = new Conversation(key));
		return conversation;
	}

	/** The conversation as the client takes it in: its counts, and the messages given. */
	private StreamableObject record(Accounts.Account account, Conversation conversation, List<Message> messages) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int unread = 0;
			long revision = 0;
			for (Message message : conversation.messages) {
				if (!mine(account, message) && (message.header.status & READ) == 0) unread++;
			}
			for (Message message : messages) revision = Math.max(revision, message.revision);
			out.writeByte(0);
			out.writeInt(conversation.messages.size());
			out.writeInt(unread);
			out.writeInt(messages.size());
			for (Message message : messages) out.write(message.toBytes());
			return StandInServer.object(27, conversation.key, revision, bytes.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean mine(Accounts.Account account, Message message) {
		return account.key.equals(message.header.senderOid);
	}

	private static Message copy(Message message) {
		return (Message) StreamableObject.readObject(new DataInputStream(new ByteArrayInputStream(message.toBytes())));
	}

	/** C2S 10 for an object of this part: true when handled here. */
	boolean stateChanged(Accounts.Account account, byte type, ObjectKey key, byte flags) {
		Map<ObjectKey, Conversation> held = conversations.get(account);
		if (type == 27) {
			if ((flags & REMOVED) != 0 && held != null) held.remove(key);
			return true;
		}
		if (type != 2) return false;
		if (held == null) return true;
		for (Conversation conversation : held.values()) {
			for (int i = 0; i < conversation.messages.size(); i++) {
				Message message = conversation.messages.get(i);
				if (!message.key.equals(key)) continue;
				if ((flags & REMOVED) != 0) {
					conversation.messages.remove(i);
					if (conversation.messages.isEmpty()) held.remove(conversation.key);
				} else if ((flags & READ) != 0) {
					message.header.status |= READ;
				}
				return true;
			}
		}
		return true;
	}

	/** A message sync: each conversation with newer messages, with the newest of them. */
	void sync(StandInServer.Link link, Accounts.Account account, byte type, long from) {
		if (type != 2 && type != 27) return;
		Map<ObjectKey, Conversation> held = conversations.get(account);
		if (held == null) return;
		for (Conversation conversation : held.values()) {
			List<Message> newer = new ArrayList<Message>();
			for (Message message : conversation.messages) {
				if (message.revision > from) newer.add(message);
			}
			if (newer.isEmpty()) continue;
			newer = newer.subList(Math.max(0, newer.size() - SYNC_PAGE), newer.size());
			accounts.server.send(link, new Chunk((byte) 8).add(record(account, conversation, newer)));
		}
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) throws IOException {
		switch (query.type) {
		case 6: // older messages of a conversation, counted back from the newest
			older(query, new ObjectKey(query.payload));
			return true;
		case 8: // an image, scaled: key, mime type, width, height
			scaled(query, new ObjectKey(query.payload), query.payload.readUTF(), query.payload.readShort(),
					query.payload.readShort());
			return true;
		default:
			return false;
		}
	}

	/** A page of a conversation's messages: offset counts back from the newest. */
	private void older(Accounts.Query query, ObjectKey key) {
		Conversation conversation = conversation(query.account, key, false);
		if (conversation == null) {
			query.refuse((byte) 2, "That conversation is gone.");
			return;
		}
		int total = conversation.messages.size();
		int to = Math.max(0, total - Math.max(query.offset, 0));
		int from = Math.max(0, to - Math.max(query.count, 0));
		query.answer(conversation.messages.subList(from, to).toArray(new StreamableObject[0]), total);
	}

	/** The image, scaled to fit within width x height (its proportions kept), in the type asked. */
	private void scaled(Accounts.Query query, ObjectKey key, String type, short width, short height) throws IOException {
		ProfileImage image = images.get(key);
		BufferedImage source = image == null ? null : ImageIO.read(new ByteArrayInputStream(image.data));
		if (source == null) {
			query.refuse((byte) 2, "There is no such image.");
			return;
		}
		double scale = width > 0 && height > 0
				? Math.min((double) width / source.getWidth(), (double) height / source.getHeight()) : 1;
		int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		boolean jpeg = type.endsWith("jpeg") || type.endsWith("jpg");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(scaled, jpeg ? "jpg" : "png", bytes);
		ProfileImage answer = new ProfileImage(key.appId, key.instId, key.objectId);
		answer.mimeType = jpeg ? "image/jpeg" : "image/png";
		answer.width = (short) w;
		answer.height = (short) h;
		answer.data = bytes.toByteArray();
		answer.size = answer.data.length;
		query.answer(new StreamableObject[] {answer}, 1);
	}
}
