package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 18 and 19: view someone's profile, edit my profile, my details. */
public class ProfileTest {

	static Peer erin;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("dave", "secret");
		// A revision above 0 shows that the profile has come from the server; the tests below read
		// and save it.
		Phone.waitUntil("the profile from the server", () -> Session.getInstance().profileRevision > 0);
		erin = new Peer("erin", "secret", true);
	}

	/** The profile another account gets for that key (query 23), or null when refused. */
	static Profile profileSeenBy(Peer asker, ObjectKey key) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		key.write(new DataOutputStream(bytes));
		// Ids 99/99 with a nanoTime object id give each query its own key to match the reply on.
		ObjectKey request = new ObjectKey(99, 99, System.nanoTime());
		asker.send(Chunk.payload(request, (byte) 23, 0, 1, bytes.size(), bytes.toByteArray()));
		Chunk reply = asker.await((byte) 12, c -> request.equals(c.getObjectKey(3)));
		// A non-zero byte 5 is a refusal.
		return reply.getByte(5) != 0 ? null : (Profile) reply.getStreamables(10)[0];
	}

	/** The text shown in the content area of a screen: the strings its items hold. */
	static String shown(Screen screen) throws Exception {
		StringBuffer text = new StringBuffer();
		java.util.Vector items = screen.getContentArea().getItems();
		for (int i = 0; i < items.size(); i++) {
			// Depth 5 bounds the reflective walk, so items that refer to each other still end.
			strings(items.elementAt(i), text, 5);
			text.append('\n');
		}
		return text.toString();
	}

	private static void strings(Object item, StringBuffer text, int depth) throws Exception {
		if (item == null || depth == 0) return;
		// A ListItem is written through its toString.
		if (item instanceof String || item instanceof ListItem) {
			text.append(item).append(' ');
		} else if (item instanceof java.util.Vector) {
			for (int i = 0; i < ((java.util.Vector) item).size(); i++) strings(((java.util.Vector) item).elementAt(i), text, depth - 1);
		} else {
			// Fields of every superclass below Object are read, since the text may sit in an
			// inherited field.
			for (Class type = item.getClass(); type != Object.class; type = type.getSuperclass()) {
				for (java.lang.reflect.Field field : type.getDeclaredFields()) {
					if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
					// Only String, Vector and unnamed.Token* fields are followed.
					if (field.getType() != String.class && field.getType() != java.util.Vector.class && !field.getType().getName().startsWith("unnamed.Token")) continue;
					field.setAccessible(true);
					strings(field.get(item), text, depth - 1);
				}
			}
		}
	}

	@Test
	public void editMyProfileSaveReopenAndOthersSeeIt() throws Exception {
		Phone.open(12, null);
		ProfileEditScreen edit = Phone.waitFor(ProfileEditScreen.class);
		Phone.type("statusField", "reading");
		Phone.type("locationField", "home");
		Phone.type("hometownField", "leeds");
		Phone.type("aboutMeField", "quiet type");
		Phone.type("musicField", "jazz");
		TapTextBox gender = (TapTextBox) Phone.field(edit, "genderField");
		TapTextBox seeking = (TapTextBox) Phone.field(edit, "seekingField");
		Phone.onDisplay(() -> {
			gender.setPopupResult(2);
			seeking.setPopupResult(1);
		});
		// Kept to show that the reopened screen builds new fields rather than reusing these.
		Object typed = Phone.field(edit, "hometownField");
		Phone.command(11);
		assertEquals("Profile saved!", Phone.waitForMessage());

		// reopened, it keeps its values
		Phone.onDisplay(() -> Navigator.getInstance().pop(1));
		Phone.open(12, null);
		ProfileEditScreen again = Phone.waitFor(ProfileEditScreen.class);
		assertTrue(Phone.field(again, "hometownField") != typed); // built anew from what was saved
		assertEquals("leeds", ((TapTextBox) Phone.field(again, "hometownField")).getText());
		assertEquals("jazz", ((TapTextBox) Phone.field(again, "musicField")).getText());
		assertEquals(2, ((TapTextBox) Phone.field(again, "genderField")).getPopupResult());
		assertEquals(1, ((TapTextBox) Phone.field(again, "seekingField")).getPopupResult());
		assertTrue(((CheckBoxItem) Phone.field(again, "searchCheckbox")).isChecked());

		// and the other account sees them
		Phone.waitUntil("the saved profile on the server", () -> "leeds".equals(profileSeenBy(erin, Phone.me()).status.getString((byte) 6)));
		Profile seen = profileSeenBy(erin, Phone.me());
		assertEquals("reading", seen.status.getString((byte) 4));
		assertEquals("quiet type", seen.status.getString((byte) 7));
		// Popup result 2 for gender and 1 for seeking come back as gender and traits.id.
		assertEquals(2, seen.gender);
		assertEquals(1, seen.traits.id);
		assertEquals("dave", seen.getDisplayName());

		// "Just me": the others see the name, status and location only
		TapTextBox visibility = (TapTextBox) Phone.field(again, "visibilityField");
		// Visibility 0 hides key 6 from others, while key 4 stays visible.
		Phone.onDisplay(() -> visibility.setPopupResult(0));
		Phone.command(11);
		Phone.waitUntil("the profile hidden from others", () -> !profileSeenBy(erin, Phone.me()).status.hasValue((byte) 6));
		assertEquals("reading", profileSeenBy(erin, Phone.me()).status.getString((byte) 4));
		// Visibility is set to 2 and saved again before the screen is popped.
		Phone.onDisplay(() -> visibility.setPopupResult(2));
		Phone.command(11);
		Phone.onDisplay(() -> Navigator.getInstance().pop(1));
	}

	@Test
	public void viewSomeonesProfileAddBlockAndUnblockThem() throws Exception {
		// Erin sets her own status (setting key 4) and waits for the type-19 answer before the
		// phone looks her up.
		erin.send(Chunk.build((byte) 16, erin.key, (byte) 1, new SettingRecord[] {new SettingRecord((byte) 4, "out running", 0)}));
		erin.await((byte) 19);
		Phone.open(44, erin.key);
		ProfileScreen profile = Phone.waitFor(ProfileScreen.class);
		// The profile fills in after the screen opens. The Add to contacts entry appears only once
		// it has.
		Phone.waitUntil("erin's profile", () -> shown(profile).contains("Add to contacts"));
		String text = shown(profile);
		assertTrue(text, text.contains("erin") && text.contains("out running"));

		Phone.command(15); // Add to contacts
		assertEquals("Contact added", Phone.waitForMessage());
		// Local contacts are looked up by the hash of the account key.
		assertTrue(App.messenger.hasLocalContact(erin.key.computeHash()));
		assertFalse(shown(profile).contains("Add to contacts"));

		Phone.onDisplay(() -> Navigator.getInstance().pop(1));
		Phone.open(44, erin.key);
		ProfileScreen again = Phone.waitFor(ProfileScreen.class);
		Phone.waitUntil("erin's profile", () -> shown(again).contains("Block"));
		// Block takes 11, then 13 to confirm. Unblock takes 12, then 14.
		Phone.command(11); // Block
		assertTrue(Phone.waitForMessage().startsWith("Block erin?"));
		Phone.command(13); // Yes
		assertTrue(App.messenger.isLocalContactHidden(erin.key.computeHash()));
		Phone.command(12); // Unblock
		assertEquals("Unblock erin?", Phone.waitForMessage());
		Phone.command(14);
		assertFalse(App.messenger.isLocalContactHidden(erin.key.computeHash()));
		Phone.onDisplay(() -> Navigator.getInstance().pop(1));
	}

	@Test
	public void aProfileThatCantBeHadIsSaidSo() throws Exception {
		Phone.open(44, new ObjectKey(0, 0, 0));
		ProfileScreen unset = Phone.waitFor(ProfileScreen.class);
		assertTrue(shown(unset), shown(unset).contains("Can't get the profile for unset"));
		Phone.onDisplay(() -> Navigator.getInstance().pop(1));

		// The server refuses key 1/999/0, and the phone reports that as a message.
		assertNull(profileSeenBy(erin, new ObjectKey(1, 999, 0)));
		Phone.open(44, new ObjectKey(1, 999, 0));
		assertEquals("We were unable to get that profile, try again later.", Phone.waitForMessage());
	}

	@Test
	public void myDetailsShowMyNameStatusAndLocation() throws Exception {
		Phone.onDisplay(() -> App.messenger.setNickname("cooking"));
		Phone.onDisplay(() -> App.messenger.setStatusText("kitchen"));
		Phone.open(31, null);
		MyDetailsScreen details = Phone.waitFor(MyDetailsScreen.class);
		String text = shown(details);
		assertTrue(text, text.contains("dave") && text.contains("cooking") && text.contains("kitchen") && text.contains("View Profile"));
		assertTrue(text, text.contains("+447700900123")); // my own SMS address
		Phone.command(3); // View Profile: my own
		ProfileScreen mine = Phone.waitFor(ProfileScreen.class);
		Phone.waitUntil("my profile", () -> shown(mine).contains("cooking"));
		// Two pops remove the profile screen and the details screen.
		Phone.onDisplay(() -> Navigator.getInstance().pop(2));
	}
}
