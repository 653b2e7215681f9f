/*
 * Supplies the rows of a scrolling list of IM contacts read from the shared contact store, with an
 * add-buddy menu item at row 0 and a divider at row 1 ahead of the stored contacts. The
 * constructor gathers the accounts to watch: either the one passed in or the account wrapped by
 * each transport record with type code 1. Whether any of those accounts is online decides between
 * the contact rows and a single status panel. size, getItem and getValue share the two-row offset
 * and the same filter: a screen-name range once setScreenName is called, a per-account range in
 * single mode, otherwise the whole store.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

// list of IM buddies, led by an "Add IM Buddy" item and a divider
public class ImBuddyMenu implements SelectableList {
    /**
     * True only when built for one given account; it switches getValue and size to that account's
     * range and makes getServiceType return 4.
     */
    private final boolean singleMode;
    private final SortedRecordStore store;
    private final Vector buddies;
    /**
     * Set by setScreenName; it makes buildEntry keep every contact and mark it selected, and it
     * picks bit 0x80 instead of 0x40 on the add item.
     */
    private boolean forceRefresh;
    /**
     * While non-null, rows are limited to the index range running from this name to this name with
     * "z" appended.
     */
    private String screenName = null;

    // null if getting all of them
    public ImBuddyMenu(ImAccount onlyAccount) {
        store = ContactManager.store;
        buddies = new Vector();
        if(onlyAccount == null) {
            singleMode = false;
            // A failure on one transport record is printed and skipped, so the remaining accounts
            // are still gathered.
            int counter = App.messenger.transports.getCount();
            for(int i = 0; i < counter; i++) {
                try {
                    StoredTransport a = (StoredTransport) App.messenger.transports.getRecordAt(i);
                    if(a.typeCode == 1) {
                        buddies.addElement(a.wrapped);
                    }
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
        else {
            singleMode = true;
            buddies.addElement(onlyAccount);
        }
    }

    public void setForceRefresh(boolean flag) {
        forceRefresh = flag;
    }

    // builds the item for a single buddy
    public Item2 buildEntry(IndexedRecord entry) {
        ImContact item = (ImContact) entry;
        // A contact whose index value 0 is 2 gets no row (null) unless a screen name is set or
        // forceRefresh is on.
        if(screenName != null || forceRefresh || item.getIndexValue((byte) 0) != 2) {
            Screen frame = ScreenFactory.createScreen(6);
            // Screen 6 is registered with this contact, and the returned id becomes the item's
            // action id.
            int frameId = RequestRegistry.getInstance().register(frame, item, 1);
            ContactItem contactItem = new ContactItem(frameId, item);
            contactItem.setSelected(forceRefresh);
            contactItem.setFocused(screenName == null);
            return contactItem;
        }
        return null;
    }

    // returns null if there are zero or two or more
    public static ImAccount findOnlyAccount() throws RecordStoreException, IOException {
        // Same scan as the all-accounts constructor, but store errors propagate to the caller
        // instead of being skipped.
        int counter = App.messenger.transports.getCount();
        ImAccount candidate = null;
        for(int i = 0; i < counter; i++) {
            StoredTransport a = (StoredTransport) App.messenger.transports.getRecordAt(i);
            if(a.typeCode == 1) {
                // more than one found?
                if(candidate != null) {
                    return null;
                }
                candidate = (ImAccount) a.wrapped;
            }
        }
        return candidate;
    }

    public Item2 getItem(int index) {
        // While offline, size reports a single row, so only index 0 gets the status text.
        if(isOffline()) {
            if(index != 0) {
                return null;
            }
            String map = "Signing in...";
            // Once every account's sign-in has failed (isPending: signed off with a failure code)
            // the wording switches from "signing in" to a failure message.
            if(allSignedIn()) {
                map = "Sorry, we weren't able to sign you into this IM service. To try again, scroll left then back to this page.";
            }
            return new TextPanel(0, 0, Layout.margin, -1, map);
        }

        if (index == 0) {
            ImAccount singleton = null;
            try {
                // A read failure leaves singleton null, which takes the same branch as having zero
                // or several accounts.
                singleton = findOnlyAccount();
            } catch (RecordStoreException x) {
                x.printStackTrace();
            } catch (IOException x) {
                x.printStackTrace();
            }
            int itemFlags;
            // Without exactly one account, screen 19 is registered with no record; otherwise
            // screen 0 is registered with that account.
            if (singleton == null) {
                itemFlags = RequestRegistry.getInstance().register(ScreenFactory.createScreen(19), 1);
            }
            else {
                itemFlags = RequestRegistry.getInstance().register(ScreenFactory.createScreen(0), singleton, 1);
            }
            MenuItem item = new MenuItem(itemFlags, "Add IM Buddy", "", -1);
            // Example: with no screen name and forceRefresh off, the level is the default flags
            // plus 0x20 and 0x40; with a screen name set, neither 0x40 nor 0x80 is added.
            int itemFlags2 = MenuScreen.DEFAULT_FLAG.intValue() | 0x20;
            if(screenName == null) {
                if(forceRefresh) {
                    itemFlags2 |= 0x80;
                }
                else {
                    itemFlags2 |= 0x40;
                }
            }
            item.setLevel(itemFlags2);
            return item;
        } else if (index == 1) {
            return new Divider();
        } else {
            return buildEntry((IndexedRecord) getValue(index));
        }
    }

    public Object getValue(int index) {
        try {
            // skip over the title and divider
            if(index > 1) {
                // getItem only calls this for rows 2 and up, so row 2 reads record 0.
                index -= 2;
            }
            // they've entered a new screen name?
            if(screenName != null) {
                // The range is taken in index 4 in single mode and index 2 otherwise, with base-36
                // bounds from the typed name.
                return store.getRecordInRange(
                        getServiceType(),
                        IndexedRecord.parseBase36(screenName),
                        IndexedRecord.parseBase36(screenName + "z"),
                        index
                );
            }
            // single im?
            else if(singleMode) {
                ImAccount rec = (ImAccount) buddies.firstElement();
                // Low and high bounds are both the account key's hash, so only records indexed
                // under exactly that hash match in index 3.
                long id = rec.key.computeHash();
                return store.getRecordInRange(
                        (byte) 3,
                        id,
                        id,
                        index
                );
            }
            return store.getRecordAt(index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // true if sign-in failed for every buddy's account (isPending: signed off with a failure code)
    private boolean allSignedIn() {
        // With an empty buddy list this returns true, and isOffline does too, so an empty list
        // shows the failure text.
        Enumeration rover = buddies.elements();
        while(rover.hasMoreElements()) {
            ImAccount entry = (ImAccount) rover.nextElement();
            if(!App.messenger.contactList.isPending(entry.key)) {
                return false;
            }
        }
        return true;
    }

    // true if none of the buddies' accounts is online
    private boolean isOffline() {
        Enumeration rover = buddies.elements();
        while(rover.hasMoreElements()) {
            ImAccount entry = (ImAccount) rover.nextElement();
            if (App.messenger.contactList.isOnline(entry.key)) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        // Example: in single mode with 5 contacts stored for the account, size is 2 + 5 = 7.
        if(isOffline()) {
            return 1;
        }
        int raw;
        if(screenName != null) {
            raw = store.countInRange(getServiceType(),
                    IndexedRecord.parseBase36(screenName),
                    IndexedRecord.parseBase36(screenName + "z"));
        }
        else if(singleMode) {
            ImAccount rec = (ImAccount) buddies.firstElement();
            long id = rec.key.computeHash();
            raw = store.countInRange(
                    (byte) 3,
                    id,
                    id
            );
        }
        else {
            raw = store.getCount();
        }
        return 2 + raw;
    }

    private byte getServiceType() {
        if(singleMode) {
            // Only used for the screen-name range: index 4 for one account, index 2 for all.
            return 4;
        }
        return 2;
    }

    public void clearScreenName() {
        // forceRefresh is left as it is, so rows stay forced after the filter is cleared.
        screenName = null;
    }

    public void setScreenName(String x) {
        setForceRefresh(true);
        screenName = x;
    }
}
