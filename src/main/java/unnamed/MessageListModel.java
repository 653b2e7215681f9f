/*
 * Adapts stored conversation records into list rows. size reports at least 1, so an empty store
 * shows one "You have no messages." panel. Otherwise getItem loads the record at the index within
 * the full key range of index 0 and builds a MessageRow. Each load registers a screen with
 * RequestRegistry to get the id the row carries.
 */
package unnamed;

public class MessageListModel extends BaseRecordStore {
  public MessageListModel(RecordIndex store) {
    super(store);
  }

  public Item2 load(IndexedRecord item) {
    Conversation contact = (Conversation)item;
    int conversationId;
    // groupId 1 registers screen 30 under the owner. Any other groupId registers screen 29 under
    // the conversation key.
    if (contact.groupId == 1) {
      conversationId = RequestRegistry.getInstance().register(
        ScreenFactory.createScreen(30), contact.owner, 1);
    }
    else {
      conversationId = RequestRegistry.getInstance().register(
        ScreenFactory.createScreen(29), contact.key, 1);
    }

    ObjectKey itemOID = contact.address.contactId;
    try
    {
      // Looks up the contact by hash in index 7, using an exact range. If found, its key replaces
      // the address key; on any failure the address key stays.
      BaseObject cont = 
        (ContactEntry)App.messenger.contacts.getRecordInRange((byte)7, itemOID
        .computeHash(), itemOID
        .computeHash(), 0);
      if (cont != null)
        itemOID = cont.key;
    }
    catch (Exception e)
    {
    }
    boolean flag = false;
    // The counter shows groupId unless there are unread messages. Example: groupId 3 with 2 unread
    // gives counter 2 and sets the highlight flag.
    int counter = contact.groupId;
    if (contact.unreadCount > 0) {
      counter = contact.unreadCount;
      flag = true;
    }

    // lastSeen is multiplied by 1000 to turn seconds into milliseconds for formatting.
    MessageRow row = new MessageRow(conversationId, 
      contact.address.displayName, contact.detail, contact.label, 
      TimeFormat.formatTimestamp(contact.lastSeen * 1000L), counter, 
      flag, contact.online, 
      itemOID);
    // Row flags: 16 for groupId above 1, otherwise 4; 8 when online; 0x20 always. All are ORed
    // with the default flag.
    row.setIndex(MenuScreen.DEFAULT_FLAG.intValue() | ((contact.groupId > 1) ? 16 : 4) | 
      (contact.online ? 8 : 0) | 0x20);
    return row;
  }

  public Object getValue(int index)
  {
    try
    {
      // The range 0 to Long.MAX_VALUE-1 matches the one size and getItem count over. Any failure
      // gives null.
      return store.getRecordInRange((byte)0, 0L, 
        9223372036854775806L, index);
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public Item2 getItem(int index)
  {
    if (store.countInRange((byte)0, 0L, 9223372036854775806L) 
      == 0) {
      TextPanel empty = new TextPanel(0, 0, Layout.margin, 
        -1, "You have no messages.");
      empty.setInteractive(false);
      return empty;
    }
    try {
      // A failed load or a null record yields a null item.
      return load((IndexedRecord)getValue(index));
    } catch (Exception e) {
    }
    return null;
  }

  public int size() {
    return Math.max(
      store.countInRange((byte)0, 0L, 
      9223372036854775806L), 1);
  }
}
