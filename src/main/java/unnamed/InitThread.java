package unnamed;

class InitThread extends Thread {

	private final InitScreen owner;

	InitThread(InitScreen owner) {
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
		InitScreen.getTopBar(this.owner).setIndex(0);
		InitScreen.getBottomBar(this.owner).refresh();

		InitScreen.getSideBar(this.owner).onResult((Object) InitScreen.getLabel(this.owner));
		InitScreen.getStatusPanel(this.owner).onResult((Object) InitScreen.getIcon(this.owner));
		InitScreen.getContentArea(this.owner).onResult((Object) InitScreen.getFooter(this.owner));
		InitScreen.getMenu(this.owner).onResult((Object) InitScreen.getSummary(this.owner));
		// The owner's loading widgets are dropped after their results are passed on, before
		// command 11 continues.
		InitScreen.setTextPanel(this.owner, null);
		InitScreen.setLoadingImage(this.owner, null);
		InitScreen.setTextBox(this.owner, null);
		InitScreen.setMenuItem(this.owner, null);
		this.owner.onCommand(11);
	}
}
