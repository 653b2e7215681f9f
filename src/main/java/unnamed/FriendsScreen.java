/*
 * Runs the friends list: a contact list model fills the content area and a popup menu maps labels
 * to command numbers. onCommand acts on the focused contact; confirming actions push a ChoiceMenu
 * whose Yes and No items carry follow-up commands that return through onCommand to delete, block,
 * unblock or dismiss. Other commands push new screens with the contact as data. Search changes and
 * successful deletes reset focus to the top and reload.
 */
package unnamed;

import java.util.Vector;

public class FriendsScreen extends Screen implements TextChangeListener {

	/**
	 * The ChoiceMenu currently on the canvas; command 18 and a finished delete remove it, and each
	 * confirm case replaces it.
	 */
	private ChoiceMenu dialog;

	/**
	 * Menu items specific to this screen.
	 */
	private Vector menuItems;
	
	ContactListModel menuList;

	public int getMode() {
		return 21;
	}

	public String getTitle() {
		return "friends";
	}

	public void onCommand(int command) {
		// Every case except 19 and 18 reads the focused row from the store, so the focus must name
		// a valid contact.
		ScrollingObjectPlane menuPlane = getContentArea();
		switch (command) {
			case 17:
				// Final and read again after the reload to name the deleted contact in the
				// message.
				final ContactEntry delete = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				try {
					App.messenger.deleteContact(delete);
					menuPlane.reload();
				} catch (Exception e) {
					Log.log("Exception thrown in ContactsAll.command(COMMAND_DELETE_OK) " + e.getClass().getName()
							+ " " + e.getMessage());
					MessengerMidlet.showInfo("Something went wrong with that delete, check back in a moment and try again");
					break;
				}
				refreshContacts();
				((StackCanvas) App.canvas).removeItem(dialog);
				// message is declared here; later cases only assign it, which works because all
				// cases share the switch block's scope.
				String message = MessageFormat.formatPlaceholder("%1 has been deleted.", 1, delete.getDisplayName(), 0);
				dialog = new ChoiceMenu(message, 3);
				((StackCanvas) App.canvas).pushItem(dialog);
				break;
			case 19:
				// Add contacts.
				Navigator.getInstance().pushWithData(ScreenFactory.createScreen(1), null, 1, App.canvas);
				break;
			case 13: {
				ContactEntry profile = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				Navigator.getInstance().pushWithData(ScreenFactory.createScreen(7), profile, 1, App.canvas);
				break;
			}
			case 18:
				((StackCanvas) App.canvas).removeItem(dialog);
				break;
			case 12: {
				ContactEntry profile = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				this.createDialog(profile);
				break;
			}
			case 20: {
				// Block.
				ContactEntry profile = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				// Unblocking clears only bit 8, e.g. flags 0x0A become 0x02.
				profile.flags |= 8;
				try {
					App.messenger.saveContact(profile);
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
				menuPlane.reload();
				break;
			}
			case 14: {
				//Confirm block: 
				ContactEntry profile = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				message = MessageFormat
						.formatPlaceholder(
								"Block %1? If you block this contact they won't be able to send you Talkbox messages. Block anyway?",
								1, profile.getDisplayName(), 0);
				dialog = new ChoiceMenu(message, 1);
				dialog.addItem("Yes", 20);
				dialog.addItem("No", 18);
				((StackCanvas) App.canvas).pushItem(dialog);
				break;
			}
			case 16: {
				// Confirm delete.
				ContactEntry contact = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				message = MessageFormat
						.formatPlaceholder("Are you sure you want to delete %1?", 1, contact.getDisplayName(), 0);
				dialog = new ChoiceMenu(message, 1);
				dialog.addItem("Yes", 17);
				dialog.addItem("No", 18);
				((StackCanvas) App.canvas).pushItem(dialog);
				break;
			}
			case 21: {
				//Unblock.
				ContactEntry profile = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				profile.flags &= ~8;
				try {
					App.messenger.saveContact(profile);
				} catch (Exception ioe) {
					ioe.printStackTrace();
				}
				menuPlane.reload();
				break;
			}
			case 15: {
				//Confirm unblock:
				ContactEntry record = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				message = MessageFormat.formatPlaceholder("Unblock %1?", 1, record.getDisplayName(), 0);
				dialog = new ChoiceMenu(message, 1);
				dialog.addItem("Yes", 21);
				dialog.addItem("No", 18);
				((StackCanvas) App.canvas).pushItem(dialog);
				break;
			}
			case 11: {
				// Edit contact.
				ContactEntry record = (ContactEntry) menuPlane.store.getValue(menuPlane.getFocus());
				Screen request = ScreenFactory.createScreen(11);
				Navigator.getInstance().pushWithData(request, record, 1, App.canvas);
				break;
			}
		}

	}

	protected void onBuild(int mode, Object data) {

		menuList = new ContactListModel(App.messenger.contacts);
		menuList.setContactType((byte) 2);
		menuList.setGroupIcon(19);
		getContentArea().setStore(menuList, 15);
		
		menuList.setProvider(sideBar);

		menuItems = new Vector();
		// internal to external command mapping.
		menuItems.addElement(new Object[] { new Integer(19), "Add contacts",
				new Integer(2048)});

		menuItems.addElement(new Object[] { new Integer(11), "Edit contact",
				new Integer(2)});

		menuItems.addElement(new Object[] { new Integer(12), "New message", new Integer(4)});

		menuItems.addElement(new Object[] { new Integer(13), "View profile",
				new Integer(8)});

		menuItems.addElement(new Object[] { new Integer(14), "Block",
				new Integer(16)});

		menuItems.addElement(new Object[] { new Integer(15), "Unblock",
				new Integer(32)});

		menuItems.addElement(new Object[] { new Integer(16), "Delete contact",
				new Integer(64)});

		menuItems.addElement(MenuScreen.SEPARATOR);
	}

	public void onTopOfStack() {
		super.onTopOfStack();

		// menuItems is null after onDispose.
		if (menuItems != null) {
			bottomBar.popup.setItems(menuItems);
		}

		// Unlike refreshContacts, this keeps the current focus instead of moving to row 0.
		getContentArea().clampFocus();
		getContentArea().reload();

	}

	public void onTextChanged(SearchBox searchBox, String oldText, String newText) {
		refreshContacts();
	}

	/**
	 * Focus moves to row 0 and the offset is resynced, since after a search change or delete the
	 * old row may no longer exist.
	 */
	private void refreshContacts() {
		ScrollingObjectPlane menuPlane = getContentArea();
		menuPlane.clampFocus();
		menuPlane.setFocus(0);
		menuPlane.syncOffset();

		menuPlane.reload();
	}

	protected void onDispose(int mode) {
		menuItems.removeAllElements();
		menuItems = null;
		menuList = null;
	}
}
