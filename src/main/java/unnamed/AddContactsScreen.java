/*
 * Builds the add-contacts menu and routes its commands. A selection becomes the chosen item's
 * command, which then pushes the invite or search screen, or starts a phone-contact import with
 * this screen as its result listener. The import result arrives in onResult or onError, and both
 * end the bottom bar's wait.
 */
package unnamed;

import java.util.Vector;

public class AddContactsScreen extends Screen implements ResultListener {
	private Vector items;

	public int getMode() {
		return 11;
	}

	public String getTitle() {
		return "add contacts";
	}

	protected void onBuild(int mode, Object data) {

		// Profiles below version 10 list the phone import first, and others list it last.
		boolean importFirst = App.messenger.loadProfile().version< 10;
		MenuItem importItem = new MenuItem(12, "import from phone", "", 11);
		if(importFirst) getContentArea().addItem(importItem);
		getContentArea().addItem(new MenuItem(15, "find on Chatmesh", "", 1));
		getContentArea().addItem(new MenuItem(11, "Add/invite a friend", "", 11));
		if(!importFirst) getContentArea().addItem(importItem);

		// Popup for the bottom bar, holding the default Select command and then a separator;
		// onTopOfStack installs it each time the screen comes back to the top.
		items = new Vector();
		items.addElement(new Object[] { new Integer(14), "Select", MenuScreen.DEFAULT_FLAG });
		items.addElement(MenuScreen.SEPARATOR);
	}

	public void onCommand(int cmd) {
		// 14 is "Select": take the command of the highlighted menu item
		if (14 == cmd) {
			Item2 item = getContentArea().getItem();
			if (item instanceof MenuItem) {
				MenuItem menuItem = (MenuItem) item;
				cmd = menuItem.getCommand();
			}
			else {
				// 0 matches no case below, so selecting an item that is not a menu item does
				// nothing.
				cmd = 0;
			}
		}

		switch (cmd) {
			case 12: // import from phone
				if (!DeviceProfile.hasPim) {
					MessengerMidlet.showError("This feature is not supported on your handset. Sorry!");
				} else{
					// The bottom bar is given command 13, which this method handles by stopping
					// the refresh; the refresh's outcome comes back through onResult or onError.
					bottomBar.requestValue(13);
					App.messenger.startRefresh(this);
				}
				break;
			case 11: // add/invite a friend
				launchScreen(11, null);
				break;
			case 15: // find on the service
				launchScreen(36, null);
				break;
			case 13:
				App.messenger.stopRefresh();
				break;
		}
	}

	public void onTopOfStack() {
		super.onTopOfStack();
		if (items != null) bottomBar.popup.setItems(items);
	}

	public void onError(byte requestId, String result) {
		bottomBar.endWait();
		MessengerMidlet.showInfo(result);
	}

	public void onResult(Object result) {
		RecordIndex ri = (RecordIndex)result;
		bottomBar.endWait();
		if (0 == ri.getCount()) {
			MessengerMidlet.showInfo("We have found no contacts to import.");
		}
		else {
			launchScreen(21, ri);
		}
	}

	private static void launchScreen(int screenType, Object data) {
		App.renderer.pause();
		Screen target = ScreenFactory.createScreen(screenType);
		Navigator.getInstance().pushWithData(
			target, data, 1, App.canvas);
		App.renderer.resume();
	}

	protected void onDispose(int mode) {
		items.removeAllElements();
		items = null;
	}
}
