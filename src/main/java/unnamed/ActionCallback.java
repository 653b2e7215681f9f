/*
 * Handles the outcome of a request started from a SignupScreen, choosing the follow-up by the mode
 * given at construction. An error ends the bottom bar's wait state and shows the message. A result
 * runs one of four branches: retry, log in again with the entered credentials, complete a new
 * account, or pass command 11 back to the owner. Modes outside 0 to 3 do nothing.
 */
package unnamed;

class ActionCallback implements ResultListener {
	public ActionCallback(SignupScreen o, int mode) {
		this.owner = o;
		this.mode = mode;
	}
	
	public void onError(byte code, String message) {
		Screen.bottomBar.endWait();
		MessengerMidlet.showInfo(message);
	}
	
	public void onResult(Object value) {
		System.out.println("mode = " + mode);
		switch(mode) {
		case 0:
			owner.requiresCode = false;
			(new SignupRetryThread(this)).start();
			break;
		case 1:
			try {
				Session.getInstance().needsLogin = false;
				Session.getInstance().username = SignupScreen.getUsernameField(owner).getText();
				Session.getInstance().password = SignupScreen.getPasswordField(owner).getText();
				if(App.autoLogin)
				    Session.getInstance().autoLogin = true;
				Session.save();
				OutgoingQueue.getInstance().flush();
				// The session is saved and the outgoing queue flushed before the old connection is
				// dropped; the reconnect then reports to the owner's resendCallback.
				App.messenger.connection.disconnect();
				App.messenger.connect(owner.resendCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
                        
			break;
		case 2:
			Screen.bottomBar.endWait();
			App.messenger.saveCredentials(SignupScreen.getUsernameField(owner).getText(), SignupScreen.getPasswordField(owner).getText(), false);
			MessengerMidlet.loggedIn();
			Navigator.getInstance().flushStack();
			
			// A new account's first Home opens with the first-run prompts.
			App.showWelcome = true;
			Navigator.getInstance().pushScreen(ScreenFactory.createScreen(18),1, App.canvas);
			
			if(App.autoLogin)
			    Session.getInstance().autoLogin = true;
			try{Session.save();}catch(Exception e) {}
			break;
		case 3:
			Screen.bottomBar.endWait();
			
			owner.onCommand(11);
			break;
		}
	}

	static SignupScreen getOwner(ActionCallback callback) {
		return callback.owner;
	}
	
	private int mode;
	private final SignupScreen owner;
}
