package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 7 to 10: the contact lists and their search box, the per-contact actions, the contact card,
 * and adding, editing and inviting a contact; alice on the phone, bob on another phone.
 */
public class ContactsTest {

	static Peer bob;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		// bob is made before alice signs up. His number is the one addAContactThenInviteThem
		// types.
		bob = new Peer("bob", "secret", true); // his number: +447700900999
		Phone.signUp("alice", "secret");
	}

	/**
	 * Every test starts from Home, so a screen left open by one test does not carry over to the
	 * next.
	 */
	@Before
	public void home() throws Exception {
		toHome();
	}

	@Test
	public void addAContactThenInviteThem() throws Exception {
		Screen edit = open(11, null);
		Phone.type("nameField", "Bob");
		Phone.type("phoneField", "+447700900999");
		Phone.type("emailField", "bob@example.com");
		Phone.command(11);
		assertTrue(Phone.waitForMessage().startsWith("Bob has been added to your contacts."));
		ContactEntry added = (ContactEntry) field(edit, "contact");
		assertNotNull(App.messenger.contacts.findEntry(added.key));
		// the server knows the number: the contact becomes bob, a user, on the phone too
		Phone.waitUntil("bob as the target", () -> bob.key.equals(stored(added.key).targetOid));
		assertEquals(2, stored(added.key).type);
		assertEquals("bob@example.com", stored(added.key).attributes.getString((byte) 3));
		ContactEntry told = (ContactEntry) bob.awaitObject(ContactEntry.class); // "alice has added you as a friend"
		assertEquals(0x10, told.flags);
		assertEquals("alice", told.attributes.getString((byte) 1));

		answer(0); // OK: invite them
		assertTrue(Phone.waitForMessage().startsWith("Bob has been invited"));
		Phone.waitUntil("the invitation on the server", () -> invited("alice").contains(added.key));
	}

	@Test
	public void theListsShowContactsTheSearchNarrowsThemAndOnlineListsThoseLoggedIn() throws Exception {
		Peer dan = new Peer("dan", "secret", true);
		ContactEntry friend = App.messenger.createContact(dan.key, (byte) 2, "dan", "Dan");
		ContactEntry other = contact("Zoe", "+447700900555");

		AllContactsScreen all = (AllContactsScreen) open(2, null);
		assertTrue(names(all).contains("Dan"));
		assertTrue(names(all).contains("Zoe"));
		search(all, "zo");
		assertEquals("[Zoe]", names(all).toString());
		ContactEntry flat10 = contact("Flat 10", "+447700900510");
		ContactEntry flat11 = contact("Flat 11", "+447700900511");
		search(all, "flat 11"); // a 0 and a 1 are told apart
		assertEquals("[Flat 11]", names(all).toString());
		search(all, "");

		assertTrue(names(open(14, null)).contains("Dan")); // friends: users only
		assertFalse(names(Phone.top()).contains("Zoe"));

		Peer fay = new Peer("fay", "secret", true);
		ContactEntry last = App.messenger.createContact(fay.key, (byte) 2, "fay", "Fay");
		Screen online = open(33, null);
		Phone.waitUntil("dan and fay online", () -> names(online).containsAll(java.util.Arrays.asList("Dan", "Fay")));
		assertFalse(names(online).contains("Zoe"));
		focus(online, "Fay"); // the last row goes offline: the rows above stay, one focused
		fay.close();
		Phone.waitUntil("fay offline", () -> !names(online).contains("Fay"));
		Phone.waitUntil("dan focused", () -> online.getContentArea().getItem() instanceof MenuItem
				&& "Dan".equals(((MenuItem) online.getContentArea().getItem()).label));
		dan.close();
		Phone.waitUntil("dan offline", () -> !names(online).contains("Dan"));
		// Contacts made here are removed, because the lists are shared with the later tests.
		App.messenger.deleteContact(friend);
		App.messenger.deleteContact(last);
		App.messenger.deleteContact(other);
		App.messenger.deleteContact(flat10);
		App.messenger.deleteContact(flat11);
	}

	@Test
	public void blockUnblockAndDeleteFromTheListAreSavedAndSurviveARestart() throws Exception {
		ContactEntry yan = contact("Yan", "+447700900665");
		ContactEntry zed = contact("Zed", "+447700900666"); // the last row
		AllContactsScreen all = (AllContactsScreen) open(2, null);
		focus(all, "Zed");
		Phone.command(14);
		assertTrue(Phone.waitForMessage().startsWith("Block Zed?"));
		answer(0);
		// Bit 8 of the flags is the block. It is read back from the record store, not from the
		// list.
		assertEquals(8, reopened(zed.key).flags & 8);
		Phone.waitUntil("blocked on the server", () -> onServer("alice", zed.key) != null && (onServer("alice", zed.key).flags & 8) != 0);

		focus(all, "Zed");
		Phone.command(15);
		assertEquals("Unblock Zed?", Phone.waitForMessage());
		answer(0);
		assertEquals(0, reopened(zed.key).flags & 8);

		focus(all, "Zed");
		Phone.command(16);
		assertEquals("Are you sure you want to delete Zed?", Phone.waitForMessage());
		answer(0);
		assertEquals("Zed has been deleted.", Phone.waitForMessage());
		assertFalse(names(all).contains("Zed"));
		// Deleting the last row still leaves a row focused.
		assertNotNull("the list still shows its rows", all.getContentArea().getItem());
		assertNull(reopened(zed.key));
		Phone.waitUntil("deleted on the server", () -> onServer("alice", zed.key) == null);
		App.messenger.deleteContact(yan);
	}

	@Test
	public void aBlockedContactsMessagesAreNotDeliveredUntilUnblocked() throws Exception {
		Peer cy = new Peer("cyd", "secret", true);
		ContactEntry friend = App.messenger.createContact(cy.key, (byte) 2, "cyd", "Cy");
		AllContactsScreen all = (AllContactsScreen) open(2, null);
		focus(all, "Cy");
		Phone.command(14);
		assertTrue(Phone.waitForMessage().startsWith("Block Cy?"));
		answer(0);
		Phone.waitUntil("blocked on the server", () -> onServer("alice", friend.key) != null && (onServer("alice", friend.key).flags & 8) != 0);
		Message blocked = InboxTest.message(cy, new ObjectKey(0, 0, 0), Phone.me(), "Hello", "while blocked");
		cy.push(blocked);
		// cy's own copy shows the blocked message was routed before the unblock, so the check on
		// alice's messages below is not made too early.
		cy.await((byte) 8, c -> blocked.key.equals(c.getObject(3).key)); // cy's own copy: it was routed

		focus(all, "Cy");
		Phone.command(15);
		assertEquals("Unblock Cy?", Phone.waitForMessage());
		answer(0);
		Phone.waitUntil("unblocked on the server", () -> (onServer("alice", friend.key).flags & 8) == 0);
		Message after = InboxTest.message(cy, new ObjectKey(0, 0, 0), Phone.me(), "Hello", "unblocked");
		cy.push(after);
		Phone.waitUntil("the message sent after unblocking", () -> App.messenger.messages.findEntry(after.key) != null);
		// The message sent while blocked never arrives, even after the unblock.
		assertNull(App.messenger.messages.findEntry(blocked.key));
		App.messenger.deleteContact(friend);
	}

	@Test
	public void theCardShowsTheContactAndItsRowsOpenCompose() throws Exception {
		ContactEntry eve = contact("Eve", "+447700900777");
		eve.type = 2;
		eve.attributes.setProperty((byte) 1, "eve");
		eve.attributes.setProperty((byte) 3, "eve@example.com");
		eve.attributes.setProperty((byte) 4, "at the beach");
		eve.attributes.setProperty((byte) 5, "Brighton");
		App.messenger.saveContact(eve);

		ContactCardScreen card = (ContactCardScreen) open(7, eve);
		assertEquals("[Eve, at the beach, 13, Brighton]", field(card, "items").toString());
		List<String> rows = names(card);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("View Profile", "eve", "+447700900777",
				"eve@example.com", "Edit", "Block", "Delete")));

		Phone.command(17); // the phone row: an SMS to the number
		MessageCompose sms = Phone.waitFor(MessageCompose.class);
		// Each row opens the composer with its own address: 8 for the phone row and 4 for the
		// email row.
		assertEquals(8, ((AddressFlags) sms.recipients.get(eve.key)).flags);
		back(card);
		Phone.command(18); // the email row
		assertEquals(4, ((AddressFlags) Phone.waitFor(MessageCompose.class).recipients.get(eve.key)).flags);
		back(card);

		Phone.command(12); // Edit: the name is saved
		Phone.waitFor(ContactEditScreen.class);
		Phone.type("nameField", "Evie");
		Phone.command(11);
		Phone.waitFor(ContactCardScreen.class);
		assertEquals("Evie", reopened(eve.key).name);
		App.messenger.deleteContact(eve);
	}

	@Test
	public void theCardWrapsALongNameOnceAndKeepsItsWidthWhenBlocked() throws Exception {
		String name = "Maximiliana Alexandrina Josephine Featherstone Wellington";
		ContactEntry max = contact(name, "+447700900778");
		max.type = 2;
		max.attributes.setProperty((byte) 1, "max");
		App.messenger.saveContact(max);

		ContactCardScreen card = (ContactCardScreen) open(7, max);
		java.util.Vector<?> rows = (java.util.Vector<?>) field(card, "items");
		assertTrue(rows.toString(), rows.size() > 1); // too wide for one row
		// Joined back together, the rows give the whole name, so wrapping neither drops nor adds
		// characters.
		assertEquals(name, rows.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining()));

		RowList list = (RowList) field(card, "itemList");
		int width = list.getWidth2();
		Phone.command(13);
		assertTrue(Phone.waitForMessage().startsWith("Block " + name + "?"));
		answer(0); // the rows are laid out again, as wide as before
		Phone.waitUntil("blocked", () -> (max.flags & 8) != 0);
		// The width after the new layout must equal the width measured before blocking.
		assertEquals(width, list.getWidth2());
		App.messenger.deleteContact(max);
	}

	@Test
	public void savingAContactChecksItsAddresses() throws Exception {
		open(11, null);
		Phone.type("nameField", "Max");
		Phone.type("emailField", "max.example.com");
		Phone.command(11);
		assertEquals("Your email address seems to be wrong. Check that you entered it correctly.", dismiss());

		Phone.type("emailField", "");
		// A number without a leading + is refused, and so, below, is one with + but only four
		// digits.
		Phone.type("phoneField", "07700900");
		Phone.command(11);
		assertTrue(dismiss().startsWith("Your phone number seems to be wrong."));
		Phone.type("phoneField", "+4477");
		Phone.command(11);
		assertTrue(dismiss().startsWith("Your phone number seems to be wrong."));

		// no number and no address: the stored name is empty, so the contact is refused
		Phone.type("phoneField", "");
		Phone.command(11);
		assertEquals("You need to set at least a phone number or email address for a contact!", dismiss());
		assertTrue(Phone.top() instanceof ContactEditScreen);
	}

	// ---------------------------------------------------------------- helpers

	/** Back to Home, the first screen after logging in (screens are kept and reused by id). */
	static void toHome() throws Exception {
		// Pops down to one screen, then updateTop shows the screen that is left.
		Phone.onDisplay(() -> {
			Navigator screens = Navigator.getInstance();
			while (screens.size() > 1) screens.pop(1);
			screens.updateTop(App.canvas);
		});
		Phone.waitFor(HomeScreen.class);
	}

	/** Opens a screen as its menu entry does, and waits for it. */
	static Screen open(int id, Object data) throws Exception {
		Phone.onDisplay(() -> Navigator.getInstance().pushWithData(ScreenFactory.createScreen(id), data, 1, App.canvas));
		// Compared by class: the wait ends only for a screen of the kind that id maps to, with its
		// content area built.
		Phone.waitUntil("screen " + id, () -> Phone.top() instanceof Screen && ((Screen) Phone.top()).getContentArea() != null
				&& Phone.top().getClass() == ScreenFactory.createScreen(id).getClass());
		return (Screen) Phone.top();
	}

	/** Leaves the screen on top (as the back key does) until that screen is on top again. */
	static void back(Screen to) throws Exception {
		Phone.onDisplay(() -> {
			Navigator.getInstance().pop(1);
			Navigator.getInstance().updateTop(App.canvas);
		});
		Phone.waitUntil("back", () -> Phone.top() == to);
	}

	/** A contact with a name and a number, saved as the edit screen saves it. */
	static ContactEntry contact(String name, String phone) throws Exception {
		ContactEntry contact = new ContactEntry(-1, -1, -1);
		contact.name = name;
		contact.attributes.setProperty((byte) 2, phone);
		App.messenger.saveContact(contact);
		return contact;
	}

	/** The labels of the rows a screen lists. */
	static List<String> names(StackableScreen screen) throws Exception {
		ScrollingObjectPlane area = ((Screen) screen).getContentArea();
		List<String> names = new java.util.ArrayList<String>();
		Phone.onDisplay(() -> {
			// Lists backed by a store read their rows from it; the others read them from the
			// plane's items. Both are read on the display thread.
			if (area.store != null) {
				for (int i = 0; i < area.store.size(); i++) {
					Item2 item = area.store.getItem(i);
					if (item instanceof MenuItem) names.add(((MenuItem) item).label);
				}
			} else {
				for (int i = 0; i < area.size(); i++) {
					Item2 item = area.itemAt(i).current;
					if (item instanceof MenuItem) names.add(((MenuItem) item).label);
				}
			}
		});
		return names;
	}

	/** Types into a list's search box, as the keypad does. */
	static void search(Screen list, String text) throws Exception {
		// Sets the side bar's text directly, as typing would leave it.
		Phone.onDisplay(() -> list.sideBar.setText(text));
	}

	/** Puts the focus on the row of that name. */
	static void focus(Screen list, String name) throws Exception {
		int row = names(list).indexOf(name);
		// Fails the test rather than focusing row -1.
		assertTrue(name + " listed", row >= 0);
		Phone.onDisplay(() -> list.getContentArea().setFocus(row));
	}

	/** Picks an answer of the question box on top with the keypad, as the user does. */
	static void answer(int index) throws Exception {
		// answer(0) presses only the left soft key, while answer(2) presses -2 twice before it.
		for (int i = 0; i < index; i++) Phone.key(-2);
		Phone.key(DeviceProfile.keyLeftSoft);
	}

	/** The text of the message box on top, which is then closed. */
	static String dismiss() throws Exception {
		String text = Phone.waitForMessage();
		Phone.key(DeviceProfile.keyLeftSoft);
		// Waits for the text to change, so a following box with the same text keeps the wait
		// going.
		Phone.waitUntil("the box closed", () -> !text.equals(Phone.message()));
		return text;
	}

	static ContactEntry stored(ObjectKey key) {
		return (ContactEntry) App.messenger.contacts.findEntry(key);
	}

	/** The contact as the record store holds it: as the program finds it at its next start. */
	static ContactEntry reopened(ObjectKey key) throws Exception {
		// A fresh read of the "contacts" record store, which gives null once the contact has been
		// deleted.
		return (ContactEntry) SortedRecordStore.create("contacts", new ContactEntry(-1, -1, -1), true).findEntry(key);
	}

	static Object field(Object owner, String name) throws Exception {
		return Phone.field(owner, name);
	}

	// ------------------------------------------------ the stand-in server's state (package-private)

	static Object server(String name) throws Exception {
		return Phone.field(Phone.field(Phone.server, "accounts"), name);
	}

	static Object account(String name) throws Exception {
		for (Object account : (List<?>) server("all")) {
			// null when no account has that name.
			if (name.equals(Phone.field(account, "name"))) return account;
		}
		return null;
	}

	/** The contact of that key the server holds for the account, or null. */
	static ContactEntry onServer(String account, ObjectKey key) throws Exception {
		// The server object is held while its map is read.
		synchronized (Phone.server) {
			return (ContactEntry) ((Map<?, ?>) Phone.field(account(account), "objects")).get(key);
		}
	}

	/** The keys of the contacts the account invited. */
	static List<ObjectKey> invited(String name) throws Exception {
		List<ObjectKey> keys = new java.util.ArrayList<ObjectKey>();
		synchronized (Phone.server) {
			// An account that never invited anyone has no entry here, which gives an empty list.
			List<?> sent = (List<?>) ((Map<?, ?>) Phone.field(server("contacts"), "invitations")).get(account(name));
			if (sent != null) {
				// The invitees of all the account's invitations are collected into one list.
				for (Object invitation : sent) keys.addAll(java.util.Arrays.asList(((Invitation) invitation).invitees));
			}
		}
		return keys;
	}
}
