/*
 * Lists the messenger's contact entries of type 5 (contact groups) in the content area and runs
 * group actions on the focused row. onBuild creates the list model and the popup menu entries.
 * onTopOfStack installs those entries in the shared bottom bar and reloads the list. onCommand
 * opens the create, manage and rename screens through Navigator, pausing the renderer around each
 * push, and handles a Yes/No prompt before deleting a group. onTextChanged refreshes the list and
 * its scrolling after the search text changes.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class ContactGroupsScreen extends Screen implements TextChangeListener {
    /**
     * Popup menu entries, each an Object[] of command code, label and an Integer, plus a trailing
     * separator; built in onBuild and emptied in onDispose.
     */
    private Vector groups;

    private ContactListModel groupList;

    public int getMode() {
        return 22;
    }

    public String getTitle() {
        return "contact groups";
    }

    protected void onBuild(int param, Object object) {
        // The model reads the messenger's shared contact store, so rows reflect deletions made
        // through App.messenger after a reload.
        groupList = new ContactListModel(App.messenger.contacts);
        groupList.setContactType((byte) 5);
        groupList.setGroupIcon(15);
        groupList.setEmptyMessage("Group messaging is more fun! Select 'add contact group' to create groups of Trutap friends");

        // Registers the model as the content area's store; every command later maps getFocus()
        // back to an entry through groupList.getValue.
        getContentArea().setStore(groupList, 15);
        groupList.setProvider(sideBar);

        groups = new Vector();
        groups.addElement(new Object[] { new Integer(15), "Add contact group", new Integer(4096) });
        groups.addElement(new Object[] { new Integer(11), "Manage", new Integer(128) });
        groups.addElement(new Object[] { new Integer(12), "New message", new Integer(4) });
        groups.addElement(new Object[] { new Integer(13), "Rename", new Integer(256) });
        groups.addElement(new Object[] { new Integer(14), "Delete", new Integer(512) });
        groups.addElement(new Object[] { new Integer(15), "Add contact group", new Integer(1024) });
        groups.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack() {
        super.onTopOfStack();

        // The popup belongs to the static bottom bar shared by all screens, so this screen's
        // entries are installed again each time it returns to the top.
        Screen.bottomBar.popup.setItems(groups);

        // Reloads so that groups created, renamed or edited on pushed screens appear when this
        // screen is shown again.
        getContentArea().reload();
    }

    public void onCommand(int command) {
        switch (command) {
            case 15:
                // Creating a group is refused when countInRange finds no type-2 contacts in the
                // range 1 to Long.MAX_VALUE; only an info menu is shown.
                if (App.messenger.contacts.countInRange((byte) 2, 1L,
                                Long.MAX_VALUE) == 0)
                {
                    ((StackCanvas) App.canvas).pushItem(new ChoiceMenu("You can't create a group without any ttfriends to add", 2));
                } else {
                    App.renderer.pause();
                    
                    // Screen 32 is pushed with null data here, and with the focused group in case
                    // 13.
                    Navigator.getInstance().pushWithData(ScreenFactory.createScreen(32), null, 1, App.canvas);

                    App.renderer.resume();
                }
                break;
            case 11:
                App.renderer.pause();

                ContactEntry contact = (ContactEntry) groupList.getValue(getContentArea().getFocus());

                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(15), contact, 1, App.canvas);

                App.renderer.resume();

                break;
            case 12:
                ContactEntry group = (ContactEntry) groupList.getValue(getContentArea().getFocus());

                createDialog(group);
                break;
            case 13:
                App.renderer.pause();

                contact = (ContactEntry) groupList.getValue(getContentArea().getFocus());

                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(32), contact, 1, App.canvas);

                App.renderer.resume();

                break;
            case 14:
                contact = (ContactEntry) groupList.getValue(getContentArea().getFocus());

                // formatPlaceholder puts the group's display name in place of %1 in the question.
                ChoiceMenu prompt = new ChoiceMenu(MessageFormat.formatPlaceholder("Are you sure that you want to delete %1?", 1, contact.getDisplayName(), 0), 1);

                // The answers send commands 16 and 17, which are handled further down in this
                // switch.
                prompt.addItem("Yes", 16);
                prompt.addItem("No", 17);

                ((StackCanvas) App.canvas).pushItem(prompt);

                break;
            case 17:
                ((StackCanvas) App.canvas).popItem();
                break;
            case 16:
                ((StackCanvas) App.canvas).popItem();

                // The group is looked up again from the current focus; nothing from case 14 is
                // kept between the prompt and the answer.
                contact = (ContactEntry) groupList.getValue(getContentArea().getFocus());

                try {
                    App.messenger.deleteContact(contact);
                } catch (IOException e) {
                    // A failed delete is only printed; the list is still clamped and reloaded.
                    e.printStackTrace();
                }

                // Clamps before reload so the focus does not point past the end of a list that
                // lost a row.
                getContentArea().clampFocus();
                getContentArea().reload();
                break;
        }
    }

    public void onTextChanged(SearchBox sender, String from, String to) {
        ScrollingObjectPlane plane = getContentArea();

        // Focus goes back to the first row before the reload, so it stays inside a list that
        // shrank; then sync the offset, then move, so scrolling works on the filtered list.
        plane.setFocus(0);
        plane.reload();
        plane.syncOffset();
        if (plane.size() > 0) plane.move(false);
    }
 
    /**
     * Drops the menu entries when the screen is disposed.
     */
    protected void onDispose(int causedBy) {
        groups.removeAllElements();
        groups = null;
    }
}
