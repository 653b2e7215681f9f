/*
 * A choice box on the settings screen. Option 0 discards pending changes. Any other option warns
 * that a socket connection will be tried and then saves. The base selection is applied first.
 */
package unnamed;

class SocketSwitchChoice extends TapTextBox 
{
	private final SettingsScreen owner;

	SocketSwitchChoice(SettingsScreen owner, String[] options, int startIndex, String label) {
		super(options, startIndex, label);
		this.owner=owner;
	}

	protected void setPopupSelection(String selectedText, int index) {
		super.setPopupSelection(selectedText, index);
		if(0==index) 
			SettingsScreen.discardChanges(owner);
		else {
			MessengerMidlet.showError("We will now try to switch your connection to Socket."
					+"\n\nIf this fails we will leave it as HTTP.");
			SettingsScreen.saveChanges(owner);
		}
	}
}
