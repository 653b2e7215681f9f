/*
 * Shows the conversation list through a `MessageListModel` over the messenger's conversations.
 * `onBuild` creates the model and a menu of command ids, labels and flag values. `onTopOfStack`
 * puts that menu into the bottom bar popup and reloads the list each time the screen comes back to
 * the top. `onCommand` first finds the focused conversation and then carries out the chosen
 * command with it.
 */
package unnamed;

import java.util.Vector;

public class InboxScreen extends Screen {

	private MessageListModel inboxModel;
	private Vector menuItems;

	protected void onDispose(int resultFlag) {
		inboxModel = null;
		menuItems = null;
	}

	public int getMode() {
		return 0x20;
	}

	public String getTitle() {
		return "Inbox";
	}

	public void onHide() {
		super.onHide();
		// Saves the list's scroll offset when the screen is hidden.
		this.contentArea.syncOffset();
	}

	public void onCommand(int flags) {
		Conversation mh = null;
		try {
			// If the lookup fails, `mh` stays null; each command below deals with that in its own
			// way.
			mh = (Conversation) this.inboxModel.getValue(getContentArea().getFocus());
		} catch (Exception e) {
		}

		switch (flags) {
			case 12:
				createDialog((ContactEntry) null);
				break;
			case 13:
				getContentArea().getItem().handleKey(0, 8, App.canvas);
				break;

			case 16:
				// The confirmation sends 17 for Yes and 0 for No, so deleting happens only in case
				// 17.
				ChoiceMenu i = new ChoiceMenu("Are you sure you want to delete this conversation?", 1);
				i.addItem("Yes", 17);
				i.addItem("No!", 0);
				StackCanvas canvas = (StackCanvas) App.canvas;
				canvas.pushItem(i);
				break;

			case 17:
				try {
					App.messenger.removeConversation(mh);
				} catch (Exception e) {
					MessengerMidlet.showInfo("Something went wrong with that delete, check back in a moment and try again");
				}
				// The list is reloaded after delete, even when it failed, and the unread badge is
				// recounted.
				getContentArea().clampFocus();
				getContentArea().reload();
				int unread = App.messenger.getUnreadCount();
				Screen.topBar.setShowIcon101(0 != unread);
				LiveFeedEntry.updateNewMessages(unread, App.messenger.liveFeeds);
				break;

			case 18:
				try {
					// Forwarding looks up the stored message by the conversation's owner and
					// attaches only the first media item. A missing conversation or message ends
					// in the error message.
					StoredMessage p = (StoredMessage) App.messenger.messages.findEntry(mh.owner);
					MessageCompose c = createDialog((ContactEntry) null);
					c.setBody(p.subject);
					c.setSubject(p.body);
					if (p.media != null && p.media.length > 0) {
						c.setAttachment(p.media[0]);
					}
				} catch (Exception e) {
					MessengerMidlet.showInfo("Oops, an error occured!");
				}
				break;

			case 19:
				MessageCompose composer = createDialog((ContactEntry) null);
				// Replies are loaded with false and other messages with true; Reply all always
				// passes true. With nothing selected the composer opens empty, as for Reply all.
				if (mh != null && mh.online) {
					composer.loadRecord(mh, false);
				} else {
					composer.loadRecord(mh, true);
				}
				break;

			case 20:
				MessageCompose replyAll = createDialog((ContactEntry) null);
				replyAll.loadRecord(mh, true);
				break;
		}
	}

	protected void onBuild(int screenMode, Object context) {
		inboxModel = new MessageListModel(App.messenger.conversations);
		// The model is installed with the value 0xf and reloaded whenever the screen returns to
		// the top.
		getContentArea().setStore(inboxModel, 0xf);
		menuItems = new Vector();
		menuItems.addElement(new Object[]{new Integer(12), "New message", MenuScreen.DEFAULT_FLAG});
		// Each entry holds a command id, a label and a flag value. View message and View
		// conversation share command 13, which passes a select action to the focused row.
		menuItems.addElement(new Object[]{new Integer(13), "View message", new Integer(16)});
		menuItems.addElement(new Object[]{new Integer(13), "View conversation", new Integer(4)});
		menuItems.addElement(new Object[]{new Integer(19), "Reply", new Integer(32)});
		menuItems.addElement(new Object[]{new Integer(20), "Reply all", new Integer(8)});
		menuItems.addElement(new Object[]{new Integer(18), "Forward", new Integer(32)});
		menuItems.addElement(new Object[]{new Integer(16), "Delete", new Integer(32)});
		menuItems.addElement(MenuScreen.SEPARATOR);
	}

	public void onTopOfStack() {
		super.onTopOfStack();
		if (menuItems != null) {
			// The popup is refilled every time, because the bottom bar is shared with other
			// screens.
			bottomBar.popup.setItems(menuItems);
		}
		getContentArea().reload();
	}
}
