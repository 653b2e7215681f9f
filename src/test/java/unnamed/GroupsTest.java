package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 12: contact groups, made by alice of her friends bob and dave (each on another phone):
 * created, listed, renamed, messaged, a member removed, deleted; the next group made holds only
 * the friend picked for it.
 */
public class GroupsTest {

	/**
	 * Shared by both tests: the accounts are made once, and each test leaves its groups on the
	 * server.
	 */
	static Peer bob, dave;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		bob = new Peer("bob", "secret", true);
		dave = new Peer("dave", "secret", true);
		Phone.signUp("alice", "secret");
	}

	@Before
	public void home() throws Exception {
		// Each test starts from Home, whatever screen the test before it left open.
		ContactsTest.toHome();
	}

	@Test
	public void aGroupIsMadeOfTwoFriendsRenamedMessagedShrunkAndDeleted() throws Exception {
		Screen groups = ContactsTest.open(9, null);
		Phone.command(15); // add contact group
		// With no contacts at all, adding a group is refused, so bob and dave are only made
		// contacts after this check.
		assertEquals("You can't create a group without any ttfriends to add", ContactsTest.dismiss());

		App.messenger.createContact(bob.key, (byte) 2, "bob", "Bob");
		App.messenger.createContact(dave.key, (byte) 2, "dave", "Dave");
		Phone.command(15);
		Phone.waitFor(GroupNameScreen.class);
		Phone.type("nameField", "pals");
		Phone.command(3); // Next
		GroupMembersScreen picker = Phone.waitFor(GroupMembersScreen.class);
		pick(picker, "Bob");
		pick(picker, "Dave");
		Phone.command(0); // Done
		assertEquals("Hooray! The pals contact group has been created", Phone.waitForMessage());
		// The same groups screen object comes back to the top; no new one is made.
		Phone.waitUntil("the groups list", () -> Phone.top() == groups);
		assertEquals("[pals]", ContactsTest.names(groups).toString());
		// Row 0 is "pals", the only group at this point.
		ContactEntry group = (ContactEntry) groups.getContentArea().store.getValue(0);
		// The members reach the server after the phone has shown the group, so this waits rather
		// than asserts.
		Phone.waitUntil("both members on the server", () -> "[bob, dave]".equals(members(group)));

		Screen manage = ContactsTest.open(15, group);
		Phone.waitUntil("the members listed", () -> listed(manage).equals("[Bob, Dave]"));

		ContactsTest.open(32, group); // rename
		Phone.type("nameField", " mates ");
		Phone.command(1);
		Phone.waitUntil("back", () -> Phone.top() == manage);
		// The typed name was " mates "; the stored one is trimmed.
		assertEquals("mates", ((ContactEntry) App.messenger.contacts.findEntry(group.key)).name);
		// onServer gives null until the group is there, so it is checked before its name is read.
		Phone.waitUntil("renamed on the server", () -> ContactsTest.onServer("alice", group.key) != null && "mates".equals(ContactsTest.onServer("alice", group.key).name));

		// the server gives the group its address again (the rename sent the phone's copy)
		Phone.waitUntil("the group's address", () -> ((ContactEntry) App.messenger.contacts.findEntry(group.key)).targetOid.isValid());
		Phone.command(3); // new message to the group
		Phone.waitFor(MessageCompose.class);
		Phone.type("subjectField", "Friday");
		Phone.type("bodyField", "Pizza at eight?");
		Phone.command(24);
		assertEquals("Pizza at eight?", message(bob).body);
		assertEquals("Pizza at eight?", message(dave).body);

		Phone.waitUntil("back, the members listed again", () -> Phone.top() == manage && listed(manage).equals("[Bob, Dave]"));
		Phone.onDisplay(() -> manage.getContentArea().setFocus(3 + 1)); // Dave's row, below the three fixed rows
		Phone.command(1); // remove the member
		Phone.waitUntil("dave gone", () -> "[bob]".equals(members(group)));
		Phone.waitUntil("the members listed", () -> listed(manage).equals("[Bob]"));

		ContactsTest.back(groups);
		ContactsTest.focus(groups, "mates");
		Phone.command(14); // delete
		assertEquals("Are you sure that you want to delete mates?", Phone.waitForMessage());
		ContactsTest.answer(0);
		Phone.waitUntil("the group gone", () -> App.messenger.contacts.findEntry(group.key) == null);
		assertFalse(ContactsTest.names(groups).contains("mates"));
		Phone.waitUntil("deleted on the server", () -> ContactsTest.onServer("alice", group.key) == null);
		// members returns null once the server has no such group.
		assertNull(members(group));

		// the next new group holds only the friend picked for it, none of the first one's nor one
		// ticked and unticked again
		Phone.command(15);
		Phone.waitFor(GroupNameScreen.class);
		Phone.type("nameField", "solo");
		Phone.command(3);
		picker = Phone.waitFor(GroupMembersScreen.class);
		pick(picker, "Bob");
		pick(picker, "Dave");
		// A third pick of the same row unticks it, leaving only Dave.
		pick(picker, "Bob"); // unticked again
		Phone.command(0);
		Phone.waitUntil("the groups list", () -> Phone.top() == groups);
		// After "mates" was deleted, row 0 holds the new "solo" group.
		Screen solo = ContactsTest.open(15, groups.getContentArea().store.getValue(0));
		// Waits until at least one member has loaded, so an empty list read too early can't decide
		// the assert below.
		Phone.waitUntil("the members listed", () -> !listed(solo).equals("[]"));
		assertEquals("[Dave]", listed(solo));
	}

	@Test
	public void aGroupNeedsANameOfThreeLettersAndAMember() throws Exception {
		// Command 32 with no group opens the name screen for a new group; " ab " trimmed has only
		// 2 characters.
		ContactsTest.open(32, null);
		Phone.type("nameField", " ab ");
		Phone.command(3);
		assertEquals("Your group name must have at least 3 characters", ContactsTest.dismiss());
		assertTrue(Phone.top() instanceof GroupNameScreen);

		Phone.type("nameField", "abc");
		Phone.command(3);
		Phone.waitFor(GroupMembersScreen.class);
		Phone.command(0); // Done with no one picked
		assertEquals("You can't create a contact group with no contacts in it!", ContactsTest.dismiss());
		assertTrue(Phone.top() instanceof GroupMembersScreen);
	}

	/** Ticks the friend of that name in the member picker, as the select key does. */
	static void pick(GroupMembersScreen picker, String name) throws Exception {
		SelectableList friends = picker.getContentArea().store;
		for (int i = 0; i < friends.size(); i++) {
			if (name.equals(((ContactEntry) friends.getValue(i)).getDisplayName())) {
				int row = i;
				Phone.onDisplay(() -> picker.getContentArea().setFocus(row));
				// Command 2 toggles the tick on the focused row, so picking a name twice unticks
				// it.
				Phone.command(2);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The members the manage screen shows, as loaded from the server (its paged list's window). */
	static String listed(Screen manage) {
		PageCache members = (PageCache) manage.getContentArea().store;
		List<String> names = new ArrayList<String>();
		// Stops at the first row not in the cache, so a window only partly loaded gives a shorter
		// list.
		for (int i = 0; i < members.totalCount && members.cache.containsKey(new Integer(i)); i++) names.add(((ContactRecord) members.cache.get(new Integer(i))).displayName);
		return names.toString();
	}

	/** The message the peer was sent. */
	static Message message(Peer peer) throws Exception {
		// The first message of the conversation the peer receives next.
		return ((ConversationRecord) peer.awaitObject(ConversationRecord.class)).messages[0];
	}

	/** The names of the group's members on the server, or null when it has no such group. */
	static String members(ContactEntry group) throws Exception {
		Object contacts = ContactsTest.server("contacts");
		Object owner = ContactsTest.account("alice");
		// The server's members method isn't public, hence the lookup by name and setAccessible.
		Method members = contacts.getClass().getDeclaredMethod("members", owner.getClass(), ObjectKey.class);
		members.setAccessible(true);
		// Holds the lock on Phone.server while reading, so the list isn't read while other code
		// holding that lock changes it.
		synchronized (Phone.server) {
			List<?> accounts = (List<?>) members.invoke(contacts, owner, group.key);
			if (accounts == null) return null;
			List<Object> names = new ArrayList<Object>();
			for (Object account : accounts) names.add(Phone.field(account, "name"));
			return names.toString();
		}
	}
}
