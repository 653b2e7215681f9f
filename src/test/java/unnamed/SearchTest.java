package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 20: search for people, 15 a page, view a profile and add a contact from the results. */
public class SearchTest {

	/**
	 * Seventeen accounts, pata to patq: a full page of 15 and two more on the next.
	 */
	static Peer[] peers = new Peer[17];

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("quinn", "secret");
		Phone.waitUntil("the profile from the server", () -> Session.getInstance().profileRevision > 0);
		// 'a' + i names them, so peers[2] is patc and peers[4] is pate.
		for (int i = 0; i < peers.length; i++) peers[i] = new Peer("pat" + (char) ('a' + i), "secret", true);
		// An account whose name does not start with pat.
		new Peer("sam", "secret", true).close();
	}

	static void open(int screen) throws Exception {
		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(screen), 1, App.canvas));
	}

	static void back() throws Exception {
		Phone.onDisplay(() -> {
			Navigator.getInstance().pop(1);
			Navigator.getInstance().updateTop(App.canvas);
		});
	}

	static SearchResultsScreen search(String name, String town) throws Exception {
		open(36);
		Phone.waitFor(SearchScreen.class);
		Phone.type("nameField", name);
		Phone.type("townField", town);
		// Screen 37 is the same instance across searches, so its old results array is taken before
		// searching and the wait is for a new one.
		SearchResultsScreen before = (SearchResultsScreen) ScreenFactory.createScreen(37); // the screen is kept
		Object old = Phone.field(before, "results");
		Phone.command(11);
		SearchResultsScreen results = Phone.waitFor(SearchResultsScreen.class);
		Phone.waitUntil("the results", () -> Phone.field(results, "results") != old);
		return results;
	}

	static StreamableObject[] results(SearchResultsScreen screen) throws Exception {
		return (StreamableObject[]) Phone.field(screen, "results");
	}

	static String name(StreamableObject row) {
		return ((SearchResult) row).names.getString((byte) 1);
	}

	/** How many accounts a search by name finds for another account (query 19). */
	static int foundBy(Peer asker, String name) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeUTF("");
		out.write(new byte[] {0, 0, 0, 0, 0, 0});
		out.write(new GeoPoint("", "", "").toBytes());
		out.writeBoolean(false);
		ObjectKey request = new ObjectKey(99, 99, System.nanoTime());
		asker.send(Chunk.payload(request, (byte) 19, 0, 15, bytes.size(), bytes.toByteArray()));
		// Int 7 of the reply is the total number of accounts matched.
		return asker.await((byte) 12, c -> request.equals(c.getObjectKey(3))).getInt(7);
	}

	@Test
	public void aNameSearchPagesViewsAProfileAndAddsAContact() throws Exception {
		SearchResultsScreen page = search("pat", "");
		// totalCount counts all 17 matches, while the page holds only 15.
		assertEquals(17, ((Integer) Phone.field(page, "totalCount")).intValue());
		assertEquals(15, results(page).length);
		assertEquals("pata", name(results(page)[0]));

		Phone.command(10); // next
		// Page two holds results 16 and 17, patp and patq.
		Phone.waitUntil("the second page", () -> results(page).length == 2);
		assertEquals("patp", name(results(page)[0]));
		assertEquals("patq", name(results(page)[1]));
		Phone.command(11); // previous
		Phone.waitUntil("the first page again", () -> results(page).length == 15);

		// Content rows run one ahead of results: row 2 is patb and row 3 is patc, peers[2].
		Phone.onDisplay(() -> page.getContentArea().setFocus(2));
		Phone.command(13); // view profile
		ProfileScreen profile = Phone.waitFor(ProfileScreen.class);
		Phone.waitUntil("patb's profile", () -> Phone.field(profile, "contact") != null);
		assertEquals("patb", ((Profile) Phone.field(profile, "contact")).getDisplayName());
		back();
		Phone.waitFor(SearchResultsScreen.class);

		Phone.onDisplay(() -> page.getContentArea().setFocus(3));
		Phone.command(14); // add contact
		assertEquals("Contact added", Phone.waitForMessage());
		assertTrue(App.messenger.hasLocalContact(peers[2].key.computeHash()));
		assertEquals("patc", App.messenger.getLocalContact(peers[2].key.computeHash()).getDisplayName());
		back();
		// Two backs leave the results screen and then the search form.
		back();
	}

	@Test
	public void onlyTheAccountsThatMatchAreFound() throws Exception {
		Profile townie = new Profile(new ObjectKey(peers[4].key.appId, peers[4].key.instId, 16));
		townie.status.setProperty((byte) 6, "Bristol");
		townie.gender = 2;
		townie.language = 1; // born 1 January, 28 years ago
		townie.zodiac = 1;
		// A birth year of this year minus 28 falls in the 26-30 band chosen below.
		townie.flags = (short) (java.time.LocalDate.now().getYear() - 28);
		peers[4].push(townie);
		// Waits for the type-19 answer, so the profile is stored before searching.
		peers[4].await((byte) 19);
		// Same gender but no birth year, so the age choice must leave this one out.
		Profile ageless = new Profile(new ObjectKey(peers[5].key.appId, peers[5].key.instId, 16));
		ageless.gender = 2;
		peers[5].push(ageless);
		peers[5].await((byte) 19);

		// Lower-case "bris" is expected to find Bristol.
		SearchResultsScreen page = search("", "bris");
		assertEquals(1, results(page).length);
		assertEquals("pate", name(results(page)[0]));
		back();
		back();

		open(36);
		SearchScreen form = Phone.waitFor(SearchScreen.class);
		TapTextBox sex = (TapTextBox) Phone.field(form, "sexChoice");
		TapTextBox age = (TapTextBox) Phone.field(form, "ageChoice");
		Phone.onDisplay(() -> {
			sex.setPopupSelection("Female", 2);
			age.setPopupSelection("26-30", 2);
		});
		Object old = Phone.field(ScreenFactory.createScreen(37), "results");
		Phone.command(11);
		SearchResultsScreen women = Phone.waitFor(SearchResultsScreen.class);
		Phone.waitUntil("the results", () -> Phone.field(women, "results") != old);
		assertEquals(1, results(women).length);
		assertEquals("pate", name(results(women)[0]));
		back();
		back();

		// No match gives an empty array and a zero total, not an error.
		page = search("nobody", "");
		assertEquals(0, results(page).length);
		assertEquals(0, ((Integer) Phone.field(page, "totalCount")).intValue());
		back();
		back();
	}

	@Test
	public void anAccountNotInUserSearchIsNotFound() throws Exception {
		assertEquals(1, foundBy(peers[0], "quinn"));
		open(12);
		ProfileEditScreen edit = Phone.waitFor(ProfileEditScreen.class);
		CheckBoxItem include = (CheckBoxItem) Phone.field(edit, "searchCheckbox");
		assertTrue(include.isChecked());
		Phone.onDisplay(() -> include.setChecked(false));
		Phone.command(11);
		assertEquals("Profile saved!", Phone.waitForMessage());
		// With searchCheckbox unchecked and saved, other accounts stop finding quinn once the
		// server has the profile.
		Phone.waitUntil("quinn hidden", () -> foundBy(peers[0], "quinn") == 0);
		back();
	}

	@Test
	public void aOneLetterNameAndAnEmptyFormAreRefused() throws Exception {
		open(36);
		Phone.waitFor(SearchScreen.class);
		Phone.type("nameField", "p");
		Phone.command(11);
		assertEquals("Oops! You must have at least two letters to search by name.", Phone.waitForMessage());
		Phone.type("nameField", "");
		Phone.command(11);
		// With the name cleared every field is blank, which is refused with its own message.
		assertEquals("Oops! You must fill in at least one field to find friends on Chatwave.", Phone.waitForMessage());
		Phone.waitFor(SearchScreen.class);
		back();
	}
}
