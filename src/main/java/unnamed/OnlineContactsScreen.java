/*
 * Lists contacts from App.messenger.contacts through a ContactListModel given contact type 8, and
 * acts on the focused entry through numbered commands. onBuild builds the model and the popup
 * entries, and onTopOfStack installs those entries in the bottom bar. Block, unblock and delete
 * confirm through a ChoiceMenu kept in the dialog field, whose choices carry command ids handled
 * later in the same switch. onDispose drops the model and the menu entries.
 */
package unnamed;

import java.util.Vector;

/**
 * Displays a list of contacts that are currently online.
 */

public class OnlineContactsScreen extends Screen implements TextChangeListener {
    /** the contact list */
    private ContactListModel menu;

    /** a dialog */
    private ChoiceMenu dialog;

    /** menu entries shown in the bottom bar */
    private Vector menuItems;

    public int getMode () {
        return 14;
    }

    public String getTitle () {
        return "online";
    }

    protected void onBuild (int flags, Object obj) {
        menu = new ContactListModel(App.messenger.contacts);
        // Setting contact type 8 is the one model setup step that differs from
        // AllContactsScreen.onBuild.
        menu.setContactType((byte) 8);
        menu.setGroupIcon(19);

        ScrollingObjectPlane scroll = getContentArea();
        scroll.setStore(menu, 15);
        menu.setProvider(sideBar);

        /** build out menu */
        menuItems = new Vector();
        // This list has no SMS or email entries, so onCommand has no cases for 21 or 22 as menu
        // commands. That leaves 21 free for the unblock Yes choice.
        menuItems.addElement(new Object[] {
            new Integer(19), "Add contacts", new Integer(2048)
        });

        menuItems.addElement(new Object[] {
            new Integer(11), "Edit contact",
                new Integer(2)   });

        menuItems.addElement(new Object[] {
            new Integer(12), "New message",
                new Integer(4)  });

        menuItems.addElement(new Object[] {
            new Integer(13), "View profile",
                new Integer(8)   });

        menuItems.addElement(new Object[] {
            new Integer(14), "Block",
                new Integer(16)  });

        menuItems.addElement(new Object[] {
            new Integer(15), "Unblock",
                new Integer(32)   });

        menuItems.addElement(new Object[] {
            new Integer(16), "Delete contact",
                new Integer(64)   });

        menuItems.addElement(MenuScreen.SEPARATOR);
    }

    /**
     * Each contact case reads the entry at the content area's focus index, so it relies on onBuild
     * having set the store.
     */
    public void onCommand (int command) {
        switch (command) {
        case 12:
            createDialog((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus()));
            break;

        case 13:
            sendMessage (((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).targetOid);
            break;

        case 14:
            String msg = MessageFormat.formatPlaceholder("Block %1? If you block this contact they won't be able to send you Quillo messages. Block anyway?", 1, ((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).getDisplayName(), 0);
            dialog = new ChoiceMenu(msg, 1);
            dialog.addItem("Yes", 20);
            dialog.addItem("No", 18);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;

        case 15:
            msg = MessageFormat.formatPlaceholder("Unblock %1?", 1, ((ContactEntry) getContentArea().store.getValue(getContentArea().getFocus())).getDisplayName(), 0);
            dialog = new ChoiceMenu(msg, 1);
            // The unblock Yes choice carries 21, which clears the bit that command 20 sets.
            dialog.addItem("Yes", 21);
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
            // The contact is read before the delete so that its display name is still available
            // for the notice.
            ContactEntry contact = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());

            try {
                App.messenger.deleteContact (contact);
                getContentArea().clampFocus();
                getContentArea().reload();
            } catch (Exception e) {
                // A failed removal is logged and told, instead of the "has been deleted" notice.
                Log.log("Exception thrown in OnlineFilter.command(COMMAND_DELETE_OK) "+e.getClass().getName()+" "+e.getMessage());
                MessengerMidlet.showInfo("Something went wrong with that delete, check back in a moment and try again");
                break;
            }

            ((StackCanvas) App.canvas).removeItem(dialog);
            // The confirmation is removed while the dialog field still refers to it, and only then
            // does the field take the notice menu. Command 18 then closes the notice.
            String dmsg = MessageFormat.formatPlaceholder("%1 has been deleted.", 1, contact.getDisplayName(), 0);
            dialog = new ChoiceMenu(dmsg, 3);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;

        case 18:
            ((StackCanvas) App.canvas).removeItem(dialog);
            break;

        case 11: {
            ContactEntry c3 = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(11), c3, 1, App.canvas);
            break;
        }
        case 20: {
            ContactEntry c4 = (ContactEntry) getContentArea().store.getValue(getContentArea().getFocus());
            // The bit with value 8 is set and saved. A failed save is only printed, and the list
            // reloads with the in-memory change either way.
            c4.flags |= 8;
            try {
                App.messenger.saveContact(c4);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getContentArea().reload();
            break;
        }
        case 21: {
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
        case 19:
            // As the last case, this one needs no break.
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(1), null, 1, App.canvas);
        }
    }
    
    public void onTextChanged (SearchBox sb, String oldText, String newText) {
        ScrollingObjectPlane scroll = getContentArea();
        scroll.setFocus(0);
        scroll.reload();
        scroll.syncOffset();
        if (scroll.size() > 0) scroll.move(false);
    }
    
    public void onTopOfStack () {
        super.onTopOfStack();
        // menuItems is null before onBuild and after onDispose, so the check keeps the popup from
        // being set to null.
        if (menuItems != null)
            bottomBar.popup.setItems(menuItems);
    }
    
    protected void onDispose (int reason) {
        // Disposal expects onBuild to have run, because menuItems is cleared without a null check.
        menu = null;
        menuItems.removeAllElements();
        menuItems = null;
    }
}
