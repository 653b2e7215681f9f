package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas, the service and the repaint loop, then opens the first screen.
 * Also shows the app's message boxes and keeps the web address or number the user may leave to.
 */
public class MessengerMidlet extends MIDlet {

	/** Reconnects after the first screen found a saved login with auto-login. */
	public ResultListener startListener;

	/** Signs the user out when an automatic login is refused. */
	public ResultListener autoLoginListener;

	private static String pendingUrl;
	private static int pendingUrlType;

	/** The upgrade prompt has been shown. */
	private boolean handled;
	/** A StartupDelayTask is running. */
	private boolean connected;
	/** The time of the last contact update the StartupDelayTask waits on. */
	private long timestamp;

	private boolean started;

	protected void startApp() {
		// startApp is called again after a pause. Only the first call builds the app; later calls
		// show the canvas again and resume repainting.
		if (started) {
			App.display.setCurrent(App.canvas);
			App.renderer.resume();
			return;
		}
		started = true;
		App.midlet = this;
		App.display = Display.getDisplay(this);
		App.canvas = new MainScreen(this);
		App.canvas.setFullScreenMode(true);
		// The platform check is given the canvas, so it runs only after the canvas exists and is
		// in full-screen mode.
		DeviceProfile.detectPlatform(this, App.canvas);

		Session session = Session.getInstance();
		App.savedLogin = session.username != null && session.username.length() > 0;
		// "Remember me" on the login screen (saveOnExit) logs in by itself at the next start too.
		App.autoLogin = session.autoLogin || session.saveOnExit;

		// The service gets the stored credentials, and the username may be null when nothing was
		// saved.
		App.messenger = new MessengerService(session.username, session.password);
		SearchRegistry.setListener(App.messenger);
		// The three handlers differ only by mode: 1 becomes the service's UI listener, and 0 and 2
		// are kept for the start and auto-login paths.
		App.messenger.setUiListener(new ConnectResultHandler(this, 1));
		startListener = new ConnectResultHandler(this, 0);
		autoLoginListener = new ConnectResultHandler(this, 2);

		App.renderer = new RepaintLoop(App.canvas, App.display);
		App.renderer.resume();
		App.display.setCurrent(App.canvas);
		App.canvas.setColor(5);
		// The link is opening while the first screen shows; a saved login goes on without waiting.
		App.messenger.disconnect();
		// A refused automatic log-in signs out (ConnectResultHandler) only after this.
		synchronized (Navigator.getInstance()) {
			InitialConnectionScreen first = new InitialConnectionScreen();
			Navigator.getInstance().pushScreen(first, 1, App.canvas);
			// A saved login goes on at once, once the first screen is built: its answer replaces it,
			// whether or not the early link has given up meanwhile.
			if (App.savedLogin) first.onResult(null);
		}
	}

	/**
	 * The phone has logged in (by itself at the start, on the login screen or by signing up): the
	 * login screen now offers Cancel, and the IM accounts set to sign in "When I start" do.
	 */
	static void loggedIn() {
		App.loggedIn = true;
		App.messenger.contactList.connectByIndex(0);
	}

	protected void pauseApp() {
		App.renderer.pause();
	}

	protected void destroyApp(boolean unconditional) {
		// Saving and disconnecting run only if startApp got as far as creating the service.
		if (App.messenger != null) {
			Session.save();
			App.messenger.connection.disconnect();
			App.renderer.stop();
		}
	}

	/** A message about something that failed, closed by the user. */
	public static void showInfo(String message) {
		ChoiceMenu menu = new ChoiceMenu(message, 2);
		menu.addItem("", 0);
		App.canvas.pushItem(menu);
	}

	/** A notice that closes by itself. */
	public static void showError(String message) {
		App.canvas.pushItem(new ChoiceMenu(message, 3));
	}

	/** A Yes / No question; Yes sends the command. */
	public static void showConfirm(String message, int command) {
		ChoiceMenu menu = new ChoiceMenu(message, 1);
		menu.addItem("Yes", command);
		menu.addItem("No", 0);
		App.canvas.pushItem(menu);
	}

	/** Brings back the phone's own screen for text entry. */
	public static void showKeypad() {
		App.canvas.setFullScreenMode(false);
		App.canvas.setFullScreenMode(true);
	}

	/** Type 1 is a web address, type 2 a phone number. */
	public static void setPendingUrl(String url, int type) {
		pendingUrl = url;
		pendingUrlType = type;
	}

	/**
	 * This does nothing when no address is set. Any type other than 2 is opened as a web address,
	 * and the pending value is kept after opening.
	 */
	public static void openPendingUrl() {
		if (pendingUrl == null) return;
		if (pendingUrlType == 2) {
			PlatformLauncher.dialNumber(App.midlet, pendingUrl);
		} else {
			PlatformLauncher.openUrl(App.midlet, pendingUrl);
		}
	}

	static boolean isHandled(MessengerMidlet midlet) {
		return midlet.handled;
	}

	static void setHandled(MessengerMidlet midlet, boolean handled) {
		midlet.handled = handled;
	}

	static boolean isConnected(MessengerMidlet midlet) {
		return midlet.connected;
	}

	static void setConnected(MessengerMidlet midlet, boolean connected) {
		midlet.connected = connected;
	}

	static long getTimestamp(MessengerMidlet midlet) {
		return midlet.timestamp;
	}

	static void setTimestamp(MessengerMidlet midlet, long timestamp) {
		midlet.timestamp = timestamp;
	}
}
