/*
 * Part of the stand-in for the messaging server: contacts, presence, groups and invitations.
 *
 * Each account's contacts (ContactEntry, type 7) are kept with the account's objects, so a sync by
 * revision sends them back. A contact whose phone number is an account's, and that points at no
 * one yet, is made that account's contact (type 2, a user) and sent back to its owner; one that
 * stays no member's (type 0) gets its own key as its target and goes back too, as a new group
 * does: the phone addresses a message, an email too, to a contact by its target. When an
 * account is added by another, it is told so (a ContactEntry with flag 0x10, keyed by the adder's
 * account key); an account that is away gets that at its next contacts sync.
 *
 * Presence goes to those who hold an account as a contact, as a PresenceInfo (type 5) keyed by
 * their own contact record of it (the phone looks presence up by its contact's key): presence 1
 * online, 0 offline. A presence sync (type 5) sends the contacts that are online. An account is
 * shown online only to those its privacy setting "who can see when I'm online" lets see it (just
 * me: no one; friends: those it holds as contacts; everyone); a change of that setting is told
 * to those who hold it at once.
 *
 * Groups are contacts of type 1 or 3; a new group of type 3 gets its own key as its target (the
 * phone addresses a message to a group by its target) and goes back to its owner. Members come
 * as GroupMembership objects (status bit 1 set: the member leaves), each member named by the
 * owner's contact record or by the member's account key, and kept as the member's account key.
 * Query 9 lists a group's members as ContactRecords, the group itself first. Invitations are kept,
 * by the account that sent them.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.Chunk;
import unnamed.ContactEntry;
import unnamed.ContactRecord;
import unnamed.GroupMembership;
import unnamed.Invitation;
import unnamed.ObjectKey;
import unnamed.PrivacySettings;
import unnamed.Profile;
import unnamed.StreamableObject;

class Contacts {

	private final Accounts accounts;

	/** "X has added you" for accounts that were away, sent with their next contacts sync. */
	private final Map<Accounts.Account, List<ContactEntry>> prompts = new HashMap<Accounts.Account, List<ContactEntry>>();

	/** The members' account keys, by owner and group key. */
	private final Map<Accounts.Account, Map<ObjectKey, Set<ObjectKey>>> groups = new HashMap<Accounts.Account, Map<ObjectKey, Set<ObjectKey>>>();

	/** The invitations each account sent. */
	final Map<Accounts.Account, List<Invitation>> invitations = new LinkedHashMap<Accounts.Account, List<Invitation>>();

	Contacts(Accounts accounts) {
		this.accounts = accounts;
	}

	/** An object an account pushed (C2S 8): true when handled here. */
	boolean received(Accounts.Account account, StreamableObject object) {
		if (object instanceof ContactEntry) {
			saved(account, (ContactEntry) object);
			return true;
		}
		if (object instanceof GroupMembership) {
			GroupMembership membership = (GroupMembership) object;
			ObjectKey member = memberKey(account, membership.memberOid);
			Set<ObjectKey> members = members(account, membership.groupOid, true);
			if ((membership.status & 1) != 0) {
				members.remove(member);
				members.remove(membership.memberOid);
			} else {
				members.add(member);
			}
			return true;
		}
		if (object instanceof PrivacySettings) {
			accounts.store(account, object);
			presenceChanged(account);
			return true;
		}
		if (object instanceof Invitation) {
			List<Invitation> sent = invitations.get(account);
			if (sent == null) invitations.put(account, sent = new ArrayList<Invitation>());
			sent.add((Invitation) object);
			return true;
		}
		return false;
	}

	private void saved(Accounts.Account owner, ContactEntry contact) {
		Accounts.Account target = accounts.find(contact.targetOid);
		boolean changed = false;
		if (target == null && contact.type == 0) {
			target = byPhone(contact.attributes.getString((byte) 2));
			if (target != null && target != owner) {
				contact.targetOid = target.key;
				contact.type = 2;
				if (!contact.attributes.hasValue((byte) 1)) contact.attributes.setProperty((byte) 1, target.name);
				changed = true;
			}
		}
		if ((contact.type == 3 || contact.type == 0) && !contact.targetOid.isValid()) {
			// the phone addresses a message to a group, or to a contact who is no member, by its
			// target: its own key
			contact.targetOid = contact.key;
			changed = true;
		}
		if (target == owner) target = null;
		StreamableObject before = owner.objects.get(contact.key);
		boolean added = target != null && held(owner, target, contact.key) == null
				&& !(before instanceof ContactEntry && target.key.equals(((ContactEntry) before).targetOid));
		accounts.store(owner, contact);
		if (changed) accounts.push(owner, new Chunk((byte) 8).add(contact));
		if (!added) return;
		if (shownOnline(target, owner)) accounts.push(owner, presence(contact.key, true));
		if (held(target, owner, null) == null) prompt(owner, target);
	}

	/** The account whose phone number that is, or null. */
	private Accounts.Account byPhone(String phone) {
		if (phone == null) return null;
		phone = phone.replace(" ", "");
		if (phone.length() < 6) return null;
		for (Accounts.Account account : accounts.all) {
			if (account.phone != null && account.phone.replace(" ", "").equals(phone)) return account;
		}
		return null;
	}

	/** The owner's contact of the target, other than the one with that key, or null. */
	static ContactEntry held(Accounts.Account owner, Accounts.Account target, ObjectKey besides) {
		for (StreamableObject object : owner.objects.values()) {
			if (object instanceof ContactEntry && target.key.equals(((ContactEntry) object).targetOid)
					&& !object.key.equals(besides) && (((ContactEntry) object).flags & 0x11) == 0) {
				return (ContactEntry) object;
			}
		}
		return null;
	}

	/** Tells the target that the adder added it: now, or at its next contacts sync. */
	private void prompt(Accounts.Account adder, Accounts.Account target) {
		ContactEntry prompt = new ContactEntry(adder.key.appId, adder.key.instId, adder.key.objectId);
		prompt.flags = 0x10;
		prompt.type = 2;
		prompt.targetOid = adder.key;
		prompt.attributes.setProperty((byte) 1, adder.name);
		Profile profile = accounts.profiles.profile(adder);
		String name = profile.status.getString((byte) 0);
		prompt.attributes.setProperty((byte) 0, name == null || name.length() == 0 ? adder.name : name);
		for (byte attribute = 4; attribute <= 5; attribute++) {
			if (profile.status.hasValue(attribute)) prompt.attributes.setProperty(attribute, profile.status.getString(attribute));
		}
		if (accounts.isOnline(target)) {
			accounts.push(target, new Chunk((byte) 8).add(prompt));
		} else {
			List<ContactEntry> waiting = prompts.get(target);
			if (waiting == null) prompts.put(target, waiting = new ArrayList<ContactEntry>());
			waiting.add(prompt);
		}
	}

	/** A member named by the owner's contact record is kept as the account that contact points at. */
	private ObjectKey memberKey(Accounts.Account owner, ObjectKey member) {
		StreamableObject object = owner.objects.get(member);
		if (object instanceof ContactEntry && accounts.find(((ContactEntry) object).targetOid) != null) {
			return ((ContactEntry) object).targetOid;
		}
		return member;
	}

	private Set<ObjectKey> members(Accounts.Account owner, ObjectKey group, boolean make) {
		Map<ObjectKey, Set<ObjectKey>> owned = groups.get(owner);
		if (owned == null) {
			if (!make) return null;
			groups.put(owner, owned = new HashMap<ObjectKey, Set<ObjectKey>>());
		}
		Set<ObjectKey> members = owned.get(group);
		if (members == null && make) owned.put(group, members = new LinkedHashSet<ObjectKey>());
		return members;
	}

	/**
	 * The accounts in the owner's group (for delivering a message sent to the group), or null when
	 * the owner has no group of that key.
	 */
	List<Accounts.Account> members(Accounts.Account owner, ObjectKey group) {
		ContactEntry contact = group(owner, group);
		if (contact == null) return null;
		List<Accounts.Account> found = new ArrayList<Accounts.Account>();
		Set<ObjectKey> members = members(owner, contact.key, false);
		if (members == null) return found;
		for (ObjectKey key : members) {
			Accounts.Account member = accounts.find(key);
			if (member != null) found.add(member);
		}
		return found;
	}

	/** The owner's group of that key (or, for a group of type 1, of that target), or null. */
	private static ContactEntry group(Accounts.Account owner, ObjectKey key) {
		for (StreamableObject object : owner.objects.values()) {
			if (!(object instanceof ContactEntry)) continue;
			ContactEntry contact = (ContactEntry) object;
			if ((contact.type == 3 && contact.key.equals(key)) || (contact.type == 1 && key.equals(contact.targetOid))) {
				return contact;
			}
		}
		return null;
	}

	/** For every other account, its contact of the target (one for each owner). */
	Map<Accounts.Account, ContactEntry> holders(Accounts.Account target) {
		Map<Accounts.Account, ContactEntry> holders = new LinkedHashMap<Accounts.Account, ContactEntry>();
		for (Accounts.Account owner : accounts.all) {
			if (owner == target) continue;
			ContactEntry contact = held(owner, target, null);
			if (contact != null) holders.put(owner, contact);
		}
		return holders;
	}

	/** True when the owner blocked the sender (its contact of the sender has flag bit 8). */
	boolean blocked(Accounts.Account owner, Accounts.Account sender) {
		ContactEntry contact = held(owner, sender, null);
		return contact != null && (contact.flags & 8) != 0;
	}

	/** C2S 10 for an object of this part: true when handled here. */
	boolean stateChanged(Accounts.Account account, byte type, ObjectKey key, byte flags) {
		if (type != 7 || (flags & 1) == 0) return false;
		account.objects.remove(key);
		Map<ObjectKey, Set<ObjectKey>> owned = groups.get(account);
		if (owned != null) owned.remove(key);
		return true;
	}

	/** The account logged in or went away, or chose who sees it: those who hold it as a contact are told. */
	void presenceChanged(Accounts.Account account) {
		for (Accounts.Account owner : accounts.all) {
			if (owner == account || !accounts.isOnline(owner)) continue;
			boolean online = shownOnline(account, owner);
			for (StreamableObject object : owner.objects.values()) {
				if (object instanceof ContactEntry && account.key.equals(((ContactEntry) object).targetOid)
						&& (((ContactEntry) object).flags & 1) == 0) {
					accounts.push(owner, presence(object.key, online));
				}
			}
		}
	}

	/**
	 * True when the account is online and lets the other see it: its privacy setting for presence
	 * is 2 (everyone), or 1 (friends) and it holds the other as a contact; 0 is just itself.
	 */
	private boolean shownOnline(Accounts.Account account, Accounts.Account other) {
		PrivacySettings privacy = accounts.privacy(account);
		return accounts.isOnline(account) && (privacy == null || privacy.presence == 2
				|| privacy.presence == 1 && held(account, other, null) != null);
	}

	/** What a sync of that type sends from this part, beyond the account's stored objects. */
	void sync(StandInServer.Link link, Accounts.Account account, byte type, long from) {
		if (type == 5) {
			for (StreamableObject object : account.objects.values()) {
				if (!(object instanceof ContactEntry) || (((ContactEntry) object).flags & 1) != 0) continue;
				Accounts.Account target = accounts.find(((ContactEntry) object).targetOid);
				if (target != null && target != account && shownOnline(target, account)) {
					accounts.server.send(link, presence(object.key, true));
				}
			}
		} else if (type == 7) {
			List<ContactEntry> waiting = prompts.remove(account);
			if (waiting != null) {
				for (ContactEntry prompt : waiting) accounts.server.send(link, new Chunk((byte) 8).add(prompt));
			}
		}
	}

	/** A query (C2S 11) of this part: true when answered here. */
	boolean query(Accounts.Query query) {
		if (query.type != 9) return false;
		ContactEntry group;
		try {
			group = group(query.account, new ObjectKey(query.payload));
		} catch (RuntimeException e) {
			group = null;
		}
		if (group == null) {
			query.refuse((byte) 2, "That contact group can't be found.");
			return true;
		}
		List<ContactRecord> records = new ArrayList<ContactRecord>();
		Set<ObjectKey> members = members(query.account, group.key, false);
		if (members != null) {
			for (ObjectKey key : members) {
				Accounts.Account member = accounts.find(key);
				ContactEntry contact = member == null ? null : held(query.account, member, null);
				String name = contact != null ? contact.getDisplayName() : member != null ? member.name : key.toString();
				records.add(new ContactRecord((byte) 2, key, name));
			}
		}
		int from = Math.min(Math.max(query.offset, 0), records.size());
		int to = query.count <= 0 ? records.size() : Math.min(from + query.count, records.size());
		StreamableObject[] page = new StreamableObject[to - from + 1];
		page[0] = new ContactRecord(group.type, group.key, group.getDisplayName());
		for (int i = from; i < to; i++) page[i - from + 1] = records.get(i);
		query.answer(page, records.size() + 1);
		return true;
	}

	/** A presence for the holder of a contact, keyed by that contact record. */
	private static Chunk presence(ObjectKey contact, boolean online) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(online ? 1 : 0);
			out.writeUTF("");
			return new Chunk((byte) 8).add(StandInServer.object(5, contact, 0, bytes.toByteArray()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
