package unnamed;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 and 5: start with no server, its choices, start offline, and exit from the menu. */
public class StartTest {

	@Test
	public void savedLoginWithNoServerStartsOfflineAndExits() throws Exception {
		// what an earlier run left: a remembered login
		Session session = Session.getInstance();
		session.username = "alice";
		session.password = "secret";
		session.autoLogin = true;
		// Free ports where nothing listens, so every connection attempt fails as it would with no
		// server.
		session.socketPorts = session.customSocketPorts = new short[] {(short) Phone.freePort()};
		session.httpPorts = session.customHttpPorts = new short[] {(short) Phone.freePort()};

		Phone.startMidlet(Phone.freePort(), Phone.freePort());
		InfoScreen offer = Phone.waitFor(InfoScreen.class);
		assertTrue(offer.getRightLabel(), "Start offline".equals(offer.getRightLabel()));

		Phone.command(offer.getRightCommand());
		Phone.waitFor(HomeScreen.class);

		Phone.command(-2);
		assertTrue(Phone.waitForMessage().startsWith("Are you sure you want to exit?"));
		Phone.command(-3);
		Phone.waitUntil("the MIDlet to end", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != App.midlet);
		assertNotSame(App.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
