package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 21 and 22: IM accounts on the stand-in's networks (the hub, set-up, sign in and out, status),
 * buddies, buddy requests and chat. The other account is a Peer, which sends the IM packets as a
 * phone does.
 */
public class ImTest {

	// the networks the stand-in offers, in its catalogue order
	static final ObjectKey QUICK_CHAT = new ObjectKey(13, 1, 1);
	static final ObjectKey BUZZ_IM = new ObjectKey(13, 2, 1);
	static final ObjectKey OPEN_TALK = new ObjectKey(13, 3, 1);

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("alice", "secret");
	}

	/** Opens the IM hub as the ring menu does, in place of what was open. */
	static void openHub() throws InterruptedException {
		Phone.onDisplay(() -> {
			Navigator.getInstance().flushStack();
			Navigator.getInstance().pushScreen(ScreenFactory.createScreen(20), 1, App.canvas);
		});
	}

	/** From the IM hub's "Add account", opens the set-up screen of the network on that row. */
	static ImSetupScreen setUpScreen(int row) throws Exception {
		openHub();
		Phone.waitFor(AccountMenu.class);
		Phone.command(10);
		TransportsScreen catalogue = Phone.waitFor(TransportsScreen.class);
		Phone.waitUntil("the networks", () -> catalogue.getContentArea().size() == 3);
		Phone.onDisplay(() -> catalogue.getContentArea().setFocus(row));
		Phone.fire();
		return Phone.waitFor(ImSetupScreen.class);
	}

	/** Sets up an IM account and says yes to "Sign in now?". */
	static void setUpAndSignIn(int row, String username, String password) throws Exception {
		setUpScreen(row);
		Phone.type("usernameField", username);
		Phone.type("passwordField", password);
		Phone.command(11); // Save
		assertTrue(Phone.waitForMessage().endsWith("Sign in now?"));
		Phone.fire(); // Yes
	}

	static boolean online(ObjectKey network) {
		return App.messenger.contactList.isOnline(network);
	}

	/** The IM packets the other phone sends. */
	static Chunk signIn(ObjectKey network, String username, String password) {
		return Chunk.create(network, username, password, username, "", "0", "0");
	}

	static Chunk buddy(ObjectKey network, String buddy, int operation) {
		return Chunk.statusChange(network, "", buddy, (byte) operation);
	}

	static Peer.Match buddyUpdate(String handle, int status) {
		return c -> c.getString(6).equals(handle) && c.getByte(4) == status;
	}

	/** The hub's row of that account, focused; with several accounts "All" and a divider lead. */
	static AccountMenu focusAccount(ObjectKey network) throws Exception {
		AccountMenu hub = Phone.waitFor(AccountMenu.class);
		AccountListModel list = (AccountListModel) hub.getContentArea().store;
		int count = list.getRecordCount();
		for (int i = 0; i < count; i++) {
			if (((StoredTransport) list.getValue(i)).wrapped.key.equals(network)) {
				int row = count > 1 ? i + 2 : i;
				Phone.onDisplay(() -> hub.getContentArea().setFocus(row));
				return hub;
			}
		}
		throw new AssertionError("no account on " + network);
	}

	@Test
	public void twoAccountsBecomeBuddiesChatSeeStatusAndSignOut() throws Exception {
		// alice sets up Quick Chat from the catalogue and signs in; bob signs in on his phone
		setUpAndSignIn(0, "alicia", "pw");
		Phone.waitUntil("alicia signed in", () -> online(QUICK_CHAT));
		Peer bob = new Peer("bob", "secret", true);
		bob.send(signIn(QUICK_CHAT, "bobby", "pw"));
		assertEquals(0, bob.await((byte) 16).getByte(4));

		// alice adds bobby from her buddy list; bob is asked and allows it
		ImAccount account = (ImAccount) ((StoredTransport) App.messenger.transports.findEntry(QUICK_CHAT)).wrapped;
		Phone.open(4, account);
		Phone.waitFor(BuddiesScreen.class);
		Phone.command(22); // Add IM Buddy: with several accounts, choose the account first
		Phone.waitUntil("the add screen or the accounts", () -> Phone.top() instanceof AddBuddyScreen || Phone.top() instanceof AccountsScreen);
		if (Phone.top() instanceof AccountsScreen) {
			AccountsScreen accounts = (AccountsScreen) Phone.top();
			int row = 0;
			for (int i = 0; i < App.messenger.transports.getCount(); i++) {
				StoredTransport stored = (StoredTransport) App.messenger.transports.getRecordAt(i);
				if (stored.key.equals(QUICK_CHAT)) break;
				if (stored.typeCode == 1) row++;
			}
			int focus = row;
			Phone.onDisplay(() -> accounts.getContentArea().setFocus(focus));
			Phone.fire();
		}
		Phone.waitFor(AddBuddyScreen.class);
		Phone.type("usernameField", "bobby");
		Phone.command(10); // Add
		assertEquals("bobby has been added to your Quick Chat buddies!", Phone.waitForMessage());
		Phone.onDisplay(() -> App.canvas.popItem());
		Chunk request = bob.await((byte) 33);
		assertEquals("alicia", request.getString(5));
		assertEquals(3, request.getByte(6));
		bob.send(buddy(QUICK_CHAT, "alicia", 1));

		// each sees the other online
		bob.await((byte) 30, buddyUpdate("alicia", 3));
		Phone.waitUntil("bobby online", () -> kind("bobby", QUICK_CHAT) == 3);

		// bob writes first; alice opens the chat from her buddy list and answers
		if (!(Phone.top() instanceof BuddiesScreen)) Phone.open(4, account); // with several accounts, adding returned to it
		bob.send(Chunk.flag(QUICK_CHAT, "alicia", (byte) 3, "hello alice"));
		ImContact bobby = App.messenger.contactList.getContact("bobby", QUICK_CHAT);
		Object[] chat = App.messenger.contactList.getStats(bobby);
		Phone.waitUntil("bob's line", () -> ((Vector) chat[3]).size() == 1);
		assertEquals("hello alice", ((Object[]) ((Vector) chat[3]).elementAt(0))[1]);
		BuddiesScreen list = Phone.waitFor(BuddiesScreen.class);
		Phone.onDisplay(() -> list.getContentArea().setFocus(2));
		Phone.command(12); // Chat
		ChatScreen screen = Phone.waitFor(ChatScreen.class);
		assertEquals(0, ((Vector) chat[3]).size()); // shown, no longer waiting
		assertFalse(((Vector) chat[4]).isEmpty());
		Phone.type("chatInput", "hi bob");
		Phone.command(12); // the text box's OK sends
		Chunk line = bob.await((byte) 31);
		assertEquals("alicia", line.getString(4));
		assertEquals("hi bob", line.getString(6));

		// a long chat keeps the last 40 lines
		for (int i = 0; i < 25; i++) {
			bob.send(Chunk.flag(QUICK_CHAT, "alicia", (byte) 3, "line " + i + " of a chat long enough to wrap over more than one line on this screen"));
		}
		Phone.waitUntil("the lines shown", () -> ((Vector) chat[3]).isEmpty() && ((Vector) chat[4]).size() == 40);
		assertEquals(40, screen.getContentArea().size());
		Phone.command(10); // End chat

		// status: bob goes away, alice goes busy
		bob.send(Chunk.result(QUICK_CHAT, (byte) 6, ""));
		Phone.waitUntil("bobby away", () -> kind("bobby", QUICK_CHAT) == 6);
		openHub();
		focusAccount(QUICK_CHAT);
		Phone.command(14); // Status
		assertEquals("Set IM Status:", Phone.waitForMessage());
		Phone.key(-2); // Busy
		Phone.fire();
		bob.await((byte) 30, buddyUpdate("alicia", 4));

		// signing out shows offline on the other side, both ways
		bob.send(new Chunk((byte) 13).add(QUICK_CHAT));
		bob.await((byte) 14);
		Phone.waitUntil("bobby offline", () -> kind("bobby", QUICK_CHAT) == 2);
		bob.send(signIn(QUICK_CHAT, "bobby", "pw"));
		Phone.waitUntil("bobby back, still away", () -> kind("bobby", QUICK_CHAT) == 6);
		focusAccount(QUICK_CHAT);
		Phone.command(12); // Sign out
		bob.await((byte) 30, buddyUpdate("alicia", 2));
		Phone.waitUntil("alicia signed out", () -> !online(QUICK_CHAT));
		bob.close();

		// set to sign in "When I start": the next start (once the sign-out has gone) signs it in
		// when the phone has logged in
		Phone.waitUntil("the sign-out sent", () -> OutgoingQueue.getInstance().isEmpty());
		Phone.startAgain();
		Phone.waitUntil("alicia signed in by the start", () -> online(QUICK_CHAT));
		if (App.messenger.transports.findEntry(OPEN_TALK) != null) {
			// kept with a wrong password by another test, and tried by the start too
			assertEquals("The password for davey on Open Talk is wrong.", Phone.waitForMessage());
			Phone.onDisplay(() -> App.canvas.popItem());
		}
	}

	@Test
	public void incomingBuddyRequestRefusedThenAccepted() throws Exception {
		setUpAndSignIn(1, "zed", "pw");
		Phone.waitUntil("zed signed in", () -> online(BUZZ_IM));
		Peer carol = new Peer("carol", "secret", true);
		carol.send(signIn(BUZZ_IM, "cara", "pw"));
		carol.await((byte) 16);

		carol.send(buddy(BUZZ_IM, "zed", 3));
		assertEquals("cara has added you as a buddy. Do you want to add them?", Phone.waitForMessage());
		Phone.key(-2);
		Phone.fire(); // No thanks
		Chunk dropped = carol.await((byte) 33);
		assertEquals("zed", dropped.getString(5));
		assertEquals(4, dropped.getByte(6));
		assertEquals(null, App.messenger.contactList.getContact("cara", BUZZ_IM));

		carol.send(buddy(BUZZ_IM, "zed", 3));
		Phone.waitForMessage();
		Phone.fire(); // Yes
		carol.await((byte) 30, buddyUpdate("zed", 3));
		Phone.waitUntil("cara in zed's list, online", () -> kind("cara", BUZZ_IM) == 3);

		// zed signed in on another phone while the status menu of zed's list is open: the list
		// loses cara, and a status or View Profile picked then does nothing
		Phone.open(4, ((StoredTransport) App.messenger.transports.findEntry(BUZZ_IM)).wrapped);
		BuddiesScreen list = Phone.waitFor(BuddiesScreen.class);
		Phone.onDisplay(() -> list.getContentArea().setFocus(2));
		Phone.command(15); // Status
		assertEquals("Set IM Status:", Phone.waitForMessage());
		Peer frank = new Peer("frank", "secret", true);
		frank.send(signIn(BUZZ_IM, "zed", "pw"));
		Phone.waitUntil("the notice", () -> "zed signed in to Buzz IM somewhere else.".equals(Phone.message()));
		Phone.onDisplay(() -> App.canvas.popItem());
		Phone.key(-2);
		Phone.fire(); // Busy
		Phone.command(11); // View Profile, from the menu opened before
		assertEquals(null, Phone.message());
		frank.close();
		carol.close();
	}

	@Test
	public void setUpAndAddBuddyCheckTheirFields() throws Exception {
		setUpScreen(2); // Open Talk asks for host, port and SSL too
		Phone.type("usernameField", "someone");
		Phone.command(11);
		assertEquals("Please enter a username and password", Phone.waitForMessage());
		Phone.onDisplay(() -> App.canvas.popItem());
		Phone.type("passwordField", "pw");
		Phone.type("portField", "52x");
		Phone.command(11);
		assertEquals("Please ensure you have entered the port number correctly", Phone.waitForMessage());
		Phone.onDisplay(() -> App.canvas.popItem());
		Phone.command(10); // Cancel: nothing was stored
		assertEquals(-1, App.messenger.transports.findIndex(OPEN_TALK));

		ImAccount account = new ImAccount(OPEN_TALK);
		account.networkName = "Open Talk";
		Phone.open(0, account);
		Phone.waitFor(AddBuddyScreen.class);
		Phone.type("usernameField", "  ");
		Phone.command(10);
		assertEquals("Username may not be empty", Phone.waitForMessage());
		Phone.onDisplay(() -> App.canvas.popItem());
		Phone.command(11);
	}

	@Test
	public void signInWithAnotherPasswordThanTheImAccountsIsRefused() throws Exception {
		Peer dave = new Peer("dave", "secret", true);
		dave.send(signIn(OPEN_TALK, "davey", "right"));
		dave.await((byte) 16);
		dave.close();

		setUpScreen(2);
		Phone.type("usernameField", "davey");
		Phone.type("passwordField", "wrong");
		Phone.type("portField", "5222");
		Phone.command(11);
		assertTrue(Phone.waitForMessage().endsWith("Sign in now?"));
		Phone.fire();
		assertEquals("The password for davey on Open Talk is wrong.", Phone.waitForMessage());
		assertFalse(online(OPEN_TALK));
		assertNotNull(App.messenger.transports.findEntry(OPEN_TALK));
	}

	@Test
	public void signingOutOfTwoAccountsInARowTakesBothOffTheLiveFeed() throws Exception {
		// alice signs in on two networks; gina writes twice to each (the second line is unread)
		setUpAndSignIn(0, "alicia", "pw");
		Phone.waitUntil("alicia signed in", () -> online(QUICK_CHAT));
		setUpAndSignIn(1, "zed", "pw");
		Phone.waitUntil("zed signed in", () -> online(BUZZ_IM));
		Peer gina = new Peer("gina", "secret", true);
		for (ObjectKey network : new ObjectKey[] {QUICK_CHAT, BUZZ_IM}) {
			gina.send(signIn(network, "gigi", "pw"));
			gina.await((byte) 16);
			String to = network == QUICK_CHAT ? "alicia" : "zed";
			gina.send(Chunk.flag(network, to, (byte) 3, "hi"), Chunk.flag(network, to, (byte) 3, "still there?"));
		}
		Phone.waitUntil("both unread in the live feed", () -> feedEntries(QUICK_CHAT) == 1 && feedEntries(BUZZ_IM) == 1);

		// hank writes to alicia too: her buddies of one status stay in name order, though zed's
		// follow them in the store
		Peer hank = new Peer("hank", "secret", true);
		hank.send(signIn(QUICK_CHAT, "hank", "pw"));
		hank.await((byte) 16);
		hank.send(Chunk.flag(QUICK_CHAT, "alicia", (byte) 3, "hi"));
		Phone.waitUntil("hank in alicia's list", () -> kind("hank", QUICK_CHAT) != -1);
		Phone.open(4, ((StoredTransport) App.messenger.transports.findEntry(QUICK_CHAT)).wrapped);
		ScrollingObjectPlane buddies = Phone.waitFor(BuddiesScreen.class).getContentArea();
		for (int row = 3; row < buddies.size(); row++) {
			ImContact before = (ImContact) buddies.store.getValue(row - 1), after = (ImContact) buddies.store.getValue(row);
			if (before.getIndexValue((byte) 0) == after.getIndexValue((byte) 0)) {
				assertTrue(before.label + " before " + after.label, before.getIndexValue((byte) 2) <= after.getIndexValue((byte) 2));
			}
		}
		hank.close();

		// alice signs out of one, then of the other, from the IM hub
		openHub();
		focusAccount(QUICK_CHAT);
		Phone.command(12); // Sign out
		Phone.waitUntil("alicia signed out", () -> !online(QUICK_CHAT));
		focusAccount(BUZZ_IM);
		Phone.command(12);
		Phone.waitUntil("zed signed out", () -> !online(BUZZ_IM));
		assertEquals(0, feedEntries(QUICK_CHAT));
		assertEquals("zed's entries in the live feed", 0, feedEntries(BUZZ_IM));
		gina.close();
	}

	/** The live feed's unread, online and friends-online entries of that account. */
	static int feedEntries(ObjectKey network) throws Exception {
		int found = 0;
		for (int i = 0; i < App.messenger.liveFeeds.getCount(); i++) {
			LiveFeedEntry entry = (LiveFeedEntry) App.messenger.liveFeeds.getRecordAt(i);
			if (entry.type < 0 && entry.type >= -3 && entry.target.equals(network)) found++;
		}
		return found;
	}

	/** The status of a buddy as the phone keeps it, or -1 when it isn't in the list. */
	static int kind(String handle, ObjectKey network) {
		ImContact buddy = App.messenger.contactList.getContact(handle, network);
		return buddy == null ? -1 : buddy.kind;
	}
}
