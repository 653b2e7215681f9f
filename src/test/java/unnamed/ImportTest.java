package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: importing contacts from the phone book (the PIM stand-in reads a file), then inviting them. */
public class ImportTest {

	static File phonebook;

	@BeforeClass
	public static void start() throws Exception {
		// The path is published as a system property before Phone.start, so it is already set for
		// any read the MIDlet makes; each test rewrites the same file.
		phonebook = File.createTempFile("phonebook", ".txt");
		phonebook.deleteOnExit();
		System.setProperty("phonebook", phonebook.getPath());
		Phone.start();
		Phone.signUp("alice", "secret");
	}

	@Before
	public void home() throws Exception {
		ContactsTest.toHome();
	}

	@After
	public void allowed() {
		// Cleared after every test, so a test that fails while the phone book is refused does not
		// leave it refused for the next one.
		System.clearProperty("phonebook.denied");
	}

	@Test
	public void theChosenEntriesBecomeContactsThenTheyAreInvited() throws Exception {
		phonebook("Jones;Emma;+447700900101", "Brown;Sam;", "Jones;Emma;07700900102", "Green;Tom;+12025550100;+447700900103");
		importFromPhone();
		ContactImportScreen screen = shown();
		// Rows are compared sorted. Sam Brown has no number and is not listed, the second Emma
		// Jones gets "(1)", and Tom Green is listed with his last number.
		assertEquals("[Emma Jones  (+447700900101), Emma Jones(1)  (07700900102), Tom Green  (+447700900103)]", rows(screen).toString());

		choose(screen, "Emma Jones  (+447700900101)");
		choose(screen, "Tom Green  (+447700900103)");
		Phone.command(11); // Done
		assertEquals("Import 2 contacts from your phonebook?", Phone.waitForMessage());
		ContactsTest.answer(0);
		assertEquals("Want to invite contacts who aren't already members to join Trutap?", Phone.waitForMessage());
		ContactEntry emma = saved("Emma Jones");
		ContactEntry tom = saved("Tom Green");
		assertEquals("+447700900103", tom.attributes.getString((byte) 2));
		assertEquals(2, count());
		assertNotNull(ContactsTest.reopened(emma.key));
		assertNotNull(ContactsTest.reopened(tom.key));

		ContactsTest.answer(0); // invite them
		assertEquals("We have invited your contacts to join Trutap", Phone.waitForMessage());
		Phone.waitUntil("the invitation on the server", () -> ContactsTest.invited("alice").containsAll(java.util.Arrays.asList(emma.key, tom.key)));
		Phone.waitUntil("the contacts on the server", () -> ContactsTest.onServer("alice", tom.key) != null);
	}

	@Test
	public void anEmptyOrRefusedPhoneBookIsExplainedAndNothingChosenIsRefused() throws Exception {
		phonebook();
		importFromPhone();
		assertEquals("We have found no contacts to import.", ContactsTest.dismiss());

		phonebook("Smith;Ann;+447700900201", "Lee;Bo;+447700900202");
		System.setProperty("phonebook.denied", "true");
		Phone.command(12);
		assertTrue(ContactsTest.dismiss().startsWith("You must allow Talkabout to access your phonebook."));
		// Cleared at once, so the next import in this test reads the file again.
		System.clearProperty("phonebook.denied");

		// Taken before the import, so after Cancel the count can be checked against it.
		int before = count();
		importFromPhone();
		ContactImportScreen screen = shown();
		Phone.command(11); // Done with no one chosen
		assertEquals("You need to select a contact to import", ContactsTest.dismiss());
		Phone.command(13); // Select all
		Phone.command(11);
		assertEquals("Import 2 contacts from your phonebook?", Phone.waitForMessage());
		ContactsTest.answer(1); // Cancel
		Phone.waitUntil("the question closed", () -> Phone.message() == null);
		// Cancel leaves the same import screen on top and saves nobody.
		assertTrue(Phone.top() == screen);
		assertEquals(before, count());
	}

	@Test
	public void selectDeselectFromTheMenuChoosesTheFocusedEntry() throws Exception {
		phonebook("Smith;Ann;+447700900301", "Lee;Bo;+447700900302");
		importFromPhone();
		ContactImportScreen screen = shown();
		Phone.onDisplay(() -> screen.getContentArea().setFocus(0));
		Phone.command(12); // Select/Deselect
		Phone.command(11); // Done
		assertEquals("Import 1 contact from your phonebook?", Phone.waitForMessage());
		ContactsTest.answer(1); // Cancel
		Phone.waitUntil("the question closed", () -> Phone.message() == null);
	}

	static void phonebook(String... lines) throws Exception {
		try (FileWriter out = new FileWriter(phonebook)) {
			for (String line : lines) out.write(line + "\n");
		}
	}

	/** "import from phone" on the add-contacts screen. */
	static void importFromPhone() throws Exception {
		// Opens the add-contacts screen only when it is not already on top, so a second import in
		// one test does not stack another one.
		if (!(Phone.top() instanceof AddContactsScreen)) ContactsTest.open(1, null);
		Phone.command(12);
	}

	/** The import screen, once the import (on its own thread) has built and shown it. */
	static ContactImportScreen shown() throws Exception {
		ContactImportScreen screen = Phone.waitFor(ContactImportScreen.class);
		// The screen can be on top before the import thread has filled it; waiting for its locked
		// menu keeps the test from reading it half built.
		Phone.waitUntil("the import screen shown", () -> screen.getMenu() != null && screen.getMenu().locked);
		return screen;
	}

	/** The import screen's rows: name and number. */
	static List<String> rows(ContactImportScreen screen) throws Exception {
		List<String> rows = new ArrayList<String>();
		SelectableList entries = screen.getContentArea().store;
		for (int i = 0; i < entries.size(); i++) rows.add((String) Phone.field(entries.getItem(i), "label"));
		// Sorting makes the result independent of list order; identical labels collapse into one.
		return new ArrayList<String>(new TreeSet<String>(rows));
	}

	/** Selects the row, as the select key does. */
	static void choose(ContactImportScreen screen, String row) throws Exception {
		SelectableList entries = screen.getContentArea().store;
		for (int i = 0; i < entries.size(); i++) {
			if (row.equals(Phone.field(entries.getItem(i), "label"))) {
				// An effectively final copy of the index for the lambda.
				int focus = i;
				Phone.onDisplay(() -> screen.getContentArea().setFocus(focus));
				Phone.command(19);
				return;
			}
		}
		throw new AssertionError(row + " not listed");
	}

	static int count() {
		return App.messenger.contacts.getCount();
	}

	/** The saved contact of that name, waited for. */
	static ContactEntry saved(String name) throws Exception {
		// A one-element array, so the lambda can hand the contact back.
		ContactEntry[] found = {null};
		Phone.waitUntil(name + " saved", () -> {
			for (int i = 0; i < count(); i++) {
				ContactEntry contact = (ContactEntry) App.messenger.contacts.getRecordAt(i);
				// The scan does not stop at a match, so with duplicate names the last one wins.
				if (name.equals(contact.name)) found[0] = contact;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
