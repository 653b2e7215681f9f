/*
 * Lets the user pick phonebook entries from the RecordIndex passed in, import them, and then
 * invite them. onBuild wraps the index in a ContactSelector searched from the side bar. Menu
 * commands toggle selections, DONE asks for confirmation, and OK applies the pending selections
 * and starts a sync that reports back to this screen as a ResultListener. onResult receives the
 * imported keys, drops the selector and offers an invitation, while onError pops the screen.
 * onDispose closes and deletes the selector's store only if the selector is still held, which is
 * no longer the case after onResult or a cancelled import.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class ContactImportScreen extends Screen implements TextChangeListener, ResultListener {

    private ContactSelector contactList;
    private ChoiceMenu dialog;
    private Vector menuItems;
    /**
     * These are the keys delivered by onResult, and INVITE_OK_COMMAND sends them as invitees.
     */
    private ObjectKey[] contacts;


    public int getMode() {
        return 11;
    }
    public String getTitle() {
        return "import";
    }
    protected void onBuild(int offset, Object parameter) {
        // The parameter must be a RecordIndex, or the cast throws.
        RecordIndex index = (RecordIndex)parameter;
        contactList = new ContactSelector(index);
        contactList.setSearch(super.sideBar, (byte)0);
        super.getContentArea().setStore(this.contactList, 15);
        menuItems = new Vector(3);
        menuItems.addElement(new Object[]{new Integer(DONE_COMMAND), "Done", MenuScreen.DEFAULT_FLAG});
        menuItems.addElement(new Object[]{new Integer(SELECT_DESELECT_COMMAND), "Select/Deselect", new Integer(2)});
        menuItems.addElement(new Object[]{new Integer(SELECT_ALL_COMMAND), "Select all", new Integer(2)});
    }
    public void onCommand(int code) {
        switch (code) {
            case DONE_COMMAND :
                String message;
                // No selection shows a message and stops. More than one fills the %1 placeholder,
                // e.g. 3 gives "Import 3 contacts from your phonebook?", and exactly one uses
                // fixed text.
                int count = contactList.getCount();
                if (count == 0) {
                    MessengerMidlet.showInfo("You need to select a contact to import");
                    break;
                }
                if (count > 1) {
                    message = MessageFormat.formatPlaceholder("Import %1 contacts from your phonebook?", 1, null, count);
                }
                else {
                    message = "Import 1 contact from your phonebook?";
                }
                dialog = new ChoiceMenu(message, 1);
                dialog.addItem("OK", OK_COMMAND);
                dialog.addItem("Cancel", CANCEL_COMMAND);
                ((StackCanvas)App.canvas).pushItem(dialog);
                ((Canvas)App.canvas).repaint();
                ((Canvas)App.canvas).serviceRepaints();
                break;
            case ContactImportScreen.SELECT_DESELECT_COMMAND :
                // The focused checkbox is flipped for display, and the selection is toggled
                // separately in the selector for the same focused row.
                CheckBoxItem item = (CheckBoxItem)super.getContentArea().getItem();
                item.setChecked(!item.isChecked());
                contactList.toggleSelection((ContactEntry)contactList.getValue(super.getContentArea().getFocus()));
                break;
            case ContactImportScreen.SELECT_ALL_COMMAND :
                // Select all turns on filtering in the selector and reloads the page.
                this.contactList.setFiltering(true);
                super.getContentArea().reload();
                break;
            case ContactImportScreen.OK_COMMAND :
                // The bar change is painted at once with serviceRepaints, before the sync starts
                // in this same call.
                Screen.bottomBar.setHeight(20);
                ((Canvas)App.canvas).repaint();
                ((Canvas)App.canvas).serviceRepaints();
                // Pending selections are applied first, so the store handed to startSync already
                // holds them.
                contactList.applyPending();
                App.messenger.startSync(this, (SortedRecordStore)contactList.getStore(), false);
                break;
            case ContactImportScreen.CANCEL_IMPORT_COMMAND :
                // The selector is dropped without closing its store, so onDispose will not close
                // or delete it.
                App.messenger.stopSync();
                this.contactList = null;
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            case ContactImportScreen.INVITE_OK_COMMAND : {
                        // This default message is replaced if building or sending the invitation
                        // throws.
                        String told = "We have invited your contacts to join Trutap";
                        try {
                            Invitation invite = new Invitation(0, 0, 0);
                            invite.inviteeCount = (short)contacts.length;
                            invite.invitees = contacts;
                            App.messenger.sendPacket(invite);
                        } catch (Exception e) {
                            e.printStackTrace();
                            told = "There was a problem, give it another try later.";
                        }
                        // The import screen is popped and the revealed screen refreshed before the
                        // result dialog is pushed over it.
                        Navigator.getInstance().pop(1);
                        Navigator.getInstance().updateTop(App.canvas);
                        ((StackCanvas)App.canvas).pushItem(new ChoiceMenu(told, 3));
                        break;
                    }
            case ContactImportScreen.INVITE_CANCEL_COMMAND :
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                ((StackCanvas)App.canvas).pushItem(new ChoiceMenu("No problem, you can invite them at any time", 3));
                break;
            case SELECT_ITEM_COMMAND :
                ContactEntry entry = (ContactEntry)contactList.getValue(super.getContentArea().getFocus());
                contactList.toggleSelection(entry);
                break;
        }
    }
    public void onTextChanged(SearchBox searchBox, String oldText, String newText) {
        ScrollingObjectPlane page = super.getContentArea();
        // The focus is clamped to the filtered list first, and moved to the top only when at least
        // one entry remains.
        page.clampFocus();
        if (0 < contactList.size()) {
            page.setFocus(0);
            page.syncOffset();
        }
        page.reload();
    }
    public void onResult(Object param) {
        contacts = (ObjectKey[])param;
        // The selector is dropped here, so onDispose will not close or delete its store after a
        // finished import.
        contactList = null;
        Screen.bottomBar.endWait();
        dialog = new ChoiceMenu("Want to invite contacts who aren't already members to join Trutap?", 1);
        dialog.addItem("OK", ContactImportScreen.INVITE_OK_COMMAND);
        dialog.addItem("Cancel", ContactImportScreen.INVITE_CANCEL_COMMAND);
        ((StackCanvas)App.canvas).pushItem(dialog);
    }
    public void onTopOfStack() {
        super.onTopOfStack();
        // menuItems is null after onDispose, so the popup is only set while the screen is live.
        if (menuItems != null) {
            Screen.bottomBar.popup.setItems(menuItems);
        }
    }
    /**
     * On an error the wait state ends, the screen is popped and a message is shown in its place.
     */
    public void onError(byte code, String value) {
        Screen.bottomBar.endWait();
        Navigator.getInstance().pop(1);
        Navigator.getInstance().updateTop(App.canvas);
        MessengerMidlet.showInfo("Sorry, there was a problem importing your contacts. Please try again.");
    }

    protected void onDispose(int index) {
                            contacts = null;
                            if (contactList!=null) {
                                contactList.getStore().close();
                                contactList.getStore().delete();
                                contactList = null;
                            }
                            menuItems.removeAllElements();
                            menuItems = null;
                        }

                    
    /**
     * Codes must be unique for onCommand's switch. 14 to 18 are sent by the dialogs rather than by
     * the menu.
     */
    private static final int DONE_COMMAND = 11;
    private static final int SELECT_DESELECT_COMMAND = 12;
    private static final int SELECT_ALL_COMMAND = 13;
    private static final int OK_COMMAND = 14;
    private static final int CANCEL_COMMAND = 15;
    private static final int INVITE_OK_COMMAND = 17;
    private static final int INVITE_CANCEL_COMMAND = 18;
    private static final int SELECT_ITEM_COMMAND = 19;
    /** Stops a running import and leaves the screen. */
    private static final int CANCEL_IMPORT_COMMAND = 20;
}
