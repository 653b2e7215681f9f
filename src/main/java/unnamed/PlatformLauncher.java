package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * A utility class used to launch external applications / open URLs in the operating environment.
 */
public class PlatformLauncher {

	/**
	 * Asks the platform to open the URL. If the request succeeds the
	 * MIDlet is destroyed. If the operation fails the function silently returns.
	 */
	public static void openUrl(MIDlet midlet, String url) {
		
		try {
			if(!url.startsWith("http://"))
				url = "http://" + url;
			
			if(midlet.platformRequest(url)) {
				// A true result means the platform needs the MIDlet to exit before it can handle
				// the request.
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			// ignored
		}
	}
	
	public static void dialNumber(MIDlet midlet, String number) {
		
		try {
			// platformRequest needs the tel: scheme to dial a number.
			if(!number.startsWith("tel:"))
				number = "tel:" + number;
			
			if(midlet.platformRequest(number)) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			// ignored
		}
	}
}
