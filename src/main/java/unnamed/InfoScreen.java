/*
 * Message screen that shows a body text under a fixed title, with soft-key labels and commands
 * supplied by the constructor. onCommand maps 0 to ending the MIDlet, 1 and 2 to replacing the
 * whole navigation stack with screen 18 or 17, 3 to nothing, and 4 to opening a pending URL; any
 * other code is only logged.
 */
package unnamed;

public class InfoScreen extends Screen implements ButtonLabels {
	String text;
	String title;
	String body;
	int commandId;
	int nextScreenId;


	/**
	 * The title argument becomes the right soft-key label, not the screen title, and text becomes
	 * the left label.
	 */
	public InfoScreen( String body, String title, String text, int nextScreenId, int commandId ) {
		this.body = body;
		this.title = title;
		this.text = text;
		this.nextScreenId = nextScreenId;
		this.commandId = commandId;
	}


	public int getMode() {
		return 0;
	}


	public String getTitle() {
		return "What now?";
	}


	protected void onBuild( int argument, Object data ) {
		TextPanel panel;
		getContentArea().addItem( panel = new TextPanel( 0, 0, Layout.margin, -1, body ) );
		panel.setInteractive( false );
	}


	public void onCommand( int command ) {
		switch ( command ) {
		case 0:
			App.midlet.notifyDestroyed();
			return;
		case 1:
			showScreen( 18 );
			return;
		case 2:
			showScreen( 17 );
			return;
		case 3:
			return;
		case 4:
			MessengerMidlet.openPendingUrl();
			return;
		}
		Log.log( "WARNING: wierd info screen command" );
	}


	private void showScreen( int mode ) {
		Navigator n = Navigator.getInstance();
		// Flushing first leaves the new screen as the only one on the stack.
		n.flushStack();
		n.pushScreen( ScreenFactory.createScreen( mode ), 1, App.canvas );
	}


	public int getLeftCommand() {
		return commandId;
	}


	public String getLeftLabel() {
		return text;
	}


	public int getRightCommand() {
		return nextScreenId;
	}


	public String getRightLabel() {
		return title;
	}


	protected void onDispose( int argument ) {
		text = null;
		title = null;
		body = null;
	}
}
