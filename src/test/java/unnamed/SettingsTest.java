package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 24: Settings (screen 39) from the ring menu: the new-message alert, the connection (connect
 * and disconnect now, HTTP or socket) and privacy. Messages come from another account (a Peer).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	static Peer tom;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("sam", "secret");
		tom = new Peer("tom", "secret", true);
	}

	/** Opens Settings as the user does: the ring menu, four steps left, select. */
	static SettingsScreen openSettings() throws Exception {
		// The right soft key opens the ring menu only when it is idle; four steps left from there
		// reach Settings.
		if (RingMenu.isIdle(Screen.bottomBar)) Phone.key(DeviceProfile.keyRightSoft);
		for (int i = 0; i < 4; i++) {
			Phone.key(App.canvas.getKeyCode(Canvas.LEFT));
		}
		Phone.key(App.canvas.getKeyCode(Canvas.FIRE));
		return Phone.waitFor(SettingsScreen.class);
	}

	/** Tom sends sam a message; returns once the phone has it. */
	static void messageFromTom() throws Exception {
		ObjectKey sam = Phone.me();
		Recipient to = new Recipient((byte) 1, sam.appId, sam.instId, sam.objectId, (byte) 1, (byte) 0);
		// Millisecond time keeps the ids of successive messages apart; the header takes it in
		// seconds, so 4500 gives 4.
		long id = System.currentTimeMillis();
		MessageHeader header = new MessageHeader(tom.key.appId, tom.key.instId, id, (byte) 0, (byte) 0, tom.key.appId,
				tom.key.instId, tom.key.objectId, (byte) 2, "hello", 0, 0, 0L, (byte) 1, new Recipient[] {to}, id / 1000, (byte) 0);
		// Read before the push, so the wait catches the rise even if the message arrives at once.
		int unread = App.messenger.getUnreadCount();
		tom.push(new Message(tom.key.appId, tom.key.instId, id + 1, header, "hello", 2, "hi", (byte) 0, new Media[0]));
		Phone.waitUntil("the message", () -> App.messenger.getUnreadCount() > unread);
	}

	/** The screen's row of that class. */
	static Item2 row(Screen screen, Class type) {
		for (Object item : screen.getContentArea().getItems()) {
			if (type.isInstance(item)) return (Item2) item;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static int index(Screen screen, Item2 item) {
		for (int i = 0; i < screen.getContentArea().size(); i++) {
			if (screen.getContentArea().itemAt(i).current == item) return i;
		}
		return -1;
	}

	/** The tones the media stand-in has played (read by name: the emulator has its own Manager). */
	static int tonesPlayed() throws Exception {
		return Class.forName("javax.microedition.media.Manager").getField("tonesPlayed").getInt(null);
	}

	/** Picks an entry of a choice, as its popup does. */
	static void choose(TapTextBox choice, int index) throws Exception {
		Phone.onDisplay(() -> choice.setPopupSelection("", index));
	}

	/** Save (the options menu's, or the item's), and its notice. */
	static void save() throws Exception {
		Phone.command(4);
		assertEquals("Settings saved.", Phone.waitForMessage());
		// Closes the notice so that Phone.top() is the Settings screen again for the steps and
		// tests that follow.
		Phone.onDisplay(() -> App.canvas.popItem());
	}

	/**
	 * The methods run in name order and share one phone: b to e start from the Settings screen
	 * this test opens.
	 */
	@Test
	public void a_theToneIsOffOnTheNextMessageAndBackWhenSwitchedOn() throws Exception {
		SettingsScreen settings = openSettings();
		TapTextBox tone = (TapTextBox) Phone.field(settings, "toneField");
		choose(tone, 0); // Off
		save();
		int tones = tonesPlayed();
		messageFromTom();
		// An absent tone cannot be waited for, so this allows half a second before checking that
		// none played.
		Thread.sleep(500);
		assertEquals("no tone", tones, tonesPlayed());

		choose(tone, 2); // Loud
		save();
		assertEquals(100, Session.getInstance().toneVolume);
		Thread.sleep(10000); // alerts sound at most once every ten seconds
		messageFromTom();
		Phone.waitUntil("a tone", () -> tonesPlayed() == tones + 1);
	}

	@Test
	public void b_disconnectDropsTheLinkAndConnectRestoresIt() throws Exception {
		SettingsScreen settings = (SettingsScreen) Phone.top();
		ConnectItem item = (ConnectItem) row(settings, ConnectItem.class);
		// FIRE acts on the focused row, so the connect item must have focus first.
		Phone.onDisplay(() -> settings.getContentArea().setFocus(index(settings, item)));
		Phone.key(App.canvas.getKeyCode(Canvas.FIRE)); // "Disconnect now"
		Phone.waitUntil("sam offline", () -> !Phone.server.isOnline("sam"));
		assertFalse(App.messenger.isConnected());

		Phone.waitUntil("the item offers to connect", () -> item.getCommand() == 2);
		Phone.key(App.canvas.getKeyCode(Canvas.FIRE)); // "Connect now"
		Phone.waitUntil("sam online", () -> Phone.server.isOnline("sam") && App.messenger.isConnected());
		messageFromTom();
	}

	@Test
	public void c_switchedToHttpMessagesKeepComing() throws Exception {
		TapTextBox connection = (TapTextBox) row((SettingsScreen) Phone.top(), SocketSwitchChoice.class);
		choose(connection, 0); // HTTP
		Phone.waitUntil("an HTTP link", () -> App.messenger.isConnected()
				&& Phone.field(App.messenger.connection.session, "connection") instanceof HttpTransport);
		assertFalse(Session.getInstance().socketModeFlag);
		messageFromTom();
	}

	@Test
	public void d_whoCanFindMeIsKeptByTheServerForPeopleSearch() throws Exception {
		TapTextBox findMe = ((TapTextBox[]) Phone.field(Phone.top(), "privacyFields"))[2];
		choose(findMe, 0); // Just me
		save();
		// Polled: each call sends a new search, repeated until the answer reflects the saved
		// choice.
		Phone.waitUntil("sam hidden from tom's search", () -> foundBy(tom, "sam") == 0);

		choose(findMe, 2); // Everyone
		save();
		Phone.waitUntil("sam found by tom's search", () -> foundBy(tom, "sam") == 1);
		assertEquals(2, Session.getInstance().privacy[2]);
	}

	@Test
	public void e_whoCanSeeWhenImOnlineDecidesWhatAFriendIsTold() throws Exception {
		ContactEntry tomOfSam = App.messenger.createContact(tom.key, (byte) 2, "tom", "Tom");
		Phone.waitUntil("tom held on the server", () -> ContactsTest.onServer("sam", tomOfSam.key) != null);
		ContactEntry samOfTom = new ContactEntry(tom.key.appId, tom.key.instId, 7);
		samOfTom.type = 2;
		samOfTom.targetOid = Phone.me();
		tom.push(samOfTom);
		assertEquals(1, presenceTold(tom, samOfTom));

		TapTextBox online = ((TapTextBox[]) Phone.field(Phone.top(), "privacyFields"))[0];
		choose(online, 0); // Just me
		save();
		assertEquals(0, presenceTold(tom, samOfTom));
		choose(online, 1); // Friends: sam holds tom
		save();
		assertEquals(1, presenceTold(tom, samOfTom));
	}

	/** The next presence the server tells a peer for its contact: 1 online, 0 offline. */
	static byte presenceTold(Peer peer, ContactEntry contact) throws Exception {
		// Other objects of kind 8 reaching tom, such as presence for other contacts, are skipped
		// until one for this contact arrives.
		return ((PresenceInfo) peer.await((byte) 8, c -> c.getObject(3) instanceof PresenceInfo
				&& contact.key.equals(c.getObject(3).key)).getObject(3)).presence;
	}

	/** How many accounts a people search by name (query 19) finds for another account. */
	static int foundBy(Peer asker, String name) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeUTF(""); // town
		out.write(new byte[] {0, 0, 0, 0, 0, 0}); // sex, ages, relationship, orientation, seeking
		out.write(new GeoPoint("", "", "").toBytes());
		out.writeBoolean(false); // photos only
		// A fresh key each call, so a wait matches only the answer to this request and not one to
		// an earlier poll.
		ObjectKey request = new ObjectKey(99, 99, System.nanoTime());
		asker.send(Chunk.payload(request, (byte) 19, 0, 15, bytes.size(), bytes.toByteArray()));
		// Field 7 of the answer is the total found over all pages, not the number returned in this
		// page.
		return asker.await((byte) 12, c -> request.equals(c.getObjectKey(3))).getInt(7);
	}
}
