/*
 * A screen for choosing which contacts belong to a contact group. The group is either a new one
 * named by a String argument or an existing ContactEntry. onBuild prepares the group's chat state
 * and a member list filtered by the side bar. The open command marks a contact by adding its key
 * as a listener on the list. Done toggles the subscription of each marked contact, notifies
 * subscribers and pops back. A new group also gets a confirmation menu. The content area is
 * reloaded whenever the search text changes.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.rms.RecordStoreException;

public class GroupMembersScreen extends Screen implements TextChangeListener, ButtonLabels {
	private GroupMemberList memberList;
	private ContactEntry group;
	private boolean isNewGroup;

	public int getMode() {
		return 22;
	}

	public String getTitle() {
		return "add contacts";
	}

	protected void onBuild(int mode, Object args) {
		// A String starts a new group with that name; a ContactEntry edits an existing one.
		if (args instanceof String) {
			group = new ContactEntry(-1, -1, -1L);
			group.name = (String) args;
			group.type = 3;
			isNewGroup = true;
		} else if (args instanceof ContactEntry) {
			group = (ContactEntry) args;
			isNewGroup = false;
		} else
			throw new IllegalArgumentException(
					"GroupMemberScreen.pushTTScreen() was expecting either String or Contact");

		App.messenger.ensureChatState(group);

		memberList = new GroupMemberList(App.messenger.contacts, 2);
		memberList.setFilter(sideBar);
		getContentArea().setStore(memberList, 15);
	}

	public void onCommand(int c) {
		switch (c) {
		case LEFT_COMMAND:
			Navigator.getInstance().pop(1);
			Navigator.getInstance().updateTop(App.canvas);
			break;
		case RIGHT_COMMAND:
			// Add the selected contacts to the group
			Enumeration i = memberList.getListeners();
			boolean added = false;
			while (i.hasMoreElements()) {
				added = true;
				ObjectKey key = (ObjectKey) i.nextElement();
				App.messenger.toggleSubscription(key, group);
			}
			
			// added is true only if at least one key was enumerated. A new group with no members
			// is refused with a message, and the screen stays open.
			if (isNewGroup && !added) {
				((StackCanvas)App.canvas).pushItem(new ChoiceMenu("You can't create a contact group with no contacts in it!", 2));
				break;
			}
			
			try {
				App.messenger.notifySubscribers(group);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// The name is read before popping, because popping may dispose this screen, and
			// onDispose nulls group.
			String createdGroupName = group.name;
			
			Navigator.getInstance().pop(1);
			if(isNewGroup)
				Navigator.getInstance().pop(1);
					
			Navigator.getInstance().updateTop(App.canvas);
						
			// For a new group, two screens are removed instead of one, and the confirmation is
			// pushed after the top screen has been updated.
			if(isNewGroup) {
				// display the group created menu						
				String newThanks = "Hooray!  The %1 contact group has been created";									
				String thankYou = MessageFormat.formatPlaceholder(newThanks, 1, createdGroupName, 0);
				((StackCanvas)App.canvas).pushItem(new ChoiceMenu(thankYou, 3));
			}
			
			break;
		case OPEN_COMMAND:
			// Open the selected contact as a folder
			ContactEntry editting = (ContactEntry) memberList.getValue(getContentArea()
					.getFocus());
			// Opening a contact records its key as a listener on the member list; those keys are
			// what Done later enumerates and toggles.
			memberList.addListener(editting.key);
		}

	}

	public void onTextChanged(SearchBox t, String oldText, String newText) {
		getContentArea().reload();
	}

	public int getRightCommand() {
		return RIGHT_COMMAND;
	}

	public String getRightLabel() {
		return "Done";
	}

	public String getLeftLabel() {
		return "Cancel";
	}

	public int getLeftCommand() {
		return LEFT_COMMAND;
	}

	private static final int RIGHT_COMMAND = 0;
	private static final int LEFT_COMMAND = 1;
	private static final int OPEN_COMMAND = 2;


	/**
	 * Drops the references to the list and group so a disposed screen no longer holds them.
	 */
	protected void onDispose(int mode) {
		memberList = null;
		group = null;
	}
}
