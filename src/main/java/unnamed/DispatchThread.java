package unnamed;

/**
 * Runs the cancel of a RingMenu wait: drops the pending request, so its answer is no longer
 * delivered, then sends the pending command to the canvas.
 */
class DispatchThread extends Thread {
	private final RingMenu menu;
	private final StackCanvas display;

	DispatchThread(RingMenu menu, StackCanvas display) {
		this.menu = menu;
		this.display = display;
	}

	/**
	 * Runs on its own thread, so handleCommand is called from this thread rather than the
	 * caller's.
	 */
	public void run() {
		ObjectKey input = RingMenu.getPendingInput(menu);
		// With no pending input there is no request to drop.
		if (input != null)
			SearchRegistry.clearSearch(input);
		// requestInput leaves the value at 0: there is no command to send.
		int value = RingMenu.getPendingValue(menu);
		if (value != 0)
			display.handleCommand(value);
	}
}
