/*
 * Shows one conversation with a contact, using the stats array that the contact list returns for
 * it. Slot 3 of that array holds pending {Integer sender, String text} entries and slot 4 holds
 * the lines already rendered. onBuild re-adds the rendered lines, then onHide wraps the pending
 * entries into new lines and clears them. Sending appends an entry to slot 3 and calls onHide, so
 * outgoing and incoming text follow one rendering path.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class ChatScreen extends Screen implements ButtonLabels{
    private Object[] chatItems;
    private ImContact contact;
    private ImAccount contactInfo;
    private TapTextBox chatInput;
    
    public int getMode() {
        // Falls back to mode 51 when the contact has no cached account entry.
        return contactInfo == null ? 51 : TabIcons.getTabPosition(contactInfo.iconSet);
    }

    public String getTitle() {
        return "chat";
    }

    protected void onBuild(int commandId, Object commandData) {
        contact = (ImContact) commandData;
        // The account is looked up by the contact's payload and may be null, which getMode allows
        // for.
        contactInfo = (ImAccount) App.messenger.contactList.cachedContacts.get(contact.payload);
        contact.locked = true;
        try {
            App.messenger.contactList.store.addRecord(contact);
        } catch (Exception ex) {
        }
        chatItems = App.messenger.contactList.getStats(contact);
        chatInput = new TapTextBox(-1,
                500,
                0,
                null,
                "IM chat",
                "", false);
        chatInput.setY(DeviceProfile.screenWidth);
        // 12 is also the id that onCommand handles as sending the input text.
        chatInput.setMessageId(12);
        root.addItem(chatInput);
        // Lines rendered earlier go back in first, so onHide below only appends what is still
        // pending.
        Enumeration lines = ((Vector) chatItems[4]).elements();
        while (lines.hasMoreElements()) {
            Item2 line = (Item2) lines.nextElement();
            getContentArea().addItem(line);
        }
        onHide();
    }

    public void onHide() {
        super.onHide();
        Vector buffer = (Vector) chatItems[3];
        Vector errorPool = (Vector) chatItems[4];
        if (buffer != null) {
            // Holds the buffer's lock while it is read and cleared, so other code locking the same
            // Vector waits for the drain to end.
            synchronized (buffer) {
                Vector linesBuffer = new Vector();
                Enumeration msgs = buffer.elements();
                String lastMessage = null;
                while (msgs.hasMoreElements()) {
                    Object[] sm = (Object[]) msgs.nextElement();
                    Integer who = (Integer) sm[0];
                    String text = "";
                    // Sender 0 is the local user and 1 the contact, whose text is also kept for
                    // the ticker. Sender 2 gets only a colour prefix, and any other value is shown
                    // as ???.
                    if (who.intValue() == 0) {
                        // put some stylistic markup
                        text += ChatTextFormatter.charsToString(000, 000, 000) + ChatTextFormatter.emptyPrefix() + "Me: " + ChatTextFormatter.charsToString(000, 000, 000) + ChatTextFormatter.emptySuffix();
                    } else if (who.intValue() == 1) {

                        text += ChatTextFormatter.charsToString(250, 106, 000) + ChatTextFormatter.emptyPrefix() + this.contact.displayText() + ": " + ChatTextFormatter.charsToString(000, 000, 000) + ChatTextFormatter.emptySuffix();
                        lastMessage = (String) sm[1];
                    } else if (who.intValue() == 2) {
                        text += ChatTextFormatter.charsToString(255, 000, 000) + ChatTextFormatter.emptyPrefix();
                    }
                    else{ // any other sender type
                        text += ChatTextFormatter.charsToString(255, 000, 000) + ChatTextFormatter.emptyPrefix() + "???: " + ChatTextFormatter.charsToString(000, 000, 000) + ChatTextFormatter.emptySuffix();
                    }
                    ChatTextFormatter.wrapTextToVector(text + (String) sm[1], Layout.margin, linesBuffer);
                    // Trims the oldest wrapped lines so at most 40 survive; with 43 lines, the
                    // first 3 are removed.
                    if (linesBuffer.size() > 40) {
                        // we can only have 40 lines
                        int diff = linesBuffer.size() - 40;
                        for (int i = 0; i < diff; i++) {
                            linesBuffer.removeElementAt(0);
                        }
                    }
                }
                Enumeration lines = linesBuffer.elements();
                while (lines.hasMoreElements()) {
                    Item2 line = (Item2) lines.nextElement();
                    errorPool.addElement(line);
                    getContentArea().addItem(line);
                    // Removing index 0 from both the pool and the content area keeps them
                    // parallel. A pool of 39 that takes 3 lines ends at 40 after two removals.
                    if (errorPool.size() > 40) {
                        errorPool.removeElementAt(0);
                        getContentArea().removeItemAt(0);
                    }
                }
                buffer.removeAllElements();
                // Slot 1 is set to 0 and the live feed gets 0 once the buffer is emptied.
                chatItems[1] = new Integer(0);
                LiveFeedEntry.updateMessage(contact.label, contact.payload, 0, false, App.messenger.liveFeeds);
                if (lastMessage != null) {
                    chatInput.setTickerText(lastMessage);
                }

                contentArea.scrollToEnd();
                if (contentArea.size() > 0) {
                    contentArea.setFocus(contentArea.size() - 1);
                }
            }
        }
    }

    public void onCommand(int command) {
        switch (command) {
            case 10:
                // Stats are reset before the fields are nulled, since the call needs the contact.
                App.messenger.contactList.resetStats(contact);
                contact = null;
                chatItems = null;
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            case 11:
                chatInput.handleKey(0, 8, App.canvas);
                break;
            case 12:
                ((Vector) chatItems[3]).addElement(new Object[]{new Integer(0), chatInput.getText()});
                // Keeps at most 20 pending entries by dropping the oldest.
                if (((Vector) chatItems[3]).size() > 20) {
                    ((Vector) chatItems[3]).removeElementAt(0);
                }
                App.messenger.contactList.saveStatusMessage(contact.label, contact.payload, chatInput.getText());
                // Renders the new entry at once, the same way as an incoming one.
                onHide();
                // Cleared last because the lines above read the input text.
                chatInput.setText("");
            default:
                break;
        }
    }

    public int getLeftCommand() {
        return 10;
    }

    public int getRightCommand() {
        return 11;
    }

    public String getLeftLabel() {
        return "End chat";
    }

    public String getRightLabel() {
        return "Send new";
    }

    protected void onDispose(int type) {
        chatInput = null;
        chatItems = null;
        contactInfo = null;
    }
    
    public void onTopOfStack() {
        topBar.setShowIcon100(false);
        super.onTopOfStack();
    }
}
