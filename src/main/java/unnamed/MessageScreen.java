/*
 * Shows one stored message. onBuild looks up the StoredMessage by the ObjectKey passed as data,
 * marks it read on first view, and lays out sender, recipients, body, subject, an optional photo
 * row and reply, forward and delete actions, plus popup entries for the bottom bar. onCommand maps
 * those command ids to compose dialogs, navigation, deletion through App.messenger, and adding the
 * sender as a contact. When the lookup fails onBuild returns early, leaving fields null, which is
 * why onTopOfStack checks them before use.
 */
package unnamed;

import java.util.Vector;

public class MessageScreen extends Screen {
    StoredMessage message;
    private MenuItem senderLabel;
    private RecipientField recipientField;
    private Vector menuItems;
    /**
     * When set, onDispose clears the SearchRegistry search registered under this key.
     */
    ObjectKey pendingAddress;

    protected void onDispose(int i) {
        senderLabel = null;
        recipientField = null;
        menuItems = null;
        message = null;
        if (pendingAddress != null) SearchRegistry.clearSearch(pendingAddress);
        pendingAddress = null;
    }

    public int getMode() {
    return 43;
    }

    public String getTitle() {
    return "Message";
    }

    public void onCommand(int command) {
        switch (command) {
        case 10:
            // Command 10 loads the message into a fresh compose dialog with false, 11 with true;
            // Reply sends 10 only when there are several recipients, otherwise Reply sends 11 like
            // Reply to all.
            createDialog((ContactEntry) null).loadMessage(message, false);
            break;
        case 11:
            createDialog((ContactEntry) null).loadMessage(message, true);
            break;
        case 12:
            // Opens the first media entry's mediaId in screen 43; only rows and entries added when
            // media is non-empty send 12.
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(43), message.media[0].mediaId, 1, App.canvas);
            break;
        case 13:
            // Forward opens a compose dialog with no contact, copies the message texts, and
            // attaches only the first media entry when there is one.
            MessageCompose compose = createDialog((ContactEntry) null);
            compose.setBody(message.subject);
            compose.setSubject(message.body);

            if (message.media != null && message.media.length > 0) {

                compose.setAttachment(message.media[0]);

            }
            break;
        case 14:
            // Yes sends 15, which does the delete; No sends 0.
            ChoiceMenu choiceMenu = new ChoiceMenu("Are you sure you want to delete this message?", 1);

            choiceMenu.addItem("Yes", 15);
            choiceMenu.addItem("No", 0);

            ((StackCanvas) App.canvas).pushItem(choiceMenu);
            break;
        case 15:
            try {
                App.messenger.deleteMessage(message);
                // With the conversation hash as both bounds of the range, the count is the
                // messages still stored for that conversation; at zero the conversation entry is
                // removed as well.
                if (0 == App.messenger.messages.countInRange((byte) 2, message.conversation.computeHash(), message.conversation.computeHash())) {
                    App.messenger.removeConversation((Conversation)App.messenger.conversations.findEntry(message.conversation));
                }
                // Only full success pops the screen; any exception shows an info message and keeps
                // it open.
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
            } catch (Exception ex) {
                MessengerMidlet.showInfo("That action didn't work out. Try it again later.");
            }
            break;
        case 16:
            Navigator.getInstance().pushWithData(ScreenFactory.createScreen(28), message, 1, App.canvas);
            break;
        case 17:
            // Select, Go to URL and Call number all send 17, which passes handleKey arguments 0
            // and 8 to the content area's item.
            this.getContentArea().getItem().handleKey(0, 8, App.canvas);
            break;
        case 19:
            this.sendMessage(message.sender.contactId);
            break;
        case 20:
            try {
                // Builds the contact from the sender's id, type and display name with null for the
                // third argument; success is reported through showError.
                App.messenger.createContact(message.sender.contactId, message.sender.contactType, null, message.sender.displayName);
                MessengerMidlet.showError("Contact added");
            } catch (Exception ex) {
                MessengerMidlet.showInfo("Adding that contact failed for some reason. Sorry!");
            }
            break;
        }
    }

    protected void onBuild(int i, Object o) {
        try {
        // A lookup exception leaves the screen empty, as the null case below does.
        message = (StoredMessage)App.messenger.messages.findEntry((ObjectKey) o);
        } catch (Exception ex) {
            return;
        }
        // A message no longer stored leaves the screen empty too.
        if (message == null) return;

        // Bit 4 of flags marks the message as read. The first view sets it, stores the record,
        // sends an acknowledgement and lowers the conversation's unread count without going below
        // zero. Any exception is only printed and the screen is still built.
        if (0 == (message.flags & 4)) {
            message.flags |= 4;
            try {
                App.messenger.messages.addRecord(message);
                App.messenger.sendMessageAck(message);
                Conversation conversation = (Conversation)App.messenger.conversations.findEntry(message.conversation);
                if (conversation != null) {
                    if (conversation.unreadCount > 0) {
                        conversation.unreadCount--;
                    }
                    App.messenger.conversations.addRecord(conversation);
                }
                App.messenger.updateUnreadBadge();
                // The top bar icon stays visible while any unread count remains after the badge
                // update.
                Screen.topBar.setShowIcon101(0 != App.messenger.getUnreadCount());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        getContentArea().addItem(senderLabel = new MenuItem(11, message.sender.describe(), null, 38));
        senderLabel.setSecondaryIconId(TabIcons.getTabIndexFor(message.sender));
        // Multiplying by 1000L makes the product long, so the value passed for formatting is 1000
        // times the stored timestamp.
        senderLabel.setTrailingText(TimeFormat.formatTimeOrDate(message.timestamp * 1000L, true));
        senderLabel.setLevel(3);
        getContentArea().addItem(recipientField = new RecipientField(message.recipients, 16));
        // This index is what RecipientField.getCount later returns.
        recipientField.setIndex(5);
        getContentArea().addItem(new Divider(13750737, 0));
        TextPanel textPanel;
        if (message.body != null && message.body.length() > 0) {
            getContentArea().addItem(textPanel = new TextPanel(0, 0, Layout.margin, -1, message.body));
            textPanel.setInteractive(false);
            textPanel.setTextColor(7017951);
        }
        if (message.subject != null && message.subject.length() > 0) {
            // The subject is not put in a TextPanel; ChatTextFormatter wraps it into the content
            // area at the layout margin.
            ChatTextFormatter.wrapText(message.subject, Layout.margin, getContentArea());
        }
        getContentArea().addItem(new Divider(13750737, 0));
        // Only media[0] is used for the photo row and entries; its size label comes from
        // TextUtils.formatSize.
        boolean hasPhoto = message.media.length > 0;
        MenuItem menuItem;
        if (hasPhoto) {
            getContentArea().addItem(menuItem = new MenuItem(12, "View photo (" + TextUtils.formatSize(message.media[0].size) + ")", null, 46));
            menuItem.setLevel(33);
        }
        if (message.recipients.length > 1) {
            getContentArea().addItem(menuItem = new MenuItem(11, "Reply to all", null, 39));
            menuItem.setLevel(33);
            getContentArea().addItem(menuItem = new MenuItem(10, "Reply", null, 40));
            menuItem.setLevel(33);
        } else {
            getContentArea().addItem(menuItem = new MenuItem(11, "Reply", null, 40));
            menuItem.setLevel(33);
        }
        getContentArea().addItem(menuItem = new MenuItem(13, "Forward", null, 41));
        menuItem.setLevel(33);
        getContentArea().addItem(menuItem = new MenuItem(14, "Delete", null, 42));
        menuItem.setLevel(33);
        // The same command can appear more than once with different bits, such as Forward and
        // Delete with 2 and 4; an extra Reply all with bit 2 is added only for several recipients.
        menuItems = new Vector();
        menuItems.addElement(new Object[] {
            new Integer(17), "Select", new Integer(32)});
        menuItems.addElement(new Object[] {
            new Integer(17), "Go to URL", new Integer(8)});
        menuItems.addElement(new Object[] {
            new Integer(17), "Call number", new Integer(16)});
        menuItems.addElement(new Object[] {
            new Integer(10), "Reply", new Integer(2)});
        menuItems.addElement(new Object[] {
            new Integer(11), "Reply all", new Integer(4)});
        if (message.recipients.length > 1) {
            menuItems.addElement(new Object[] {
                new Integer(11), "Reply all", new Integer(2)});
        }
        menuItems.addElement(new Object[] {
            new Integer(16), "View details", new Integer(4)});
        if (hasPhoto) {
            menuItems.addElement(new Object[] {
                new Integer(12), "View picture", new Integer(2)});
            menuItems.addElement(new Object[] {
                new Integer(12), "View picture", new Integer(4)});
        }
        menuItems.addElement(new Object[] {
            new Integer(19), "View profile", new Integer(2)});
        menuItems.addElement(new Object[] {
            new Integer(20), "Add to contacts", new Integer(2)});
        menuItems.addElement(new Object[] {
            new Integer(13), "Forward", new Integer(2)});
        menuItems.addElement(new Object[] {
            new Integer(13), "Forward", new Integer(4)});
        menuItems.addElement(new Object[] {
            new Integer(14), "Delete", new Integer(2)});
        menuItems.addElement(new Object[] {
            new Integer(14), "Delete", new Integer(4)});
        menuItems.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        if (menuItems != null) {
            Screen.bottomBar.popup.setItems(menuItems);
        }
        // Widths are measured each time the screen comes to the top, and measuring resets the
        // marquee, so it restarts from the start. An empty screen (no message) has no field.
        if (recipientField != null) {
            recipientField.measureContent();
        }
    }

    public void onHide() {
        super.onHide();
        // The content area is laid out again each time this screen is hidden.
        contentArea.layout();
    }
}
