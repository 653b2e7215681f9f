package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 to 4 against the stand-in server: log in from the first screen, sign up with the
 * screen's field checks, and the remembered login at the next start (in order: one MIDlet).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

	/**
	 * Tests run in name order: a_logIn, a_signUp, b_signUp, b_theNextStart, c_aRefused, c_bAFull,
	 * d_, e_. Each one relies on the state the test before it leaves.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void a_logInFromTheFirstScreenRefusesAWrongPassword() throws Exception {
		// Closed straight away, so dave exists on the server but stays offline until this phone
		// logs in.
		Peer dave = new Peer("dave", "secret", true); // an account made on another phone
		dave.close();

		Phone.waitFor(HomeMenu.class);
		Phone.command(1);
		Phone.waitFor(LoginScreen.class);
		Phone.type("usernameField", "dave");
		Phone.type("passwordField", "wrong");
		Phone.command(11);
		String text = Phone.waitForMessage();
		assertTrue(text, text.startsWith("Your username or password is wrong"));
		Phone.fire();

		Phone.type("passwordField", "secret");
		Phone.command(11);
		Phone.waitFor(HomeScreen.class);
		Phone.waitUntil("dave's identity kept", () -> Session.getInstance().instId == dave.key.instId);
		assertTrue(Phone.server.isOnline("dave"));
		// "Remember me" was left unticked: the next start asks for the password
		assertEquals("dave secret false false", savedLogin());
	}

	@Test
	public void a_signUpUntickedThenLogInTickedDecidesTheNextStart() throws Exception {
		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(41), 1, App.canvas));
		SignupScreen signUp = Phone.waitFor(SignupScreen.class);
		Phone.type("usernameField", "erin");
		Phone.type("passwordField", "secret");
		Phone.type("confirmPasswordField", "secret");
		Phone.type("mobileField", "+447700900124");
		((CheckBoxItem) Phone.field(signUp, "rememberMeItem")).setChecked(false);
		Phone.command(11);
		Phone.waitFor(HomeScreen.class);
		Phone.waitUntil("erin online", () -> Phone.server.isOnline("erin"));
		assertEquals("erin secret false false", savedLogin());

		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(26), 1, App.canvas));
		LoginScreen logIn = Phone.waitFor(LoginScreen.class);
		((CheckBoxItem) Phone.field(logIn, "rememberCheckbox")).setChecked(true);
		logInAgain();
		Phone.waitFor(HomeScreen.class);
		Phone.waitUntil("the login saved to log in by itself", () -> "erin secret false true".equals(savedLogin()));
	}

	@Test
	public void b_signUpRefusesEmptyAndMismatchedFieldsThenReachesHome() throws Exception {
		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(41), 1, App.canvas));
		Phone.waitFor(SignupScreen.class);
		Phone.command(11);
		assertEquals(MessageFormat.usernameRequired, Phone.waitForMessage());
		Phone.fire();

		Phone.type("usernameField", "carol");
		Phone.type("passwordField", "secret");
		Phone.type("confirmPasswordField", "secrets");
		Phone.type("mobileField", "+447700900123");
		Phone.command(11);
		assertEquals(MessageFormat.passwordMismatch, Phone.waitForMessage());
		Phone.fire();

		Phone.type("confirmPasswordField", "secret");
		Phone.command(11);
		Phone.waitFor(HomeScreen.class);
		assertEquals("carol", Session.getInstance().username);
		Phone.waitUntil("carol online", () -> Phone.server.isOnline("carol"));

		// "Remember me" was ticked: the saved session logs in by itself at the next start
		Phone.waitUntil("the login saved with auto-login", () -> "carol secret true true".equals(savedLogin()));
	}

	@Test
	public void b_theNextStartLogsInByItselfAndStillRemembers() throws Exception {
		// Cleared so that the wait below sees a login made by the restart itself.
		App.loggedIn = false;
		Phone.startAgain();
		Phone.waitFor(HomeScreen.class);
		Phone.waitUntil("logged in by itself", () -> App.loggedIn);
		assertEquals("carol secret true true", savedLogin());
	}

	/**
	 * Username, password, auto-login and the login screen's "Remember me" (saveOnExit, kept once
	 * set), as the record store "session" keeps them: the next start logs in by itself when either
	 * is set (MessengerMidlet).
	 */
	private static String savedLogin() throws Exception {
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(new RecordStoreStorage("session").load()));
		saved.skipBytes(20); // identity and id counter
		// Username, password, then two booleans: auto-login and "Remember me". For example, "carol
		// secret true true" has both set.
		return saved.readUTF() + " " + saved.readUTF() + " " + saved.readBoolean() + " " + saved.readBoolean();
	}

	@Test
	public void c_aRefusedAutoLoginSignsOutToTheLoginScreen() throws Exception {
		// the start, with a remembered login whose password the server no longer takes
		Session.getInstance().password = "changed";
		Phone.startAgain();

		Phone.waitUntil("the sign-out notice", () -> String.valueOf(Phone.message()).startsWith("You need to go though our security check again"));
		// signed out while logged in: the login screen offers Cancel, not Exit
		assertEquals("Cancel", Phone.waitFor(LoginScreen.class).getLeftLabel());
	}

	@Test
	public void c_bAFullPasswordFieldTakesNoMoreKeys() throws Exception {
		LoginScreen logIn = Phone.waitFor(LoginScreen.class);
		Phone.fire(); // the sign-out notice
		Phone.waitUntil("the notice closed", () -> Phone.message() == null);
		Phone.onDisplay(() -> logIn.getContentArea().setFocus(1)); // the password, below the saved name
		// 19 characters. The '2' press adds "a" as the 20th, which fills the field, so neither '3'
		// press adds anything.
		Phone.type("passwordField", "1234567890123456789");
		Phone.key('2'); // its last place: "a"
		Phone.key('3'); // full
		Phone.key('3'); // full still: the "a" stays
		assertEquals("1234567890123456789a", ((TapTextBox) Phone.field(logIn, "passwordField")).getText());
	}

	@Test
	public void d_aNewerVersionIsOfferedAndARequiredOneEndsTheLink() throws Exception {
		// A latestVersion alone only offers the upgrade, and the login still reaches Home.
		Phone.server.latestVersion = "9.0";
		logInAgain();
		Phone.waitFor(HomeScreen.class);
		Phone.waitUntil("the upgrade offer", () -> String.valueOf(Phone.message()).contains("Do you want to upgrade?"));
		assertEquals(Phone.server.upgradeUrl, pendingUrl());
		Phone.fire(); // Yes: the phone is asked to open it (platformRequest)
		Phone.waitUntil("the offer closed", () -> Phone.message() == null);

		// A requiredVersion refuses the login instead: the upgrade notice shows and no session is
		// kept.
		Phone.server.requiredVersion = "9.0";
		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(26), 1, App.canvas));
		Phone.waitFor(LoginScreen.class);
		logInAgain();
		InfoScreen notice = Phone.waitFor(InfoScreen.class);
		assertTrue(notice.body, notice.body.startsWith("You need to upgrade to the new version of"));
		assertEquals("Upgrade now", notice.getRightLabel());
		assertFalse(App.messenger.connection.hasSession());
	}

	@Test
	public void e_aQueueClearedAtASignOutSendsWhatIsQueuedAfterIt() throws Exception {
		OutgoingQueue queue = new OutgoingQueue();
		queue.enqueue(Chunk.flag(new ObjectKey(1, 2, 3L), "tom", (byte) 0, "before"));
		// Sequence 1 is handed out but not yet confirmed when the queue is cleared. Packet 2 must
		// still carry the chunk queued after the clear.
		queue.buildPacket(null, 0, false, 1); // handed out; the next packet would confirm it
		queue.clear(); // as the forced sign-out does
		queue.enqueue(Chunk.flag(new ObjectKey(1, 2, 3L), "tom", (byte) 0, "after"));
		// ISO-8859-1 maps each byte to one char, so the search runs over the raw packet bytes.
		assertTrue(new String(queue.buildPacket(null, 0, false, 2), "ISO-8859-1").contains("after"));
	}

	/** On the login screen of the saved username. */
	private static void logInAgain() throws Exception {
		// Relies on the login screen already holding the saved username.
		Phone.type("passwordField", "secret");
		Phone.command(11);
	}

	private static String pendingUrl() throws Exception {
		// pendingUrl is a private static field, so it is read by reflection.
		java.lang.reflect.Field url = MessengerMidlet.class.getDeclaredField("pendingUrl");
		url.setAccessible(true);
		return (String) url.get(null);
	}
}
