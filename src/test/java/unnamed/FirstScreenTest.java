package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: a new user with no server: the first screen fails to connect and offers its choices. */
public class FirstScreenTest {

	@Test
	public void firstScreenFailsToConnectAndOffersItsChoices() throws Exception {
		Phone.startMidlet(Phone.freePort(), Phone.freePort());
		String[] text = {null};
		// The one-element array carries the last message out of the lambda; waiting past the
		// "trying" text leaves only the final result.
		Phone.waitUntil("the connection given up", () -> (text[0] = Phone.message()) != null && !text[0].startsWith("Mobiqo is trying"));
		assertTrue(text[0], text[0].startsWith("Sorry, Mobiqo couldn't connect you."));
		assertTrue(Phone.top() instanceof InitialConnectionScreen);
	}
}
