/*
 * Reacts to connection and service callbacks in a way set by the mode given at construction. In
 * mode 0 an error shows a screen offering offline start or help, plus exit. In mode 2 an error
 * disconnects and sends the user back to sign-in, and a result completes the log-in. In mode 1
 * results are status codes that drive sounds, top-bar icons, prompts and screen refreshes. Any
 * other mode ignores both callbacks. The error paths empty and refill the navigator stack while
 * synchronized on the Navigator instance.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public class ConnectResultHandler implements ResultListener
{
	private final MessengerMidlet connectResult;
	long lastTimeMillis;
	/**
	 * Holds the time in milliseconds until which the code-0 alert stays silent, so it is a
	 * timestamp rather than a flag.
	 */
	long signOutFlag;
	/**
	 * Chooses the branch taken in onError and onResult; only 0, 1 and 2 do anything.
	 */
	private int mode;

	public ConnectResultHandler(MessengerMidlet result, int mode) {
		this.connectResult = result;
		lastTimeMillis = 0;
		signOutFlag = 0;
		this.mode = mode;
	}

	public void onError(byte errorCode, String message) {
		switch (mode){
		case 0:
			InfoScreen infoScreen;
			// The left label and the action number passed to InfoScreen change together: help (2)
			// when help is enabled, otherwise offline start (1).
			if (App.helpEnabled) {
				infoScreen = new InfoScreen("Trutap can't connect you right now. Try again later or continue offline.", "Help", "Exit", 2, 0);
			} else {
				infoScreen = new InfoScreen("Trutap can't connect you right now. Try again later or continue offline.", "Start offline", "Exit", 1, 0);
			}
			// Once the start has built its first screens (the MIDlet holds the navigator meanwhile).
			synchronized (Navigator.getInstance()) {
			// The stack is emptied before the push, so the info screen becomes its only entry.
			Navigator.getInstance().flushStack();
			Navigator.getInstance().pushScreen(infoScreen, 0, App.canvas);
			}
			break;
		case 2:
			// Once the start has built its first screens (the MIDlet holds the navigator meanwhile).
			synchronized (Navigator.getInstance()) {
			// The connection is dropped and its channel cleared before the sign-in screen is
			// pushed; a failure to clear is only printed and does not stop the switch.
			App.messenger.connection.disconnect();
            try{
    			App.messenger.connection.channel.clear();
            }catch (Exception e) {
				e.printStackTrace();
			}
			Navigator.getInstance().flushStack();
			Navigator.getInstance().pushScreen(ScreenFactory.createScreen(26), 1, App.canvas);
			// Error code 1 gets the password-changed message; every other code gets the
			// security-check message.
			if (errorCode == (byte)0x01) {
				MessengerMidlet.showInfo("We have signed you out because your password has changed. Please sign in again.");
			} else {
				MessengerMidlet.showInfo("You need to go though our security check again. It's nothing personal. ;)");
			}
			// endWait is called on the bottom bar only after the new screen and message are in
			// place.
			Screen.bottomBar.endWait();
			}

			break;
		default:
			break;
		}

	}

	public void onResult(Object result) {

		// Mode 2 is told that the automatic log-in at the start went through. Mode 1 gets the
		// service's results: an Integer is a status code, an Object[] carries a Byte code in its
		// first element.
		switch (mode){
		case 2:
			MessengerMidlet.loggedIn();
			break;
		case 1:
			if (result instanceof Integer) {
				Navigator nav = Navigator.getInstance();

				Integer code = (Integer) result;
				switch (code.intValue()) {
				// These codes are accepted and do nothing.
				case 2:
				case 7:
				case 8:
				case 11:
					break;

				case 0: {
					// An alert plays only when the previous code-0 result is more than 10 seconds
					// old, because each result pushes the quiet window to now+10000. For example,
					// results at t=0 and t=4000 give one alert. A result at t=15000 alerts again,
					// since the window had moved to 14000.
					long currentTimeMillis = System.currentTimeMillis();
					if (signOutFlag < currentTimeMillis) {
						ToneSoundManager.playSound(false);
						ToneSoundManager.alertVibrate();
					}
					signOutFlag = currentTimeMillis + 10000;
					// The top-bar unread icon follows the messenger's unread count, and then
					// onHide is called on the top screen.
					Screen.topBar.setShowIcon101(0 != App.messenger.getUnreadCount());
					nav.getTop().getScreen().onHide();
					break;
				}

				case 1:
					// The icon stays off while a buddies or chat screen is on top, but the sound
					// and vibration play in every case.
					if (!(nav.getTop().getScreen() instanceof BuddiesScreen)&&
						!(nav.getTop().getScreen() instanceof ChatScreen)) {
						Screen.topBar.setShowIcon100(true);

					}

					ToneSoundManager.playSound(true);
					ToneSoundManager.alertVibrate();

					nav.getTop().getScreen().onHide();
					break;

				case 4:
					// The stack is replaced by an exit-only screen, which leaves no way back into
					// the app.
					nav.flushStack();
					nav.pushScreen(new InfoScreen(
							"Trutap uses the Internet connection on your phone. To access Trutap you must say 'yes' to the " +
							"security question. You will need to exit and open Trutap again.",
							null,
							"Exit",
							0, 0), 0, App.canvas);
					break;

				case 6:
					// The connection is closed and the messenger's status text is stored as the
					// pending URL before the upgrade-or-exit screen replaces the stack.
					App.messenger.connection.disconnect();
					nav.flushStack();
					MessengerMidlet.setPendingUrl(App.messenger.statusText, 1);
					nav.pushScreen(new InfoScreen(
							"You need to upgrade to the new version of Trutap. Don't worry, your contacts and messages will be there when you log in. Upgrade now?",
							"Upgrade now",
							"Exit",
							4, 0), 0, App.canvas);
					break;

				// The upgrade prompt is shown only once per MessengerMidlet instance; later results with
				// this code are ignored.
				case 5: {
					if (MessengerMidlet.isHandled(connectResult)) {
						return;
					}
					MessengerMidlet.setHandled(connectResult, true);
					// As with code 6, the status text becomes the pending URL, but this prompt is
					// queued on UndoStack instead of replacing the stack.
					MessengerMidlet.setPendingUrl(App.messenger.statusText, 1);
					UndoStack.append(
							"There's a new version of Trutap! Do you want to upgrade? " +
							"Don't worry, your contacts and messages will be there when you log in. Upgrade now?",
							-4, 13, -1,
							0, 0);
					break;
				}

				case 15:
					// If the MIDlet is not connected, a StartupDelayTask runs on a new thread;
					// otherwise only the MIDlet's timestamp is set to now.
					if (!MessengerMidlet.isConnected(connectResult)) {
						new Thread(new StartupDelayTask(connectResult)).start();
					} else {
						MessengerMidlet.setTimestamp(connectResult, System.currentTimeMillis());
					}
					break;

				case 12:
					nav.getTop().getScreen().onHide();
					break;

				case 14:
					nav.getTop().getScreen().onHide();
					break;

				case 17:
					nav.getTop().getScreen().onHide();
					break;

				case 13:
					nav.getTop().getScreen().onHide();
					break;

				case 18:
					// The head is read before append, so the check reflects only prompts that were
					// already open. The message names only the first pending reciprocal add.
					boolean promptOpen = UndoStack.head != null;
					UndoStack.append(
							MessageFormat.formatPlaceholder("%1 has added you as a friend. Do you want to add them?",
									1,
									((ContactEntry) App.messenger.reciprocalAdds.firstElement()).getDisplayName(), 0),
									17, 18, -1, 0, 0);
					// Home asks at once when it is on top and no other prompt is open.
					if (!promptOpen && nav.getTop().getScreen() instanceof HomeScreen) ((HomeScreen) nav.getTop().getScreen()).showConfirm();
					break;

				default:
					// Unknown codes are logged and otherwise ignored.
					Log.log("Unhandled result received by MIDlet: " + code.intValue());
				}

			} else if (result instanceof Object[]) {
				// Element 0 must be a Byte; byte codes other than 9 and 16 do nothing.
				Object[] obj = (Object[]) result;
				switch (((Byte) obj[0]).byteValue()) {
				case 9:
					Navigator.getInstance().getTop().getScreen().onHide();
					// For code 9 the text shown comes from element 2; element 1 is not used.
					MessengerMidlet.showInfo((String) obj[2]);
					break;
				case 16: {
					ChoiceMenu menu = new ChoiceMenu((String) obj[1] +
							" has added you as a buddy.  Do you want to add them?", 1);
						menu.addItem("Yes", -5);
						menu.addItem("No thanks", -6);
					// Elements 1 and 2 are added to the canvas history before the Yes/No menu (-5,
					// -6) is pushed.
					App.canvas.history.addElement(new Object[]{obj[1],obj[2]});
					((StackCanvas) App.canvas).pushItem(menu);
					break;
				}
				}
			}
			break;
		default:
			break;
		}
	}
}
