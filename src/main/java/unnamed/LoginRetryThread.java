/*
 * Waits on its own thread until the session's `lastSeen` becomes nonzero, checking every 300 ms
 * with no time limit. It then moves the owner's focus and offset back to the top, removes the code
 * entry widgets, and runs the owner's command 11.
 */
package unnamed;

class LoginRetryThread extends Thread {

	private final LoginScreen owner;

	LoginRetryThread(LoginScreen owner) {
		this.owner = owner;
	}

	public void run() {
		while (Session.getInstance().lastSeen == 0) {
			try {
				// An interrupted sleep is ignored and the check simply repeats.
				sleep(300);
			} catch (Exception ex) {
			}
		}
		// Focus and offset are reset before the items are removed, so the focus never points at a
		// row that has gone.
		this.owner.getContentArea().setFocus(0);
		this.owner.getContentArea().syncOffset();

		this.owner.getContentArea().removeItem(this.owner.infoLabel);
		this.owner.getContentArea().removeItem(this.owner.captcha);
		this.owner.getContentArea().removeItem(this.owner.codeField);
		this.owner.getContentArea().removeItem(this.owner.changeCodeCommand);
		// The owner's code widgets are taken out of the form and dropped before command 11
		// continues.
		this.owner.infoLabel = null;
		this.owner.captcha = null;
		this.owner.codeField = null;
		this.owner.changeCodeCommand = null;
		this.owner.onCommand(11);
	}
}
