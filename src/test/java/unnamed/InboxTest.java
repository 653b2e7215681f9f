package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 14 and 15: the folders, the inbox, a conversation, and reading a message (reply, forward,
 * delete, details, a link). Alice's account is made and written to before this phone logs in, so
 * it finds a history longer than the server's first page.
 */
public class InboxTest {

	static Peer bob;
	static ObjectKey alice;
	/** The conversation of 12 messages bob wrote while alice's phone was not logged in. */
	static ObjectKey history;
	/**
	 * Each message() takes two keys, one for the header and one for the message, so keys never
	 * repeat within a run.
	 */
	private static long nextKey = 1000;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		// Alice's account is signed up from a peer and closed again, so the phone later logs in to
		// an account that already has mail.
		Peer other = new Peer("alice", "secret", true);
		alice = other.key;
		other.close();
		bob = new Peer("bob", "secret", true);
		Message first = message(bob, new ObjectKey(0, 0, 0), alice, "Diary 1", "Day 1");
		bob.push(first);
		history = first.key; // the server keeps a conversation under the key of its first message
		// 12 messages, two more than the first page the phone stores.
		for (int i = 2; i <= 12; i++) bob.push(message(bob, history, alice, "Diary " + i, "Day " + i));
		// The phone logs in only after this packet has reached bob.
		bob.await((byte) 19);

		Phone.waitFor(HomeMenu.class);
		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(26), 1, App.canvas));
		Phone.waitFor(LoginScreen.class);
		Phone.type("usernameField", "alice");
		Phone.type("passwordField", "secret");
		Phone.command(11);
		Phone.waitFor(HomeScreen.class);
		// The login is not done until the conversation has arrived.
		Phone.waitUntil("the history", () -> conversation(history) != null);
	}

	/** A message from a peer to one account, in a conversation (0,0,0 opens a new one). */
	static Message message(Peer from, ObjectKey conversation, ObjectKey to, String subject, String body) {
		Recipient recipient = new Recipient((byte) 2, to.appId, to.instId, to.objectId, (byte) 1, (byte) 0);
		recipient.setDisplayName("alice");
		MessageHeader header = new MessageHeader(from.key.appId, from.key.instId, nextKey++, (byte) 0, (byte) 1,
				from.key.appId, from.key.instId, from.key.objectId, (byte) 2, from.name,
				conversation.appId, conversation.instId, conversation.objectId, (byte) 1, new Recipient[] {recipient},
				System.currentTimeMillis() / 1000, (byte) 2);
		// The body length is passed alongside the body.
		return new Message(from.key.appId, from.key.instId, nextKey++, header, subject, body.length(), body, (byte) 0, new Media[0]);
	}

	static Conversation conversation(ObjectKey key) {
		return (Conversation) App.messenger.conversations.findEntry(key);
	}

	/** Opens the inbox from the folders screen, as the ring menu's Inbox does. */
	static InboxScreen inbox() throws Exception {
		Phone.open(13, null);
		FoldersScreen folders = Phone.waitFor(FoldersScreen.class);
		Phone.onDisplay(() -> folders.getContentArea().setFocus(0));
		Phone.command(1);
		return Phone.waitFor(InboxScreen.class);
	}

	/** The inbox row of a conversation, focused. */
	static MessageRow focusRow(InboxScreen inbox, ObjectKey key) throws Exception {
		MessageListModel model = (MessageListModel) Phone.field(inbox, "inboxModel");
		for (int i = 0; i < model.size(); i++) {
			if (((Conversation) model.getValue(i)).key.equals(key)) {
				int row = i;
				Phone.onDisplay(() -> {
					inbox.getContentArea().setFocus(row);
					// Reloaded after the focus change; the focused item is read only after the
					// display thread has run both.
					inbox.getContentArea().reload();
				});
				return (MessageRow) inbox.getContentArea().getItem();
			}
		}
		throw new AssertionError("no inbox row for " + key);
	}

	/** The next message from alice pushed to the peer, in that conversation (null: any). */
	static Message awaitMessage(Peer peer, ObjectKey conversation) throws InterruptedException {
		// Only packets whose first message alice sent are taken. Any others stay queued for later
		// awaits.
		Chunk pushed = peer.await((byte) 8, c -> c.getObject(3) instanceof ConversationRecord
				&& (conversation == null || c.getObject(3).key.equals(conversation))
				&& ((ConversationRecord) c.getObject(3)).messages[0].header.senderOid.equals(alice));
		return ((ConversationRecord) pushed.getObject(3)).messages[0];
	}

	@Test
	public void newMessageIsUnreadUntilOpenedThenReplyAndForwardReachTheSender() throws Exception {
		Phone.home();
		Message sent = message(bob, new ObjectKey(0, 0, 0), alice, "Lunch", "Meet me at noon");
		bob.push(sent);
		Phone.waitUntil("the new conversation", () -> conversation(sent.key) != null);
		InboxScreen inbox = inbox();
		MessageRow row = focusRow(inbox, sent.key);
		assertEquals("unread", Phone.field(row, "unitLabel"));
		assertEquals(1, conversation(sent.key).unreadCount);

		Phone.command(13); // view
		MessageScreen read = Phone.waitFor(MessageScreen.class);
		assertEquals("Lunch", read.message.body);
		assertEquals(0, conversation(sent.key).unreadCount);
		Phone.onDisplay(() -> {
			Navigator.getInstance().pop(1);
			Navigator.getInstance().updateTop(App.canvas);
		});
		// Once read, the row shows "msg" instead of "unread".
		assertEquals("msg", Phone.field(focusRow(Phone.waitFor(InboxScreen.class), sent.key), "unitLabel"));

		// reply: into the same conversation
		Phone.command(13);
		Phone.waitFor(MessageScreen.class);
		Phone.command(11);
		MessageCompose reply = Phone.waitFor(MessageCompose.class);
		Phone.type("bodyField", "Yes, see you there");
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());
		Phone.noticeGone();
		Message replied = awaitMessage(bob, sent.key);
		assertEquals("Lunch", replied.title);
		assertEquals("Yes, see you there", replied.body);
		assertEquals(alice, replied.header.senderOid);

		// forward: the same text, to a contact picked in the composer
		ContactEntry contact = App.messenger.createContact(bob.key, (byte) 2, "bob", "bob");
		Phone.waitFor(MessageScreen.class);
		Phone.command(13);
		MessageCompose forward = Phone.waitFor(MessageCompose.class);
		assertEquals("Meet me at noon", ((TapTextBox) Phone.field(forward, "bodyField")).getText());
		ComposeTest.pick(contact);
		Phone.command(2);
		Phone.command(0);
		Phone.waitFor(MessageCompose.class);
		Phone.command(24);
		Message forwarded = awaitMessage(bob, null);
		assertEquals("Lunch", forwarded.title);
		assertEquals("Meet me at noon", forwarded.body);
		// A forward is not a reply, so it opens a new conversation.
		assertTrue("a new conversation", !forwarded.header.repliedTo.isValid());

		// what alice sent is in her sent folder
		Phone.open(29, new Integer(2));
		MessageListScreen sentFolder = Phone.waitFor(MessageListScreen.class);
		MessageFolderList folder = (MessageFolderList) Phone.field(sentFolder, "messageStore");
		assertEquals(2, folder.countRecords());
	}

	@Test
	public void olderMessagesComeFromTheServerPageByPage() throws Exception {
		Phone.home();
		// groupId holds the count the server keeps (12), while only 10 are stored on the phone.
		assertEquals("total kept by the server", 12, conversation(history).groupId);
		// The conversation's hash is both the low and the high bound, so this counts only that
		// conversation's messages.
		assertEquals("the first page", 10, App.messenger.messages.countInRange((byte) 2, history.computeHash(), history.computeHash()));
		InboxScreen inbox = inbox();
		focusRow(inbox, history);
		Phone.command(13);
		MessageListScreen thread = Phone.waitFor(MessageListScreen.class);
		Phone.onDisplay(() -> thread.getContentArea().setFocus(0));
		// The first row offers the messages still on the server.
		assertEquals("Retrieve older messages", ((MenuItem) thread.getContentArea().getItem()).label);

		Phone.command(17);
		Phone.waitUntil("the older page", () -> App.messenger.messages.countInRange((byte) 2, history.computeHash(), history.computeHash()) == 12);
		MessageFolderList list = (MessageFolderList) Phone.field(thread, "messageStore");
		// 12 rows: the 10 already shown plus the 2 older ones, with the retrieve row gone.
		Phone.waitUntil("the older row gone", () -> list.size() == 12);
		boolean oldest = false;
		// Every row is checked, so the order of the rows does not matter.
		for (int i = 0; i < 12; i++) oldest |= "Day 1".equals(((StoredMessage) list.getValue(i)).subject);
		assertTrue("the oldest message fetched", oldest);
	}

	@Test
	public void aConversationWithItsLastMessageFocusedPaintsWithoutChangingTheDrawingState() throws Exception {
		Phone.home();
		focusRow(inbox(), history);
		Phone.command(13);
		MessageListScreen thread = Phone.waitFor(MessageListScreen.class);
		ScrollingObjectPlane rows = thread.getContentArea();
		Phone.waitUntil("the messages", () -> rows.size() > 1);

		// painted as the canvas paints an item: its state saved, the rows (the focused one saves
		// and restores its own inside), then restored
		int[] color = {0};
		Phone.onDisplay(() -> {
			rows.setFocus(rows.size() - 1);
			Graphics2 g = new Graphics2();
			g.render(javax.microedition.lcdui.Image.createImage(DeviceProfile.screenHeight, DeviceProfile.screenWidth).getGraphics());
			g.setColor(0x123456);
			// The colour set before the paint must come back after popState. A row that leaves its
			// own colour set fails the check.
			rows.pushState(g);
			rows.paint(g, true, App.canvas);
			rows.popState(g);
			color[0] = g.getColor();
		});
		assertEquals(0x123456, color[0]);
	}

	@Test
	public void detailsShowSenderAndTimeAndALinkLeavesThroughThePlatform() throws Exception {
		Phone.home();
		Message sent = message(bob, new ObjectKey(0, 0, 0), alice, "Menu", "Today's menu: http://example.com/menu");
		MessageScreen read = read(sent);

		Phone.command(16);
		MessageDetailsScreen details = Phone.waitFor(MessageDetailsScreen.class);
		assertEquals("bob", ((MenuItem) details.getContentArea().itemAt(0).current).label);
		String time = ((MenuItem) details.getContentArea().itemAt(1).current).label;
		// timeSent is in seconds; the formatter takes milliseconds.
		assertTrue(time, time.endsWith(TimeFormat.formatTimeOrDate(sent.header.timeSent * 1000L, true)));
		Phone.onDisplay(() -> {
			Navigator.getInstance().pop(1);
			Navigator.getInstance().updateTop(App.canvas);
		});

		Phone.waitFor(MessageScreen.class);
		follow(read, 1); // "Go to URL"
		// The link is handed to the MIDlet as its pending URL and is not opened here.
		assertEquals("http://example.com/menu", Phone.field(App.midlet, "pendingUrl"));
	}

	@Test
	public void aNumberWithItsCountryCodeIsCalledWithItsPlus() throws Exception {
		Phone.home();
		Message sent = message(bob, new ObjectKey(0, 0, 0), alice, "Call", "Ring me on +447700900333");
		follow(read(sent), 2); // "Call number"
		assertEquals("+447700900333", Phone.field(App.midlet, "pendingUrl"));
	}

	/** bob's message reaches alice, who opens it. */
	static MessageScreen read(Message sent) throws Exception {
		bob.push(sent);
		Phone.waitUntil("the message", () -> App.messenger.messages.findEntry(sent.key) != null);
		Phone.open(30, sent.key);
		return Phone.waitFor(MessageScreen.class);
	}

	/** Selects the last link of that type (1 an address, 2 a number) in the message and follows it. */
	static void follow(MessageScreen read, int type) throws Exception {
		int link = -1;
		// Scans until itemAt returns null and keeps the last interactive MenuList.
		for (int i = 0; read.getContentArea().itemAt(i) != null; i++) {
			Item2 item = read.getContentArea().itemAt(i).current;
			if (item instanceof MenuList && item.isInteractive()) link = i;
		}
		assertTrue("the link is selectable", link >= 0);
		int at = link;
		Phone.onDisplay(() -> read.getContentArea().setFocus(at));
		// Focusing paints the link as selected, and that is what sets MenuList.selectedItem; the
		// command is given only after that.
		Phone.waitUntil("the link painted as selected", () -> MenuList.selectedItem != null && MenuList.selectedItem.type == type);
		Phone.command(17);
		assertEquals("This will take you out of Mobichat.", Phone.waitForMessage());
		Phone.command(-7);
	}

	@Test
	public void aReplyWrittenOfflineCountsOneMoreInItsConversation() throws Exception {
		Phone.home();
		Message sent = message(bob, new ObjectKey(0, 0, 0), alice, "Tea", "Tea at four?");
		bob.push(sent);
		Phone.waitUntil("the conversation", () -> conversation(sent.key) != null);
		// One message so far: bob's.
		assertEquals(1, conversation(sent.key).groupId);
		Phone.onDisplay(() -> App.messenger.connection.disconnect()); // as Settings' "Disconnect now"
		// Waits until the server sees alice offline, so the reply has to be queued.
		Phone.waitUntil("alice offline", () -> !Phone.server.isOnline("alice"));

		Phone.open(30, sent.key);
		Phone.waitFor(MessageScreen.class);
		Phone.command(11); // reply
		Phone.waitFor(MessageCompose.class);
		Phone.type("bodyField", "Yes please");
		Phone.command(24);
		assertEquals("This message will be sent the next time you go online.", Phone.waitForMessage());
		Phone.noticeGone();
		// The queued reply is counted in its conversation before it is sent.
		assertEquals(2, conversation(sent.key).groupId);

		// The listener ignores the outcome; the reply reaching bob is what is checked.
		Phone.onDisplay(() -> App.messenger.connect(new ResultListener() { // as Settings' "Connect now"
			public void onResult(Object result) {
			}

			public void onError(byte code, String message) {
			}
		}));
		assertEquals("Yes please", awaitMessage(bob, sent.key).body);
	}

	@Test
	public void deletingTheLastConversationLeavesTheRowsAboveInView() throws Exception {
		Phone.home();
		// Earlier tests' conversations are counted, hence ">= before + 3".
		int before = App.messenger.conversations.getCount(); // the other tests' conversations
		for (int i = 0; i < 3; i++) bob.push(message(bob, new ObjectKey(0, 0, 0), alice, "Note " + i, "Note " + i));
		Phone.waitUntil("the notes", () -> App.messenger.conversations.getCount() >= before + 3);
		InboxScreen inbox = inbox();
		ScrollingObjectPlane rows = inbox.getContentArea();
		int last = rows.size() - 1;
		// Key -2 is pressed once per row; the next line checks that the focus ended on the last
		// row.
		for (int i = 0; i < last; i++) Phone.key(-2);
		assertEquals(last, rows.getFocus());
		ObjectKey gone = ((Conversation) rows.store.getValue(last)).key;
		Phone.command(16);
		assertEquals("Are you sure you want to delete this conversation?", Phone.waitForMessage());
		ContactsTest.answer(0);
		// Waits for both the store and the rows, since the rows follow the store.
		Phone.waitUntil("the conversation gone", () -> conversation(gone) == null && rows.size() == last);

		assertEquals("the new last row focused", last - 1, rows.getFocus());
		// The two rows above the deleted one must lie wholly within the plane's bounds.
		for (int i = last - 2; i < last; i++) {
			Item2 row = rows.itemAt(i).current;
			assertTrue("row " + i + " in view", row.getY() >= rows.getY() && row.getY() + row.getHeight2() <= rows.getY() + rows.getHeight2());
		}
	}

	@Test
	public void deletedMessageStaysDeleted() throws Exception {
		Phone.home();
		Message sent = message(bob, new ObjectKey(0, 0, 0), alice, "Old news", "Delete me");
		read(sent);
		Phone.command(14);
		assertTrue(Phone.waitForMessage().startsWith("Are you sure you want to delete this message?"));
		Phone.command(15);
		Phone.waitUntil("the message gone", () -> App.messenger.messages.findEntry(sent.key) == null);
		assertNull("its conversation gone", conversation(sent.key));

		// what the phone keeps after a restart, and what the server sends a phone syncing anew
		SortedRecordStore kept = SortedRecordStore.create("messages", new StoredMessage(0, 0, 0), true);
		assertNull(kept.findEntry(sent.key));
		Phone.waitUntil("the server told", () -> !serverHolds(sent.key));
		// The history's messages must survive deleting an unrelated message.
		assertNotNull("the rest kept", App.messenger.messages.findEntry(
				((StoredMessage) App.messenger.messages.getRecordInRange((byte) 2, history.computeHash(), history.computeHash(), 0)).key));
	}

	/** Whether the server still holds a copy of that message for alice. */
	static boolean serverHolds(ObjectKey message) throws Exception {
		// Reads the server's private fields by name, so these names must match its fields.
		Object accounts = Phone.field(Phone.server, "accounts");
		Object messages = Phone.field(accounts, "messages");
		java.util.Map<?, ?> all = (java.util.Map<?, ?>) Phone.field(messages, "conversations");
		for (java.util.Map.Entry<?, ?> held : all.entrySet()) {
			// Only alice's account is searched.
			if (!alice.equals(Phone.field(held.getKey(), "key"))) continue;
			for (Object conversation : ((java.util.Map<?, ?>) held.getValue()).values()) {
				for (Object copy : (java.util.List<?>) Phone.field(conversation, "messages")) {
					if (((Message) copy).key.equals(message)) return true;
				}
			}
		}
		return false;
	}
}
