package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 4: sign up and log in against the stand-in server. */
public class ConnectionTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void signUpThenLogInAndWrongPasswordRefused() throws Exception {
		Phone.signUp("carol", "secret");
		assertEquals("carol", Session.getInstance().username);
		new Peer("carol", "secret", false).close(); // the server has the account

		Phone.onDisplay(() -> Navigator2.getInstance().pushScreen(ScreenFactory.createScreen(26), 1, App.canvas));
		Phone.waitFor(LoginScreen.class);
		Phone.type("passwordField", "wrong");
		Phone.command(11);
		String text = Phone.waitForMessage();
		assertTrue(text, text.startsWith("Your username or password is wrong"));
	}
}
