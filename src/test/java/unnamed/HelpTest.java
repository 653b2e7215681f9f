package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 25: Help from the menu shows the help link and About with the MIDlet's name, vendor, version
 * and build number, from its application properties (Phone's JAD: Messenger, 1.0.0, build "test").
 */
public class HelpTest {

	@Test
	public void helpShowsAboutFromTheApplicationPropertiesAndLeavesByItsLink() throws Exception {
		Phone.start();
		Phone.waitFor(HomeMenu.class); // the first screen is through: its connection's result replaces the stack
		Phone.command(-8); // the menu's Help
		HelpScreen help = Phone.waitFor(HelpScreen.class);

		String about = null;
		for (int i = 0; i < help.getContentArea().size(); i++) {
			Item2 item = help.getContentArea().itemAt(i).current;
			if (item instanceof TextPanel && String.valueOf(Phone.field(item, "text")).startsWith("Vendor:")) {
				// Keeps the last TextPanel whose text starts with "Vendor:"; stays null if there
				// is none.
				about = (String) Phone.field(item, "text");
			}
		}
		assertEquals("Vendor: Messenger\nName: Messenger\nVersion: 1.0.0\nBuild No: test", about);

		// the help link, focused: selecting it asks the phone to open the help site (platformRequest)
		java.lang.reflect.Field url = MessengerMidlet.class.getDeclaredField("pendingUrl");
		url.setAccessible(true);
		// Clears the static pendingUrl, so the check below sees only a URL set by this key press.
		url.set(null, null);
		assertEquals(1, help.getContentArea().getFocus());
		Phone.key(App.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
		// Any host is accepted; only the "/help" path is fixed.
		assertTrue(String.valueOf(url.get(null)), String.valueOf(url.get(null)).matches("http://[^/]+/help"));
	}
}
