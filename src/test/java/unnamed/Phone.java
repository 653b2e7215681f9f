package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;

import server.StandInServer;

/**
 * Test harness: the stand-in server and the MIDlet under MicroEmulator Headless, both in this JVM
 * (one per test class). The MIDlet's classes come from the system class loader, so a test reads
 * and drives the program's own objects; keys and commands run on the display's event thread.
 */
public class Phone {

	public static StandInServer server;

	/** Starts the stand-in server, then the MIDlet pointed at it. */
	public static void start() throws Exception {
		server = new StandInServer();
		// The first port is for the socket and the second for HTTP.
		server.start(freePort(), freePort());
		startMidlet(server.socketPort(), server.httpPort());
	}

	/** Starts the MIDlet with the given server ports (a port nothing listens on fails to open). */
	public static void startMidlet(int socketPort, int httpPort) throws Exception {
		// as the phone's start command sets them (pom.xml, exec@phone)
		System.setProperty("video.snapshot.encodings", "encoding=png");
		System.setProperty("camera.snapshot", "stubs/camera-snapshot.png");
		System.setProperty("sms.outbox", "target/sms-outbox.txt");
		File jad = File.createTempFile("messenger", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-Name: Messenger\nMIDlet-Vendor: Messenger\nMIDlet-Version: 1.0.0\n"
					+ "MIDlet-1: Messenger,,unnamed.MessengerMidlet\nBuild-Number: test\n"
					+ "Socket-Host: 127.0.0.1\nSocket-Ports: " + socketPort + "\n"
					+ "Http-Host: 127.0.0.1\nHttp-Ports: " + httpPort + "\n");
		}
		Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[] {
				"--usesystemclassloader", "unnamed.MessengerMidlet", "--propertiesjad", jad.getPath()}));
		// A daemon thread, so the emulator does not keep the JVM alive after the tests.
		emulator.setDaemon(true);
		emulator.start();
		// Returns once the canvas exists and a screen is on the stack.
		waitUntil("the first screen", () -> top() != null);
	}

	/**
	 * A port on this machine that nothing listens on, below 32768: the client keeps its ports as
	 * shorts.
	 */
	public static int freePort() throws IOException {
		// Starts at a random port from 20000 to 32000 and wraps back to 20000 past 32000, so every
		// port fits below 32767.
		for (int port = 20000 + (int) (Math.random() * 12000);; port++) {
			// Binding and closing shows the port is free only at that moment.
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (IOException taken) {
				if (port > 32000) port = 20000;
			}
		}
	}

	public static StackableScreen top() {
		// Before the MIDlet has made its canvas, there is no top screen.
		RegistryEntry top = App.canvas == null ? null : Navigator.getInstance().getTop();
		return top == null ? null : top.getScreen();
	}

	/** Waits up to 20 s for a screen of that class on top of the stack. */
	public static <T> T waitFor(Class<T> type) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			StackableScreen top = top();
			if (type.isInstance(top)) return type.cast(top);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " on top, but " + top());
	}

	/** Waits up to 20 s for a condition. */
	public static void waitUntil(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			if (condition.holds()) return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs on the display's event thread and waits for it. */
	public static void onDisplay(Runnable action) throws InterruptedException {
		Object done = new Object();
		boolean[] ran = {false};
		// Only a RuntimeException is carried back and rethrown on the test thread.
		RuntimeException[] failure = {null};
		App.display.callSerially(() -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				failure[0] = e;
			}
			synchronized (done) {
				ran[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			// Waits at most 10 s, then returns whether or not the action ran.
			long end = System.currentTimeMillis() + 10000;
			while (!ran[0] && System.currentTimeMillis() < end) done.wait(100);
		}
		if (failure[0] != null) throw failure[0];
	}

	/** Presses a key, as the phone's keypad does. */
	public static void key(int code) throws InterruptedException {
		onDisplay(() -> App.canvas.keyPressed(code));
	}

	/** Opens a screen with its data on top, as a row's command does. */
	public static void open(int screen, Object data) throws InterruptedException {
		onDisplay(() -> Navigator.getInstance().pushWithData(ScreenFactory.createScreen(screen), data, 1, App.canvas));
	}

	/**
	 * The next start with the saved login, as MessengerMidlet makes it: the first screen, then the
	 * login goes on by itself.
	 */
	public static void startAgain() throws InterruptedException {
		// Both flags are set before the first screen is pushed.
		App.savedLogin = App.autoLogin = true;
		onDisplay(() -> {
			InitialConnectionScreen first = new InitialConnectionScreen();
			Navigator.getInstance().pushScreen(first, 1, App.canvas);
			// Calling onResult straight away lets the first screen move on without a connection
			// result.
			first.onResult(null);
		});
	}

	/** Home, with nothing stacked over it (a screen is one object, kept while stacked). */
	public static void home() throws Exception {
		command(-9);
		waitFor(HomeScreen.class);
	}

	/** Waits for the message box on top (a notice that closes by itself) to go. */
	public static void noticeGone() throws Exception {
		// it closes on a repaint 2 s after it shows (the clock and animations repaint a phone)
		waitUntil("the notice to close", () -> {
			// Repaints on every poll, since the notice closes only on a repaint.
			App.canvas.repaint();
			return message() == null;
		});
	}

	/** The key of the account logged in on this phone. */
	public static ObjectKey me() {
		Session session = Session.getInstance();
		return new ObjectKey(session.appId, session.instId, session.objectId);
	}

	/** Presses the select key. */
	public static void fire() throws InterruptedException {
		key(-5);
	}

	/** Gives the command to the canvas, as a soft key or a menu entry does. */
	public static void command(int id) throws InterruptedException {
		onDisplay(() -> App.canvas.handleCommand(id));
	}

	/** A field of a screen (screens keep their items in private fields). */
	public static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields of the object's own class, not of its superclasses.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Types into a text box of the screen on top. */
	public static void type(String name, String text) throws Exception {
		// Looked up on whatever screen is on top when called; that field must be a TapTextBox.
		TapTextBox box = (TapTextBox) field(top(), name);
		onDisplay(() -> box.setText(text));
	}

	/** From the first screen: signs up on the sign-up screen and waits for Home. */
	public static void signUp(String name, String password) throws Exception {
		waitFor(HomeMenu.class);
		command(2);
		waitFor(SignupScreen.class);
		type("usernameField", name);
		type("passwordField", password);
		type("confirmPasswordField", password);
		type("mobileField", "+447700900123");
		command(11);
		waitFor(HomeScreen.class);
		// the first-run prompts open with a welcome question: "No" drops them all. Home may be on
		// the stack before its onBuild queued them; a second Home in the same process queues none.
		if (App.showWelcome) {
			// Waits at most 5 s for the welcome question and carries on without one.
			long end = System.currentTimeMillis() + 5000;
			while (message() == null && System.currentTimeMillis() < end) Thread.sleep(50);
			String text = message();
			if (text != null && text.startsWith("Welcome")) {
				// DOWN then FIRE answers with the second choice.
				key(App.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
				key(App.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
				waitUntil("the welcome prompt answered", () -> message() == null);
			}
		}
	}

	/** The text of the message box on top of the canvas, or null. */
	public static String message() throws Exception {
		Item2 top = App.canvas.peekItem();
		if (!(top instanceof ChoiceMenu)) return null;
		java.lang.reflect.Field lines = ChoiceMenu.class.getDeclaredField("lines");
		lines.setAccessible(true);
		// Lines are joined and whitespace collapsed, so line wrapping never affects a comparison.
		return String.join(" ", (String[]) lines.get(top)).replaceAll("\\s+", " ").trim();
	}

	/** Waits for a message box on top of the canvas and returns its text. */
	public static String waitForMessage() throws Exception {
		String[] text = {null};
		// Keeps the text that made the condition true, so a box that closes right after is still
		// reported.
		waitUntil("a message box", () -> (text[0] = message()) != null);
		return text[0];
	}
}
