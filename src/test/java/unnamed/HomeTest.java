package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 6: Home, its first-run prompts, status and location, the live feed and the "someone added
 * you" prompt. The first-run prompts come first (name order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		// as Phone.signUp, but leaving the first-run prompts to the test
		Phone.waitFor(HomeMenu.class);
		Phone.command(2);
		Phone.waitFor(SignupScreen.class);
		Phone.type("usernameField", "alice");
		Phone.type("passwordField", "secret");
		Phone.type("confirmPasswordField", "secret");
		Phone.type("mobileField", "+447700900123");
		Phone.command(11);
		Phone.waitFor(HomeScreen.class);
		Phone.waitUntil("the profile from the server", () -> Session.getInstance().profileRevision > 0);
	}

	static void answer(boolean yes) throws Exception {
		if (!yes) Phone.key(App.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
		Phone.key(App.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
	}

	@Test
	public void firstRunPromptsOfferImProfileAndSearch() throws Exception {
		assertTrue(Phone.waitForMessage(), Phone.waitForMessage().startsWith("Welcome to chatwave!"));
		answer(true); // help me get started
		assertTrue(Phone.waitForMessage(), Phone.waitForMessage().startsWith("To make the most of Chatwave add your chat"));
		answer(false);
		assertTrue(Phone.waitForMessage(), Phone.waitForMessage().startsWith("Tell your friends on Chatwave about yourself"));
		answer(true);
		Phone.waitFor(ProfileEditScreen.class);
		Phone.command(-9); // Home: the last one is asked there
		Phone.waitFor(HomeScreen.class);
		assertTrue(Phone.waitForMessage(), Phone.waitForMessage().startsWith("To find your friends on Chatwave"));
		answer(false);
		Phone.waitUntil("no more prompts", () -> Phone.message() == null && UndoStack.head == null);
	}

	/** A contact of the other account, as its phone pushes it. */
	static ContactEntry contactOf(Peer owner, ObjectKey target, String name) {
		ContactEntry contact = new ContactEntry(owner.key.appId, owner.key.instId, target.instId + 1000L);
		contact.type = 2;
		contact.targetOid = target;
		contact.attributes.setProperty((byte) 1, name);
		return contact;
	}

	static LiveFeedEntry feedEntry(ObjectKey contact) throws Exception {
		SortedRecordStore feed = App.messenger.liveFeeds;
		for (int i = 0; i < feed.getCount(); i++) {
			LiveFeedEntry entry = (LiveFeedEntry) feed.getRecordAt(i);
			if (entry.type > 0 && entry.key.equals(contact)) return entry;
		}
		return null;
	}

	@Test
	public void statusAndLocationReachTheOtherAccountsCardAndLiveFeed() throws Exception {
		HomeScreen home = Phone.waitFor(HomeScreen.class);
		StatusComposer composer = (StatusComposer) Phone.field(home, "feedList");
		Peer bob = new Peer("bob", "secret", true);
		bob.push(contactOf(bob, Phone.me(), "alice"));
		bob.await((byte) 19);

		// alice's status and location, set on Home, reach bob's contact of her
		Phone.onDisplay(() -> composer.statusField.setText("walking the dog"));
		Phone.command(10);
		ContactEntry seen = (ContactEntry) bob.awaitObject(ContactEntry.class);
		assertEquals("walking the dog", seen.attributes.getString((byte) 4));
		Phone.onDisplay(() -> composer.locationField.setText("the park"));
		Phone.command(11);
		seen = (ContactEntry) bob.awaitObject(ContactEntry.class);
		assertEquals("the park", seen.attributes.getString((byte) 5));
		assertEquals("walking the dog", App.messenger.loadProfile().status.getString((byte) 4));

		// bob's status reaches alice's card of him and her live feed, which opens the card
		ContactEntry[] mine = {null};
		Phone.onDisplay(() -> {
			try {
				mine[0] = App.messenger.createContact(bob.key, (byte) 2, "bob", null);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		// (until alice's contact has reached the server)
		Phone.waitUntil("bob's status in alice's live feed", () -> {
			bob.send(Chunk.build((byte) 16, bob.key, (byte) 1, new SettingRecord[] {new SettingRecord((byte) 4, "at work", 0)}));
			Thread.sleep(500);
			return feedEntry(mine[0].key) != null;
		});
		LiveFeedEntry entry = feedEntry(mine[0].key);
		assertEquals("bob", entry.title);
		assertTrue(entry.text, entry.text.startsWith("at work"));
		assertEquals("at work", ((ContactEntry) App.messenger.contacts.findEntry(mine[0].key)).attributes.getString((byte) 4));

		int row = 3;
		while (!(composer.getValue(row) instanceof LiveFeedEntry) || ((LiveFeedEntry) composer.getValue(row)).type <= 0) row++;
		int focus = row;
		Phone.onDisplay(() -> home.getContentArea().setFocus(focus));
		Phone.command(14);
		ContactCardScreen card = Phone.waitFor(ContactCardScreen.class);
		assertTrue(Phone.field(card, "items").toString(), Phone.field(card, "items").toString().contains("at work"));
		bob.close();
	}

	@Test
	public void theLiveFeedKeepsItsThirtyNewestEntries() throws Exception {
		SortedRecordStore feed = App.messenger.liveFeeds;
		long now = System.currentTimeMillis();
		for (int i = 0; i < 31; i++) {
			LiveFeedEntry.addNotification(new ObjectKey(99, 1, i), "friend " + i, "", "here " + i, now + i, feed);
		}
		assertEquals(30, feed.getCount());
		assertEquals(null, feed.findEntry(new ObjectKey(99, 1, 0)));
		for (int i = 1; i < 31; i++) {
			assertTrue("friend " + i, feed.findEntry(new ObjectKey(99, 1, i)) != null);
		}
	}

	@Test
	public void someoneAddedYouAndYesAddsThemBack() throws Exception {
		Phone.command(-9);
		Phone.waitFor(HomeScreen.class);
		Peer carol = new Peer("carol", "secret", true);
		carol.push(contactOf(carol, Phone.me(), "alice"));
		String prompt = Phone.waitForMessage();
		assertEquals("carol has added you as a friend. Do you want to add them?", prompt);

		Phone.command(17); // Yes
		Phone.waitUntil("alice's contact of carol", () -> App.messenger.hasLocalContact(carol.key.computeHash()));
		assertTrue(Phone.waitForMessage(), Phone.waitForMessage().startsWith("carol has been added as a friend."));
		ContactEntry added = App.messenger.getLocalContact(carol.key.computeHash());
		assertEquals("carol", added.getDisplayName());
		carol.close();
	}
}
