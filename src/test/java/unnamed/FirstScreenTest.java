package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: a new user with no server: the first screen fails to connect and offers its choices. */
public class FirstScreenTest {

	@Test
	public void firstScreenFailsToConnectAndOffersItsChoices() throws Exception {
		Phone.startMidlet(Phone.freePort(), Phone.freePort());
		String text = Phone.waitForMessage();
		while (text.startsWith("Mobiqo is trying")) {
			Thread.sleep(200);
			text = Phone.waitForMessage();
		}
		assertTrue(text, text.startsWith("Sorry, Mobiqo couldn't connect you."));
		assertTrue(Phone.top() instanceof InitialConnectionScreen);
	}
}
