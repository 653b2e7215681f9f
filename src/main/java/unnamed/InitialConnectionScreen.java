/*
 * Shows a connecting screen: building it starts a connection, and a background thread shows a
 * rotating tip, each with Cancel, for at least 6 s until the attempt ends. onResult picks the next
 * screen from the saved-login and auto-login flags, and onError offers Retry or Exit. connecting
 * is cleared by any result, error or disposal, and that is what ends the tip thread.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class InitialConnectionScreen extends Screen implements ResultListener,
		ButtonLabels, Runnable {

	private boolean connecting;

	/**
	 * Shown in turn; after the seventh the first comes again.
	 */
	private final String[] tipMessages = {
			"Mobiqo is trying to connect your mobile to the Mobiqo servers through the internet/GPRS connection on your mobile. Phew, that was a mouthful!",
			"We are testing different connection methods to make sure you have the fastest and most efficient internet connection.",
			"We would like to take this moment to bring you a public announcement... just kidding! Still trying to connect...",
			"Thanks for being patient! It won't take anywhere near this long next time, we promise!",
			"Sorry! We are still trying out the different connections to make sure your connection is fast and you use as little data as possible.",
			"BTW, if you want to learn more about 'connecting' check out our help section or contact us and we will be happy to explain.",
			"We can't think of anything new to say, so the messages are just going to start repeating now... Please forgive us for being lazy. ;)" };

	public int getMode() {
		return 15;
	}

	public String getTitle() {
		return "connecting...";
	}

	/**
	 * With a saved login, custom servers are switched off and saved first, so HmpProtocol picks
	 * the default hosts. Otherwise the old link is dropped and this screen listens for the
	 * outcome. Any exception shows the general failure menu.
	 */
	protected void onBuild(int flags, Object context) {

		try {

			this.connecting = true;

			if (App.savedLogin) {
				
				Session.getInstance().customServers = false;
				Session.save();
				// A link is open (a new one if the first gave up), so the MIDlet goes on at once
				// when this screen is built.
				App.messenger.connection.connect();
				
			} else {
				App.messenger.connection.disconnect();
				App.messenger.connect(this);
			}

		} catch (Exception e) {
			this.onError((byte) 0, "Connection Failed.");
		}

	}

	public void onTopOfStack() {

		super.onTopOfStack();

		((Canvas) App.canvas).repaint();
		// A saved login goes on at once when this screen is built (MessengerMidlet): no tips.
		if (!App.savedLogin) new Thread(this).start();
	}

	/**
	 * Severity -1, sent by Cancel, explains why internet access is needed and offers Retry (12)
	 * and Exit (11). Any other severity sets the help page as pending and offers to open it (-10)
	 * or Exit.
	 */
	public void onError(byte severity, String primary) {

		Log.log("InitialConnectionScreen error: " + severity + ", " + primary);

		this.connecting = false;

		ChoiceMenu item;

		if (severity == -1) {
			item = new ChoiceMenu(
					"You must allow Mobiqo to connect to the internet so you can send messages, see who's connected, use IM, post to your blog, etc. etc. Select 'Retry' to attempt the connection again.",
					2);
			item.addItem("Retry", 12);
			item.addItem("Exit", 11);
		} else {
			item = new ChoiceMenu(
					"Sorry, Mobiqo couldn't connect you. Please try again later or go to mobiqo.example on your phone or PC for more help.",
					2);
			MessengerMidlet.setPendingUrl("http://m.mobiqo.example/help", 1);
			item.addItem("Open mobiqo.example", -10);
			item.addItem("Exit", 11);
		}

		((StackCanvas) App.canvas).pushItem(item);
	}

	/**
	 * The stack is flushed first, so this screen is not returned to. Saved login with auto-login
	 * reconnects with the midlet's listeners and shows screen 18, with errors ignored. A saved
	 * login alone shows 26, and no saved login shows 40.
	 */
	public void onResult(Object result) {

		this.connecting = false;

		Navigator.getInstance().flushStack();

		int screenId;

		if (App.savedLogin) {
			if (App.autoLogin) {

				try {
					App.messenger.flushOutgoing();
					App.messenger.connect(((MessengerMidlet) App.midlet).startListener);
					App.messenger.connection.channel.listener = ((MessengerMidlet) App.midlet).autoLoginListener;
				} catch (Exception e) {
				}

				screenId = 18;

			} else {
				screenId = 26;
			}
		} else {
			screenId = 40;
		}

		Navigator.getInstance().pushScreen(ScreenFactory.createScreen(screenId), 1,
				App.canvas);
	}

	/**
	 * 12 removes the error menu, pops two entries and pushes this screen again. 13 is Cancel on a
	 * tip: it drops the link and shows the Retry menu.
	 */
	public void onCommand(int command) {
		switch (command) {
		case 11:
			App.midlet.notifyDestroyed();
			break;
		case 12:
			((StackCanvas) App.canvas).popItem();
			Navigator.getInstance().pop(2);

			Navigator.getInstance().pushScreen(this, 1,
					App.canvas);

			break;
		case 13:
			App.messenger.connection.disconnect();
			this.onError((byte) -1, null);
			break;
		}

	}

	/**
	 * Waits for Session.ready before rotating, and that wait counts toward the first tip's 6 s.
	 * Each pass swaps the tip for the next one, while connecting holds, 6 s after the last push:
	 * index 6 wraps to 0.
	 */
	public void run() {

		int tipIndex = 0;
		long lastInterval = 0L;

		ChoiceMenu item = new ChoiceMenu(this.tipMessages[tipIndex],
				2);
		((StackCanvas) App.canvas).pushItem(item);
		item.addItem("Cancel", 13);
		lastInterval = System.currentTimeMillis();

		while (!Session.getInstance().ready) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}

		// Once at least, so that a tip shown after the answer (a first attempt that failed early)
		// is taken away again.
		do {

			tipIndex++;
			tipIndex %= this.tipMessages.length;

			while (this.connecting
					&& System.currentTimeMillis() - lastInterval < 6000L) {

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

			((StackCanvas) App.canvas).removeItem(item);

			if (this.connecting) {

				item = new ChoiceMenu(this.tipMessages[tipIndex],
						2);
				item.addItem("Cancel", 13);
				((StackCanvas) App.canvas).pushItem(item);
				lastInterval = System.currentTimeMillis();

			}

		} while (this.connecting);

	}

	/**
	 * Neither soft key has a command or label; the menus carry them.
	 */
	public int getLeftCommand() {
		return 0;
	}

	public String getLeftLabel() {
		return null;
	}

	public int getRightCommand() {
		return 0;
	}

	public String getRightLabel() {
		return null;
	}

	/**
	 * The tip thread sees this within about 100 ms, removes its menu and ends.
	 */
	protected void onDispose(int flags) {
		this.connecting = false;
	}

}
