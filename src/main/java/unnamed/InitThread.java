package unnamed;

class InitThread extends Thread {

	private final LoginScreen owner;

	InitThread(LoginScreen owner) {
		this.owner = owner;
	}

	public void run() {
		// Waits, polling every 300 ms, until the session has a non-zero lastSeen; with none, this
		// thread never ends.
		while (Session.getInstance().lastSeen == 0) {
			try {
				sleep(300);
			} catch (Exception ex) {
			}
		}
		LoginScreen.getTopBar(this.owner).setIndex(0);
		LoginScreen.getBottomBar(this.owner).refresh();

		LoginScreen.getSideBar(this.owner).onResult((Object) LoginScreen.getLabel(this.owner));
		LoginScreen.getStatusPanel(this.owner).onResult((Object) LoginScreen.getIcon(this.owner));
		LoginScreen.getContentArea(this.owner).onResult((Object) LoginScreen.getFooter(this.owner));
		LoginScreen.getMenu(this.owner).onResult((Object) LoginScreen.getSummary(this.owner));
		// The owner's loading widgets are dropped after their results are passed on, before
		// command 11 continues.
		LoginScreen.setTextPanel(this.owner, null);
		LoginScreen.setLoadingImage(this.owner, null);
		LoginScreen.setTextBox(this.owner, null);
		LoginScreen.setMenuItem(this.owner, null);
		this.owner.onCommand(11);
	}
}
