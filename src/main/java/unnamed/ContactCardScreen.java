/*
 * Shows one contact as a card. onBuild takes the ContactEntry passed as data and lays out a header
 * list of its name and stored attribute strings. It then adds action rows, each present only when
 * the matching attribute or contact type exists, and prepares popup entries that onTopOfStack
 * hands to the shared bottom bar. onCommand turns command ids from those rows and from
 * confirmation dialogs into navigation, dialogs, or flag changes saved through App.messenger.
 * Block, Unblock and Delete each open a ChoiceMenu whose answers come back into onCommand as
 * further ids, and the dialog field holds the open menu so the No answer can remove it.
 */
package unnamed;

import java.util.Vector;

public class ContactCardScreen extends Screen {
    /**
     * Set by onBuild from the data object and cleared by onDispose; most command cases read it, so
     * commands only make sense between those two calls.
     */
    private ContactEntry contact;
    /**
     * Popup entries as {command id, label, bit} arrays ending with MenuScreen.SEPARATOR, handed to
     * the bottom bar each time the screen returns to the top.
     */
    private Vector menuItems;
    private ChoiceMenu dialog;
    /**
     * Created only when attribute 1 is present; cases 19 and 22 relabel it in place after changing
     * the blocked flag.
     */
    MenuItem blockCommand = null;
    /**
     * Rows of the header list; cases 19 and 22 replace its first element and hand the vector back
     * to itemList.
     */
    private Vector items;
    private RowList itemList;


    public int getMode() {
        return 12;
    }

    public String getTitle() {
        return contact == null ? "" : contact.getDisplayName();
    }

    protected void onBuild(int i, Object o) {
        MenuItem menuItem;
        contact = (ContactEntry) o;
        // The header always starts with the display name, so items is never empty here and the
        // size check below always passes.
        items = new Vector(4);
        items.addElement(new ListItem(contact.getDisplayName(), AppFont.SMALL_BOLD));
        if (contact.attributes.hasValue((byte) 4)) items.addElement(new ListItem(contact.attributes.getString((byte) 4)));
        if (contact.attributes.hasValue((byte) 5)) {
            // A value for attribute 5 is preceded by an extra row built from an Integer rather
            // than from text.
            items.addElement(new ListItem(new Integer(13)));
            items.addElement(new ListItem(contact.attributes.getString((byte) 5)));
        }
        if (items.size() > 0) {
            itemList = new RowList(items, true, true);
            getContentArea().addItem(itemList);
        }
        getContentArea().addItem(new Divider());
        // Each level below ORs MenuScreen.DEFAULT_FLAG with one bit, equal to the third element of
        // the popup entry for the same command: 8 View Profile, 16 new message, 2 SMS, 4 email, 32
        // Edit, 64 Block, 128 Unblock, 256 Delete.
        if (contact.attributes.hasValue((byte) 1)) {
            getContentArea().addItem(menuItem = new MenuItem(23, "View Profile", "", 12));
            menuItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 8);
        }
        if (contact.attributes.hasValue((byte) 1)) {
            // The label is the attribute-1 string itself and the icon comes from TabIcons for this
            // contact; choosing it sends command 16, which opens a compose dialog for the contact.
            getContentArea().addItem(menuItem = new MenuItem(16, contact.attributes.getString((byte) 1), "", TabIcons.getTabIndexFor(contact)));
            menuItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 16);
        }
        if (contact.attributes.hasValue((byte) 2)) {
            getContentArea().addItem(menuItem = new MenuItem(17, contact.attributes.getString((byte) 2), "", 6));
            menuItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 2);
        }
        if (contact.attributes.hasValue((byte) 3)) {
            getContentArea().addItem(menuItem = new MenuItem(18, contact.attributes.getString((byte) 3), "", 5));
            menuItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 4);
        }
        getContentArea().addItem(new Divider());
        // Edit is offered only for contact types 0 and 2.
        if (contact.type == 0 || contact.type == 2) {
            getContentArea().addItem(menuItem = new MenuItem(12, "Edit", "", 23));
            menuItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 32);
        }
        if (contact.attributes.hasValue((byte) 1)) {
            blockCommand = new MenuItem(13, "Block", "", 2);
            blockCommand.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 64);
            // Bit 8 of flags marks the contact as blocked; cases 19 and 22 set and clear it, and
            // here the row starts in the matching Block or Unblock state.
            if ((contact.flags & 8) > 0) {
                blockCommand.setLabel("Unblock");
                blockCommand.setIconId(3);
                blockCommand.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 128);
            }
            // Block here and Delete below are both added disabled.
            blockCommand.setEnabled(false);
            getContentArea().addItem(blockCommand);
        }
        getContentArea().addItem(menuItem = new MenuItem(15, "Delete", "", 4));
        menuItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 256);
        menuItem.setEnabled(false);
        // Popup SMS and email entries are gated on non-empty strings, while the rows above use
        // hasValue; Block and Unblock are both always added and differ only in bit 64 or 128.
        String s2 = contact.attributes.getString((byte) 2);
        String s3 = contact.attributes.getString((byte) 3);
        menuItems = new Vector();
        if (contact.type == 2) {
            menuItems.addElement(new Object[] {
                new Integer(16), "New message", new Integer(16)
            });
        }
        if (s2 != null && s2.length() > 0) {
            menuItems.addElement(new Object[] {
                new Integer(17), "New SMS", new Integer(2)
            });
        }
        if (s3 != null && s3.length() > 0) {
            menuItems.addElement(new Object[] {
                new Integer(18), "New email", new Integer(4)
            });
        }
        menuItems.addElement(new Object[] {
            new Integer(13), "Block", new Integer(64)
        });
        menuItems.addElement(new Object[] {
            new Integer(13), "Unblock", new Integer(128)
        });
        menuItems.addElement(new Object[] {
            new Integer(23), "View Profile", new Integer(8)
        });
        menuItems.addElement(new Object[] {
            new Integer(12), "Edit", new Integer(32)
        });
        menuItems.addElement(new Object[] {
            new Integer(15), "Delete", new Integer(256)
        });
        menuItems.addElement(MenuScreen.SEPARATOR);
        getContentArea().setSmartScroll(false);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        // The null check skips setting the popup before onBuild has run and after onDispose.
        if (menuItems != null) Screen.bottomBar.popup.setItems(menuItems);
    }

    public void onCommand(int x) {
        switch (x) {
        case 12:
            // Edit pushes screen 11 with this contact as its data.
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(11), contact, 1, App.canvas);
            break;
        case 13:
            String messageText;
            // The Yes answer depends on the current state: 22 unblocks and 19 blocks; No is 20 in
            // both cases and only removes the dialog.
            if ((contact.flags & 8) > 0) {
                messageText = MessageFormat.formatPlaceholder("Unblock %1?", 1, contact.getDisplayName(), 0);
                dialog = new ChoiceMenu(messageText, 1);
                dialog.addItem("Yes", 22);
                dialog.addItem("No", 20);
                ((StackCanvas) App.canvas).pushItem(dialog);
            } else {
                // block
                messageText = MessageFormat.formatPlaceholder("Block %1? If you block this contact they won't be able to send you Linkpad messages. Block anyway?", 1, contact.getDisplayName(), 0);
                dialog = new ChoiceMenu(messageText, 1);
                dialog.addItem("Yes", 19);
                dialog.addItem("No", 20);
                ((StackCanvas) App.canvas).pushItem(dialog);
            }
            break;
        case 15:
            // Yes sends 21, which performs the delete; No sends 20.
            messageText = MessageFormat.formatPlaceholder("Are you sure you want to delete %1?", 1, contact.getDisplayName(), 0);
            dialog = new ChoiceMenu(messageText, 1);
            dialog.addItem("Yes", 21);
            dialog.addItem("No", 20);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;
        // Commands 16, 17 and 18 come from the new message, SMS and email rows; the latter two
        // pass 8 or 4 to createDialog along with the contact.
        case 16:
            this.createDialog(contact);
            break;
        case 17:
            this.createDialog(contact, 8);
            break;
        case 18:
            this.createDialog(contact, 4);
            break;
        case 19:
            // Block sets bit 8 and saves; a save failure is only printed, and the row is still
            // relabelled to Unblock with icon 3 and level bit 128.
            contact.flags |= 8;
            try {
                App.messenger.saveContact(contact);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            blockCommand.setLabel("Unblock");
            blockCommand.setIconId(3);
            blockCommand.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 128);
            // The first header row, which showed the display name, is replaced and setRows
            // redisplays the changed vector.
            items.setElementAt(new ListItem(new Integer(15)), 0);
            itemList.setRows(items);
            break;
        case 20:
            ((StackCanvas) App.canvas).removeItem(dialog);
            break;
        case 21:
            try {
                // If deleting or reloading throws, the error is logged, the user is told, and
                // break leaves the confirmation open with this screen in place.
                App.messenger.deleteContact(contact);
                getContentArea().reload();
            } catch (Exception ex) {
                Log.log("Exception thrown in ContactsCardScreen.command(COMMAND_DELETE_OK) " + ex.getClass().getName() + " " + ex.getMessage());
                MessengerMidlet.showInfo("Something went wrong with that delete, check back in a moment and try again");
                break;
            }
            ((StackCanvas) App.canvas).removeItem(dialog);
            messageText = MessageFormat.formatPlaceholder("%1 has been deleted.", 1, contact.getDisplayName(), 0);
            dialog = new ChoiceMenu(messageText, 3);
            Navigator.getInstance().pop(1);
            Navigator.getInstance().updateTop(App.canvas);
            ((StackCanvas) App.canvas).pushItem(dialog);
            break;
        // Unblock mirrors case 19: clear bit 8, save, restore the Block label, icon 2 and level
        // bit 64, and replace the first header row.
        case 22:
            // unblock
            contact.flags &= ~8;
            try {
                App.messenger.saveContact(contact);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            blockCommand.setLabel("Block");
            blockCommand.setIconId(2);
            blockCommand.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 64);
            items.setElementAt(new ListItem(new Integer(14)), 0);
            itemList.setRows(items);
            break;
        case 23:
            // View Profile sends 23, which hands the contact's targetOid to sendMessage.
            sendMessage(contact.targetOid);
            break;
        default:
            break;
        }
    }

    protected void onDispose(int i) {
        // Drops all references; both vectors are emptied before being released.
        contact = null;
        menuItems.removeAllElements();
        menuItems = null;
        items.removeAllElements();
        items = null;
        blockCommand = null;
        itemList = null;
    }
}
