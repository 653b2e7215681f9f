/*
 * Shows the IM buddy list, for one account when an ImAccount is passed in or across the contact
 * list when built with no parameter, and turns popup menu commands into actions on the focused
 * buddy. onBuild starts connections, sets an ImBuddyMenu as the content area's store and builds
 * the menu entries, and onTopOfStack hands those entries to the shared bottom bar popup each time
 * the screen comes back to the top. Commands read the focused row through getSelectedEntry.
 * Removing a buddy and changing status each take two onCommand calls, the second one fired by a
 * confirm dialog or by the status menu. Text typed into the search box narrows the list through
 * setScreenName, and onDispose drops the references the screen holds.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class BuddiesScreen extends Screen implements TextChangeListener {
    public int getMode() {
        // With no account the mode is 55; otherwise it comes from that account's tab icon index.
        if (null == this.account) {
            return 55;
        }
        return TabIcons.getTabIndexFor(this.account.iconSet, this.account.key);
    }
    public String getTitle() {
        return "buddies";
    }
    /**
     * With no parameter the account field stays null, so the list, getMode and the search prefix
     * all run in their no-account form, and only the contact list's pending connections are
     * started.
     */
    protected void onBuild(int offset, Object parameter) {
        if (parameter == null) {
            App.messenger.contactList.connectPending();
        }
        else {
            // Make sure the account passed in is signed in.
            this.account = (ImAccount)parameter;
            // The account is connected only if it is neither online nor pending, so it is never
            // connected twice.
            if (!App.messenger.contactList.isOnline(account.key) && !App.messenger.contactList.isPending(account.key)) {
                App.messenger.contactList.connectContact(account);
            }
        }
        // The same ImBuddyMenu is kept in buddyListBox so that later commands can read and refresh
        // it.
        super.getContentArea().setStore(this.buddyListBox = new ImBuddyMenu(account), 15);
        // Each entry is an Object[] of command code, label and an Integer flag for the popup, and
        // the separator sits between the buddy actions and the two offline toggles.
        this.menuItems = new Vector();
        menuItems.addElement(new Object[]{new Integer(ADD_IM_BUDDY_COMMAND), "Add IM Buddy", new Integer(32)});
        menuItems.addElement(new Object[]{new Integer(VIEW_PROFILE_COMMAND), "View Profile", new Integer(16)});
        menuItems.addElement(new Object[]{new Integer(CHAT_COMMAND), "Chat", new Integer(16)});
        menuItems.addElement(new Object[]{new Integer(END_CHAT_COMMAND), "End Chat", new Integer(2)});
        menuItems.addElement(new Object[]{new Integer(UPDATE_COMMAND), "Status", new Integer(16)});
        menuItems.addElement(new Object[]{new Integer(REMOVE_BUDDY_COMMAND), "Remove buddy", new Integer(16)});
        menuItems.addElement(MenuScreen.SEPARATOR);
        menuItems.addElement(new Object[]{new Integer(HIDE_OFFLINE_COMMAND), "Hide offline", new Integer(128)});
        menuItems.addElement(new Object[]{new Integer(SHOW_OFFLINE_COMMAND), "Show offline", new Integer(64)});
        // Force refresh is set while offline buddies are shown (hideOffline false), matching the
        // value SHOW_OFFLINE_COMMAND sets.
        this.buddyListBox.setForceRefresh(!App.hideOffline);
        super.getContentArea().move(false);
    }
    public void onHide() {
        // The focus is clamped first: after a buddy is removed it may point past the list's end.
        super.getContentArea().clampFocus();
        super.onHide();
        super.getContentArea().reload();
    }
    /**
     * Screen.bottomBar is static and shared, so another screen may have replaced the popup items
     * while this one was covered, and they are set again here.
     */
    public void onTopOfStack() {
        Screen.topBar.setShowIcon100(false);
        super.onTopOfStack();
        super.getContentArea().reload();
        Screen.bottomBar.popup.setItems(this.menuItems);
    }
    private ImContact getSelectedEntry() {
        // A size of 1 means only the sign-in panel is present, so this returns null, as it does
        // for a focus past the buddies (the list changed under an open menu); callers check for
        // it.
        if (buddyListBox.size() == 1) {
            // Only the sign-in panel is listed.
            return null;
        }
        // The focus index is used directly as the index into the list's values.
        return (ImContact)this.buddyListBox.getValue(super.getContentArea().getFocus());
    }
    public void onCommand(int code) {
        switch(code) {
            // The profile text joins the account's network name and the entry's label, hint and
            // text, skipping empty ones; e.g. label "bob" and hint "away" with no account give
            // "bob\naway\n".
            case VIEW_PROFILE_COMMAND : {
                ImContact entry = this.getSelectedEntry();
                if (entry == null) {
                    break;
                }
                String message = "";
                // The buddy's account heads the text when the contact list still holds it.
                ImAccount other = (ImAccount)App.messenger.contactList.cachedContacts.get(entry.payload);
                if (other != null && other.networkName.length() != 0) {
                    message = other.networkName + "\n\n";
                }
                if (entry.label.length() != 0) {
                    message += entry.label + "\n";
                }
                if (entry.hint.length() != 0) {
                    message += entry.hint + "\n";
                }
                if (entry.text.length() != 0) {
                    message += entry.text + "\n";
                }
                ChoiceMenu dialog = new ChoiceMenu(message, 1);
                dialog.addItem("Close", 0);
                ((StackCanvas)App.canvas).pushItem(dialog);
                break;
            }
            case CHAT_COMMAND : {
                if (this.getSelectedEntry() != null) {
                    // The focused entry is handed to screen 6 as its data.
                    Navigator.getInstance().pushWithData(ScreenFactory.createScreen(6), this.getSelectedEntry(), 1, App.canvas);
                }
                break;
            }
            case UPDATE_COMMAND : {

                // The status menu is built once and reused. All four items send
                // CHANGE_STATUS_COMMAND, so the choice is told apart only by the menu's cursor.
                if (this.statusMenu == null) {
                    this.statusMenu = new ChoiceMenu("Set IM Status:", 1);
                    this.statusMenu.addItem("Available", CHANGE_STATUS_COMMAND);
                    this.statusMenu.addItem("Busy", CHANGE_STATUS_COMMAND);
                    this.statusMenu.addItem("Away", CHANGE_STATUS_COMMAND);
                    this.statusMenu.addItem("Appear offline", CHANGE_STATUS_COMMAND);
                }
                ((StackCanvas)App.canvas).pushItem(this.statusMenu);
                break;
            }
            case CHANGE_STATUS_COMMAND : {
                int status;
                // Cursor 0 (Available) gives state 3, 1 (Busy) gives 4, 2 (Away) gives 6 and 3
                // (Appear offline) gives 5.
                switch (this.statusMenu.getCursor()) {
                    case 1 :
                        status = 4;
                        break;
                    case 2 :
                        status = 6;
                        break;
                    case 3 :
                        status = 5;
                        break;
                    default :
                        status = 3;
                        break;
                }
                if (this.getSelectedEntry() == null) {
                    break;
                }
                // The state is set on the account that the contact list caches under the focused
                // entry's payload, not on the entry itself.
                ImAccount myBuddy = (ImAccount)App.messenger.contactList.cachedContacts.get(this.getSelectedEntry().payload);
                App.messenger.contactList.setState(myBuddy, (byte)status);
                break;
            }
            case REMOVE_BUDDY_COMMAND : {
                // The entry is kept because the confirm dialog's REMOVE_BUDDY_OK_COMMAND arrives
                // in a later call, when the focus may have moved.
                this.pendingBuddy = this.getSelectedEntry();
                MessengerMidlet.showConfirm("Are you sure you want to delete this IM buddy?", REMOVE_BUDDY_OK_COMMAND);
                break;
            }
            case REMOVE_BUDDY_OK_COMMAND: {
                try {
                    // The remote status is set before the group removal is sent. If the first call
                    // throws, the second is not made, and either failure shows the same message.
                    App.messenger.setRemoteStatus(true, pendingBuddy.label,pendingBuddy.payload);
                    App.messenger.sendGroupRemove(pendingBuddy.payload, pendingBuddy.label, pendingBuddy.comment);
                } catch (Exception e) {
                    MessengerMidlet.showInfo("Something went wrong there, try again later.");
                }
                break;
            }
            case END_CHAT_COMMAND :
                if (this.getSelectedEntry() == null) {
                    break;
                }
                // The list is reloaded so that the entry is redrawn after its stats are reset.
                App.messenger.contactList.resetStats(this.getSelectedEntry());
                super.getContentArea().reload();
                break;
            case ADD_IM_BUDDY_COMMAND : {
                ImAccount onlyAccount = null;
                // A record store or I/O failure is printed and leaves onlyAccount null, so the
                // accounts screen opens just as it does when there is no single account.
                try {
                    onlyAccount = ImBuddyMenu.findOnlyAccount();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                
                // With no single account the accounts screen (19) opens; otherwise the add buddy
                // screen (0) opens for that account.
                if (onlyAccount == null) {
                    Navigator.getInstance().pushScreen(ScreenFactory.createScreen(19), 1, App.canvas);
                }
                else {
                    Navigator.getInstance().pushWithData(ScreenFactory.createScreen(0), onlyAccount, 1, App.canvas);
                }
                break;
            }
            // Both offline commands flip hideOffline rather than set it. Focus goes back to 0 and
            // the offset is synced before the reload, so the focus cannot land past the end of a
            // shorter list.
            case SHOW_OFFLINE_COMMAND : {
                App.hideOffline = !App.hideOffline;
                this.buddyListBox.setForceRefresh(true);
                contentArea.setFocus(0);
                contentArea.syncOffset();
                contentArea.reload();
                break;
            }
            case HIDE_OFFLINE_COMMAND : {
                App.hideOffline = !App.hideOffline;
                this.buddyListBox.setForceRefresh(false);
                contentArea.setFocus(0);
                contentArea.syncOffset();
                contentArea.reload();
                break;
            }
        }
    }
    /**
     * Focus returns to the first row on every change, because the filtered list may be shorter.
     */
    public void onTextChanged(SearchBox searchBox, String oldText, String newText) {
        super.getContentArea().setFocus(0);
        super.getContentArea().syncOffset();
        if (newText != null && newText.length() > 0) {
            if (this.account != null) {
                // With one account, the account's icon set is added as a digit prefix to the
                // search, e.g. 2 and "bob" give "2bob".
                buddyListBox.setScreenName((char)('0' + account.iconSet) + newText);
            }
            else {
                buddyListBox.setScreenName(newText);
            }
        }
        else {
            // Null or empty text clears the filter and shows the whole list again.
            buddyListBox.clearScreenName();
        }
        contentArea.reload();
    }
    /**
     * The menu vector is emptied before it is dropped, because the bottom bar popup may still hold
     * it.
     */
    protected void onDispose(int index) {
        this.menuItems.removeAllElements();
        this.menuItems = null;
        this.buddyListBox = null;
        this.account = null;
        this.statusMenu = null;
    }
    // Commands
    private static final int ADD_IM_BUDDY_COMMAND = 22;
    /**
     * onCommand's switch matches these codes, so each must be unique. Codes 19 and 20 come back
     * from the status menu and the confirm dialog rather than from the popup.
     */
    private static final int VIEW_PROFILE_COMMAND = 11;
    private static final int CHAT_COMMAND = 12;
    private static final int END_CHAT_COMMAND = 13;
    private static final int SHOW_OFFLINE_COMMAND = 21;
    private static final int HIDE_OFFLINE_COMMAND = 14;
    private static final int UPDATE_COMMAND = 15;
    private static final int REMOVE_BUDDY_COMMAND = 16;
    private static final int CHANGE_STATUS_COMMAND = 19;
    private static final int REMOVE_BUDDY_OK_COMMAND = 20;
    /**
     * The account is null when the screen is built without a parameter.
     */
    private ImAccount account;
    private Vector menuItems;
    private ImBuddyMenu buddyListBox;
    private ChoiceMenu statusMenu;
    /**
     * This is the buddy waiting for removal, set by REMOVE_BUDDY_COMMAND and read by
     * REMOVE_BUDDY_OK_COMMAND.
     */
    private ImContact pendingBuddy = null;

}
