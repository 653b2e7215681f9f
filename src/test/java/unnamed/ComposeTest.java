package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 13: compose and send. The recipient comes from the picker (and, for a contact with several
 * addresses, the address chooser); the message goes to the other account through the server, a
 * text to a phone number through the phone's SMS, and an email is recorded by the server as a
 * delivery it can't make.
 */
public class ComposeTest {

	static Peer bob;
	static ContactEntry bobContact;
	static ContactEntry samContact;

	/**
	 * One phone and one alice session serve every test in the class, and bob is an account on
	 * another phone. The contacts are made on the display thread.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("alice", "secret");
		bob = new Peer("bob", "secret", true);
		Phone.onDisplay(() -> {
			try {
				bobContact = App.messenger.createContact(bob.key, (byte) 2, "bob", "bob");
				// a phone-book contact: a mobile number and an email address
				samContact = App.messenger.createContact(new ObjectKey(0, 0, 0), (byte) 0, null, "sam");
				samContact.attributes.setProperty((byte) 2, "+447700900333");
				samContact.attributes.setProperty((byte) 3, "sam@example.com");
				App.messenger.saveContact(samContact);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** A new message, from Home, as the inbox's "New message" opens it (null) or a contact's card. */
	static MessageCompose compose(ContactEntry to, int mode) throws Exception {
		Phone.command(-9); // a screen is one object: nothing may stay stacked under a new composer
		Phone.waitFor(HomeScreen.class);
		Phone.onDisplay(() -> ((Screen) Phone.top()).createDialog(to, mode));
		return Phone.waitFor(MessageCompose.class);
	}

	static MessageCompose compose() throws Exception {
		return compose(null, 0);
	}

	/** Opens the picker from the recipient field and focuses that contact. */
	static RecipientPickerScreen pick(ContactEntry contact) throws Exception {
		Phone.command(18);
		RecipientPickerScreen picker = Phone.waitFor(RecipientPickerScreen.class);
		RecipientCheckList list = (RecipientCheckList) Phone.field(picker, "contactPicker");
		// The list ends at the first null value. Reaching it without a match fails the test.
		for (int i = 0; list.getValue(i) != null; i++) {
			if (((ContactEntry) list.getValue(i)).key.equals(contact.key)) {
				// A copy, because the lambda may only capture an effectively final variable.
				int at = i;
				Phone.onDisplay(() -> picker.getContentArea().setFocus(at));
				return picker;
			}
		}
		throw new AssertionError("the picker has no " + contact.getDisplayName());
	}

	/** Picks sam in the composer on top, by both the mobile number and the email address. */
	static void textAndEmailSam() throws Exception {
		pick(samContact);
		// RIGHT on the focused contact opens its address chooser instead of ticking the contact.
		Phone.key(App.canvas.getKeyCode(Canvas.RIGHT)); // the contact's addresses
		AddressPickerScreen chooser = Phone.waitFor(AddressPickerScreen.class);
		Phone.onDisplay(() -> {
			try {
				((CheckBoxItem) Phone.field(chooser, "replyItem")).setChecked(true); // the mobile number
				((CheckBoxItem) Phone.field(chooser, "methodItem")).setChecked(true); // the email address
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Closes the chooser back to the picker. Command 0 then closes the picker into the
		// composer.
		Phone.command(12);
		Phone.waitFor(RecipientPickerScreen.class);
		Phone.command(0);
		Phone.waitFor(MessageCompose.class);
	}

	/** The deliveries the server could not make, as it records them ("email to NAME <ADDRESS>: SUBJECT"). */
	/** sam gets the message as a text (in the outbox) and as an email (kept undelivered by the server). */
	static void textedAndEmailedToSam(File outbox, String subject, String body) throws Exception {
		// The outbox gets one line per text. For the subject "Party" and the body "Saturday at
		// eight" the line is "+447700900333\tParty: Saturday at eight\n".
		Phone.waitUntil("the text in the outbox", () -> outbox.isFile()
				&& new String(Files.readAllBytes(outbox.toPath()), "UTF-8").contains("+447700900333\t" + subject + ": " + body + "\n"));
		Phone.waitUntil("the email recorded", () -> undelivered().contains("email to sam <sam@example.com>: " + subject));
	}

	static java.util.List<?> undelivered() throws Exception {
		// Reached by field names: accounts, then messages, then undelivered.
		return (java.util.List<?>) Phone.field(Phone.field(Phone.field(Phone.server, "accounts"), "messages"), "undelivered");
	}

	@Test
	public void messageWithSubjectAndBodyReachesTheOtherAccount() throws Exception {
		MessageCompose compose = compose();
		pick(bobContact);
		Phone.command(2); // check the focused contact
		Phone.command(0); // done
		Phone.waitFor(MessageCompose.class);
		assertEquals(1, compose.recipients.size());
		Phone.type("subjectField", "Lunch");
		Phone.type("bodyField", "Meet me at noon");
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());
		Phone.noticeGone();

		// bob may receive other records first. Only a conversation whose first message comes from
		// alice ends the wait.
		ConversationRecord got = (ConversationRecord) bob.await((byte) 8, c -> c.getObject(3) instanceof ConversationRecord
				&& ((ConversationRecord) c.getObject(3)).messages[0].header.senderName.equals("alice")).getObject(3);
		Message message = got.messages[0];
		assertEquals("Lunch", message.title);
		assertEquals("Meet me at noon", message.body);
		assertEquals(1, got.unreadMessages);

		// alice's copy is filed under the conversation the server made, in her sent folder
		Phone.waitUntil("the copy filed", () -> App.messenger.conversations.findEntry(got.key) != null);
		StoredMessage mine = (StoredMessage) App.messenger.messages.findEntry(message.key);
		// archived marks alice's own copy, the one filed as sent.
		assertTrue(mine.archived);
		assertEquals(got.key, mine.conversation);
		// the contact keeps when it was last sent to, as the record store holds it at the next start
		assertTrue(ContactsTest.reopened(bobContact.key).lastSent > 0);
	}

	@Test
	public void addressesChosenForAContactGoBySmsAndEmail() throws Exception {
		// The sms.outbox system property must be set, because new File(null) throws
		// NullPointerException.
		File outbox = new File(System.getProperty("sms.outbox"));
		MessageCompose compose = compose();
		textAndEmailSam();
		CheckBoxItem bcc = (CheckBoxItem) Phone.field(compose, "bccField");
		// Picking both addresses of one contact forces Bcc: it is ticked and can no longer be
		// changed.
		assertTrue("Bcc forced on", bcc.isChecked() && !bcc.isInteractive());

		Phone.type("subjectField", "Party");
		Phone.type("bodyField", "Saturday at eight");
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());
		Phone.noticeGone();
		textedAndEmailedToSam(outbox, "Party", "Saturday at eight");
	}

	@Test
	public void aContactWithOnlyAnEmailAddressGetsAnEmail() throws Exception {
		File outbox = new File(System.getProperty("sms.outbox"));
		// The outbox size before sending. File.length() is 0 while the file does not exist, and an
		// unchanged size at the end means nothing was texted.
		long texts = outbox.length();
		Screen edit = ContactsTest.open(11, null); // the phone field is left empty
		Phone.type("nameField", "carol");
		Phone.type("emailField", "carol@example.com");
		Phone.command(11);
		assertTrue(Phone.waitForMessage().startsWith("carol has been added"));
		ContactEntry carol = (ContactEntry) Phone.field(edit, "contact");
		// The second answer to the invitation question.
		ContactsTest.answer(1); // no invitation
		Phone.waitUntil("the edit screen closed", () -> !(Phone.top() instanceof ContactEditScreen));
		// The composer is opened only once the server has given carol a valid target.
		Phone.waitUntil("the server's target for carol", () -> ContactsTest.stored(carol.key).targetOid.isValid());

		compose(carol, 0); // "New message" from the contact lists
		Phone.type("subjectField", "Hi");
		Phone.type("bodyField", "Hello carol");
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());
		Phone.noticeGone();
		Phone.waitUntil("the email recorded", () -> undelivered().contains("email to carol <carol@example.com>: Hi"));
		assertEquals("nothing texted", texts, outbox.length());
	}

	@Test
	public void noRecipientAnEmptyMessageAndAPhotoToAnSmsContactAreRefused() throws Exception {
		MessageCompose compose = compose();
		Phone.type("subjectField", "Hello");
		Phone.command(24);
		assertEquals("You can't send a message to no-one.", Phone.waitForMessage());
		Phone.fire();
		Phone.noticeGone();

		// With the subject cleared and no body, the next send is refused as empty rather than for
		// having no recipient.
		Phone.type("subjectField", "");
		pick(bobContact);
		Phone.command(2);
		Phone.command(0);
		Phone.waitFor(MessageCompose.class);
		Phone.command(24);
		assertEquals("This message is empty, you can't send an empty message.", Phone.waitForMessage());
		Phone.fire();
		Phone.noticeGone();

		// a photo (taken as PhotoTest does) to a contact's phone number, as the card's "New SMS" opens it
		MessageCompose sms = compose(samContact, 8);
		((Object[]) Phone.field(sms, "photoData"))[0] = Files.readAllBytes(new File("stubs/camera-snapshot.png").toPath());
		Phone.command(24);
		assertTrue(Phone.waitForMessage().startsWith("You can't send photos to SMS contacts."));
		Phone.fire();
		Phone.noticeGone();
		assertTrue("the composer stays", Phone.top() == sms);
	}

	@Test
	public void bccTickedForSeveralRecipientsStaysTickedAfterThePicker() throws Exception {
		// A one-element array, so the lambda can fill in a value that the test reads afterwards.
		ContactEntry[] dave = {null};
		Peer daveAccount = new Peer("dave", "secret", true);
		Phone.onDisplay(() -> {
			try {
				dave[0] = App.messenger.createContact(daveAccount.key, (byte) 2, "dave", "dave");
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		MessageCompose compose = compose();
		for (ContactEntry to : new ContactEntry[] {bobContact, dave[0]}) {
			pick(to);
			Phone.command(2);
			Phone.command(0);
			Phone.waitFor(MessageCompose.class);
		}
		CheckBoxItem bcc = (CheckBoxItem) Phone.field(compose, "bccField");
		// With two recipients, Bcc is offered but left for the user to tick.
		assertTrue("Bcc offered, not ticked", bcc.isInteractive() && !bcc.isChecked());
		Phone.onDisplay(() -> bcc.setChecked(true)); // tick Bcc

		Phone.command(18); // the picker, and back
		Phone.waitFor(RecipientPickerScreen.class);
		Phone.command(0);
		Phone.waitFor(MessageCompose.class);
		assertTrue("Bcc still ticked", bcc.isChecked());
		Phone.type("subjectField", "Surprise");
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());
		Phone.noticeGone();
		for (Peer to : new Peer[] {bob, daveAccount}) {
			ConversationRecord got = (ConversationRecord) to.await((byte) 8, c -> c.getObject(3) instanceof ConversationRecord
					&& ((ConversationRecord) c.getObject(3)).messages[0].title.equals("Surprise")).getObject(3);
			// replyType 0 on each received copy shows that it went as Bcc.
			assertEquals("sent as Bcc", 0, got.messages[0].header.replyType);
		}
		daveAccount.close();
	}

	@Test
	public void aDraftToBeTextedAndEmailedReopensSoAndGoesBothWays() throws Exception {
		File outbox = new File(System.getProperty("sms.outbox"));
		compose();
		textAndEmailSam();
		Phone.type("subjectField", "Late");
		Phone.type("bodyField", "Running ten minutes late");
		Phone.command(16);
		assertEquals("Save this message to drafts?", Phone.waitForMessage());
		Phone.fire();
		Phone.noticeGone();

		Phone.open(29, new Integer(1));
		MessageListScreen drafts = Phone.waitFor(MessageListScreen.class);
		MessageFolderList list = (MessageFolderList) Phone.field(drafts, "messageStore");
		for (int i = 0; i < list.size(); i++) {
			// Drafts are matched on their subject field. If several match, the last one stays
			// focused.
			if (!"Running ten minutes late".equals(((StoredMessage) list.getValue(i)).subject)) continue;
			int at = i;
			Phone.onDisplay(() -> drafts.getContentArea().setFocus(at));
		}
		Phone.command(20); // edit
		MessageCompose reopened = Phone.waitFor(MessageCompose.class);
		// 8 | 4 = 12. 8 is the SMS flag and 4 the email flag, as the contact card's phone and
		// email rows set them.
		assertEquals("by SMS and email", 8 | 4, ((AddressFlags) reopened.recipients.get(samContact.key)).flags);
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());
		Phone.noticeGone();
		textedAndEmailedToSam(outbox, "Late", "Running ten minutes late");
	}

	@Test
	public void draftIsSavedOnCancelAndReopens() throws Exception {
		compose();
		pick(bobContact);
		Phone.command(2);
		Phone.command(0);
		Phone.waitFor(MessageCompose.class);
		Phone.type("subjectField", "Plans");
		Phone.type("bodyField", "To be decided");
		Phone.command(16); // cancel
		assertEquals("Save this message to drafts?", Phone.waitForMessage());
		Phone.fire(); // Yes
		assertEquals("This message will be saved in your drafts folder", Phone.waitForMessage());
		Phone.noticeGone();
		assertEquals(1, App.messenger.messageDrafts.getCount());
		// The draft must also be in the "messagesDrafts" record store, so it is still there at the
		// next start.
		assertEquals(1, SortedRecordStore.create("messagesDrafts", new StoredMessage(0, 0, 0), true).getCount());

		// Opens the drafts folder, screen 29 with the data 1, which Phone.open also does in the
		// test above.
		Phone.onDisplay(() -> Navigator.getInstance().pushWithData(ScreenFactory.createScreen(29), new Integer(1), 1, App.canvas));
		MessageListScreen drafts = Phone.waitFor(MessageListScreen.class);
		Phone.onDisplay(() -> drafts.getContentArea().setFocus(0));
		Phone.command(20); // edit
		MessageCompose reopened = Phone.waitFor(MessageCompose.class);
		assertEquals("Plans", ((TapTextBox) Phone.field(reopened, "subjectField")).getText());
		assertEquals("To be decided", ((TapTextBox) Phone.field(reopened, "bodyField")).getText());
		assertNotNull(reopened.recipients.get(bobContact.key));
	}
}
