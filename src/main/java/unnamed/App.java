package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The program's globals, filled by the MIDlet when it starts.
 */
public class App {

	/**
	 * Every field is null or false until the MIDlet sets it; none of them is synchronized.
	 */
	public static MessengerMidlet midlet;

	public static Display display;

	/** The one canvas every screen is drawn on. */
	public static MainScreen canvas;

	/** The service: stores, server connection and IM accounts. */
	public static MessengerService messenger;

	/** The repaint loop. */
	public static RepaintLoop renderer;

	/** A username is saved. */
	public static boolean savedLogin;

	/** Log in again by itself at the next start. */
	public static boolean autoLogin;

	/** The login screen's "Remember me?" was ticked. */
	public static boolean rememberLogin;

	/** The user is already logged in when the login screen opens. */
	public static boolean loggedIn;

	public static boolean ready;

	public static boolean pendingSignup;

	/** The buddy list hides buddies who are offline. */
	public static boolean hideOffline;

	public static boolean showWelcome;

	public static boolean helpEnabled;
}
