/*
 * Shows the contacts from App.messenger.contacts in a scrolling list and acts on the focused entry
 * through numbered commands. onBuild wraps the contacts in a ContactListModel, gives it to the
 * content area and builds the popup entries, which onTopOfStack installs in the bottom bar
 * whenever the screen returns to the top. Block, unblock and delete first push a yes/no ChoiceMenu
 * whose choices carry command ids with their own cases in the same switch. The dialog field holds
 * the shown menu so that command 18 can remove it. A change in the search box resets focus and
 * reloads the list.
 */
package unnamed;

import java.util.Vector;

/**
 * Displays a list of contacts.
 */

public class AllContactsScreen extends Screen implements TextChangeListener {
    /** a dialog */
    private ChoiceMenu dialog;

    /** menu entries shown in the bottom bar */
    private Vector menuItems;

    /** the contact list */
    ContactListModel menu;

    public int getMode () {
        return 19;
    }

    public String getTitle () {
        return "all";
    }

    /**
     * Each contact command reads the entry at the content area's focus index from its store, which
     * is the ContactListModel set in onBuild, so onBuild must have run first.
     */
    public void onCommand (int command) {
        switch (command) {
        case 19:
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(1), null, 1, App.canvas);
            break;

        case 22:
            // Commands 22, 12 and 21 all open createDialog for the focused contact and differ only
            // in the extra argument: 4 for 22, none for 12, and 8 for 21.
            createDialog((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus()), 4);
            break;
        case 12:
            createDialog((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus()));
            break;
        case 21:
            createDialog((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus()), 8);
            break;

        case 13:
            sendMessage (((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).targetOid);
            break;

        case 14:
            // The prompt is filled with the focused contact's display name. Yes carries 20, which
            // sets the flag, and No carries 18, which only closes this menu.
            String msg = MessageFormat.formatPlaceholder("Block %1? If you block this contact they won't be able to send you Quillo messages. Block anyway?", 1, ((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).getDisplayName(), 0);
            dialog = new ChoiceMenu(msg, 1);
            dialog.addItem("Yes", 20);
            dialog.addItem("No", 18);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;

        case 15:
            msg = MessageFormat.formatPlaceholder("Unblock %1?", 1, ((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).getDisplayName(), 0);
            dialog = new ChoiceMenu(msg, 1);
            // Command 21 already means New SMS on this screen, so the unblock Yes choice carries
            // 23.
            dialog.addItem("Yes", 23);
            dialog.addItem("No", 18);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;

        case 16:
            msg = MessageFormat.formatPlaceholder("Are you sure you want to delete %1?", 1, ((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).getDisplayName(), 0);
            dialog = new ChoiceMenu(msg, 1);
            dialog.addItem("Yes", 17);
            dialog.addItem("No", 18);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;

        case 17:
            // The contact is read before deleteContact so that its display name is still available
            // for the notice afterwards.
            ContactEntry contact = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());
            try {
                App.messenger.deleteContact (contact);
                // The focus is clamped before reload because the list is now one entry shorter and
                // the old index may point past its end.
                getContentArea().clampFocus();
                getContentArea().reload();
            } catch (Exception e) {
                // A failed delete is logged and told, instead of the "has been deleted" notice.
                Log.log("Exception thrown in ContactsAll.command(COMMAND_DELETE_OK) "+e.getClass().getName()+" "+e.getMessage());
                MessengerMidlet.showInfo("Something went wrong with that delete, check back in a moment and try again");
                break;
            }
            ((StackCanvas) App.canvas).removeItem(dialog);
            // The confirmation menu is removed while the dialog field still refers to it, and only
            // then is the field given the notice menu. In the other order the confirmation would
            // stay on the canvas, and command 18 would later close the notice instead.
            String dmsg = MessageFormat.formatPlaceholder("%1 has been deleted.", 1, contact.getDisplayName(), 0);
            dialog = new ChoiceMenu(dmsg, 3);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;

        case 18:
            ((StackCanvas) App.canvas).removeItem(dialog);
            break;

        case 20: {
            ContactEntry c4 = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());
            // Blocking only sets the bit with value 8 and saves the contact; 23 clears the same
            // bit. A failed save is printed, but the list is still reloaded with the in-memory
            // change.
            c4.flags |= 8;
            try {
                App.messenger.saveContact(c4);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getContentArea().reload();
            break;
        }
        case 23: {
            ContactEntry c5 = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());
            c5.flags &= ~8;
            try {
                App.messenger.saveContact(c5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getContentArea().reload();
            break;
        }
        case 11: {
            ContactEntry contact2 = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(11), contact2, 1, App.canvas);
            break;
        }
        }
    }

    protected void onBuild (int flags, Object obj) {
        // The model is rebuilt on every build from the current App.messenger.contacts.
        menu = new ContactListModel(App.messenger.contacts);
        menu.setGroupIcon(19);

        ScrollingObjectPlane scroll = getContentArea();
        scroll.setStore(menu, 15);
        menu.setProvider(sideBar);

        /** build out menu */
        menuItems = new Vector();
        // Each entry is an Object[] of command id, label and a further Integer. The ids match the
        // cases in onCommand, so changing one side means changing the other.
        menuItems.addElement(new Object[] {
            new Integer(19), "Add contacts", new Integer(2048)
        });
        menuItems.addElement(new Object[] {
            new Integer(11), "Edit contact",
                new Integer(2)
        });
        menuItems.addElement(new Object[] {
            new Integer(12), "New message",
                new Integer(4)
        });
        menuItems.addElement(new Object[] {
            new Integer(21), "New SMS",
                new Integer(16384)
        });
        menuItems.addElement(new Object[] {
            new Integer(22), "New email",
                new Integer(8192)
        });
        menuItems.addElement(new Object[] {
            new Integer(13), "View profile",
                new Integer(8)
        });
        menuItems.addElement(new Object[] {
            new Integer(14), "Block",
            new Integer(16)
        });
        menuItems.addElement(new Object[] {
            new Integer(15), "Unblock",
            new Integer(32)
        });
        menuItems.addElement(new Object[] {
            new Integer(16), "Delete contact",
            new Integer(64)
        });
        menuItems.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack () {
        super.onTopOfStack();
        // menuItems is null until onBuild runs, so the popup is only replaced once the entries
        // exist.
        if (menuItems != null) bottomBar.popup.setItems(menuItems);
        getContentArea().clampFocus();
        getContentArea().reload();
    }
    
    public void onTextChanged (SearchBox sb, String oldText, String newText) {
        ScrollingObjectPlane scroll = getContentArea();
        // Focus goes back to the first row before the reload because the filtered list can shrink
        // below the old index. move(false) is skipped on an empty list.
        scroll.setFocus(0);
        scroll.reload();
        scroll.syncOffset();
        if (scroll.size() > 0) scroll.move(false);
    }
    
    protected void onDispose (int reason) {}
}
