/*
 * Presents stored messages as list rows, either as a composite view chosen by mode or as the
 * messages of one conversation. A "Retrieve older messages" row comes first when the
 * conversation's groupId exceeds the number of messages stored locally. getValue and countRecords
 * read the same index range: index 2 by conversation hash, index 7, or index 4 from 1 upward. load
 * turns each record into a MessageItem with icon flags. For a conversation, loadNextPage requests
 * up to 20 more messages, onResult files them and reloads the view, and onError resets the count
 * from storage.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class MessageFolderList extends BaseRecordStore implements ResultListener {
    /**
     * When true, row 0 is the retrieve row, and getValue and size shift by one.
     */
    private boolean hasOlder = false;
    private ObjectKey folder;
    private int mode;
    /**
     * Offset of the next page request: messages stored or already requested for this conversation.
     */
    private int loadedCount;
    private ScrollingObjectPlane view;
    /**
     * Bottom-bar slot handed the page request's id.
     */
    private int slot;
    /**
     * Used as the item flags in every mode other than 0 and 2.
     */
    private int defaultType;
    /**
     * Action id given to the retrieve row.
     */
    private int olderIndex;

    // a composite of all messages
    public MessageFolderList(ScrollingObjectPlane view, RecordIndex index, int mode, int defaultType) {
        // folder stays null here, so getValue and countRecords choose their range by mode.
        super(index);
        this.view = view;
        this.mode = mode;
        hasOlder = false;
        this.defaultType = defaultType;
    }

    public MessageFolderList(ScrollingObjectPlane view, RecordIndex index, ObjectKey folder, int olderIndex, int slot) {
        super(index);
        this.view = view;
        this.folder = folder;
        this.olderIndex = olderIndex;
        this.slot = slot;
        loadedCount = countRecords();
        int total = countRecords();
        try {
            Conversation folderObject = (Conversation) App.messenger.conversations.findEntry(folder);
            // groupId is compared as the conversation's total. Example: groupId 50 with 30 stored
            // shows the retrieve row. A failed lookup leaves it hidden.
            if(folderObject.groupId > total) {
                hasOlder = true;
            }
        }
        catch (Exception wtf) {
            wtf.printStackTrace();
        }
        // Conversation rows open screen 30 and are not refreshed in load.
        mode = 0;
    }

    public Item2 load(IndexedRecord entry) {
        StoredMessage message = (StoredMessage) entry;
        int itemFlags;
        // Modes 0 and 2 register screen 30 with the message key; every non-zero mode also calls
        // refreshText, and mode 2 marks the item selected.
        if(mode == 0 || mode == 2) {
            itemFlags = RequestRegistry.getInstance().register(ScreenFactory.createScreen(30), message.key, 1);
        }
        else {
            itemFlags = defaultType;
        }
        MessageItem f = new MessageItem(message, itemFlags);
        if(mode != 0) {
            f.refreshText();
        }
        if(mode == 2) {
            f.setSelected(true);
        }
        // "1 | x" is always 1, so the recipient count never changes the flags.
        int rowFlags = 1 | (message.recipients.length > 0 ? 1 : 0) | 0x20;
        try {
            // Bit 4 (add to contacts) marks a sender who is not a local contact and bit 8 one who is;
            // a lookup failure sets neither.
            if(!App.messenger.hasLocalContact(message.sender.contactId.computeHash())) {
                rowFlags |= 4;
            }
            else {
                rowFlags |= 8;
            }
        }
        catch (Exception ignored) {
        }
        // Bit 2 marks attachments and 0x10 a sender of contact type 2; 0x20 is always set.
        if(message.media.length > 0) {
            rowFlags |= 2;
        }
        if(message.sender.contactType == 2) {
            rowFlags |= 0x10;
        }
        f.setFlags(rowFlags);
        return f;
    }

    public void loadNextPage() {
        try {
            int total = ((Conversation) App.messenger.conversations.findEntry(folder)).groupId;
            int remaining = total - loadedCount;
            // Example: total 50 with 30 loaded requests 20 from offset 30; total 45 requests 15.
            int chunk = Math.min(remaining, 20);
            // This object receives the outcome through onResult or onError.
            Screen.bottomBar.requestInputAt(App.messenger.requestProfileData(this, folder, loadedCount, chunk), slot);
            // The count advances before any result arrives; onError sets it back.
            loadedCount += chunk;
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    public Object getValue(int index) {
        try {
            if(hasOlder) {
                // With the retrieve row at index 0, row n reads record n - 1.
                index--;
            }
            if(folder != null) {
                return store.getRecordInRange((byte) 2, folder.computeHash(), folder.computeHash(), index);
            }
            else if(mode == 1) {
                return store.getRecordInRange((byte) 7, 0, Long.MAX_VALUE, index);
            }
            return store.getRecordInRange((byte) 4, 1, Long.MAX_VALUE, index);
        }
        catch (Exception e) {
            // A null here makes load throw, and getItem's catch then returns null for that row.
            return null;
        }
    }

    public Item2 getItem(int index) {
        // Zero size implies hasOlder is false, so the non-interactive empty panel is the only row.
        if(size() == 0) {
            if(index == 0) {
                TextPanel text = new TextPanel(0, 0, Layout.margin, -1,
                        mode == 0 ?
                                "Nothing to see here, this shouldn't happen. Sorry." :
                                "This folder is currently empty"
                );
                text.setInteractive(false);
                return text;
            }
            return null;
        }
        try {
            // add missing history
            if(index == 0 && hasOlder) {
                return new FocusableItem(olderIndex, "Retrieve older messages", "", -1);
            }
            return load((IndexedRecord) getValue(index));
        }
        catch (Exception e) {
            return null;
        }
    }

    public int countRecords() {
        int total;
        if(folder != null) {
            // Same ranges as getValue, so size and row lookups stay in step.
            total = store.countInRange((byte) 2, folder.computeHash(), folder.computeHash());
        }
        else if(mode == 1) {
            // Mode 1 counts range 7, the range getValue reads.
            total = store.countInRange((byte) 7, 0, Long.MAX_VALUE);
        }
        else {
            total = store.countInRange((byte) 4, 1, Long.MAX_VALUE);
        }
        return total;
    }

    public int size() {
        if(hasOlder) {
            return 1 + countRecords();
        }
        return countRecords();
    }

    public void onError(byte id, String errorMessage) {
        // The wait indicator ends, one navigator entry is popped, and a choice menu shows the
        // error text.
        Screen.bottomBar.endWait();
        // The failed page was never stored, so the count goes back to the messages stored.
        loadedCount = countRecords();
        Navigator.getInstance().pop(1);
        Navigator.getInstance().updateTop(App.canvas);
        StackCanvas canvas = (StackCanvas) App.canvas;
        canvas.pushItem(new ChoiceMenu(errorMessage, 2));
    }

    // stores a page of older messages
    public void onResult(Object descriptor) {
        Vector upgrade = (Vector) descriptor;
        // Element 1 of the result holds the fetched messages, each filed under this folder without
        // further flags.
        StreamableObject[] records = (StreamableObject[]) upgrade.elementAt(1);
        for(int i = 0; i < records.length; i++) {
            Message y = (Message) records[i];
            App.messenger.receiveMessage(y.header.status, y.header.senderName, y.header.senderOid, y.header.senderType, y.body, y.title, y.attachments, y.header.replyType, y.key, folder, y.header.recipients, y.header.messageType, y.header.timeSent, false, -1, -1, y.revision);
        }
        try {
            int total = ((Conversation) App.messenger.conversations.findEntry(folder)).groupId;
            int remaining = total - loadedCount;
            // hasOlder stays true until the loaded count reaches the total, so the retrieve row
            // remains for further pages.
            if(remaining <= 0) {
                hasOlder = false;
            }
        }
        catch (Exception x) {
            x.printStackTrace();
        }
        // Reloading lets size and rows pick up the newly stored messages before command 22 runs
        // and the wait ends.
        view.reload();
        App.canvas.handleCommand(22);
        Screen.bottomBar.endWait();
    }
}
