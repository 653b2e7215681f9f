/*
 * Keeps the per-account contact list and per-contact message statistics for a messenger, using a
 * sorted record store and several hashtables keyed by account key. keysByAccount maps an account
 * key to a table of user name to store key. findKey uses that table so getContact, getCountFor and
 * recordMessage can fetch the stored ImContact. saveContact fills the table and removeAccount and
 * removeContact clear it. cachedContacts holds ImAccount objects whose connectionState and status
 * drive isPending, isConnected and isOnline, while the connect methods walk the MessengerService
 * transports store and send updates through it. The constructor must run first, since it creates
 * the shared static store.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Responsible for Mapping RemoteContact entities to a UI.
 * <ul>
 * <li> Basic storage of data
 * <li> Count of Unread messages</li>
 * <li> Priority Statuses (Online/Offline)</li>
 * <li> Procedural Awareness (connection management/availability)</li>
 * </ul>
 */
public class ContactManager {

    /**
     * Used for outgoing calls (contact updates, removals, results) and for its transports store,
     * liveFeeds list and uiListener.
     */
    private MessengerService connection;

    /**
     * Static, so every instance shares it; each construction deletes and recreates the "im
     * contacts" store, so contacts saved earlier do not carry over.
     */
    public static SortedRecordStore store;
    /**
     * Account key to ImAccount; saveContact takes a new contact's iconSet from here, and the state
     * checks treat an absent key as not pending, connected or online.
     */
    public Hashtable cachedContacts = new Hashtable();

    /**
     * Account key to a Hashtable of user name to the contact's store key; findKey resolves
     * contacts only through this.
     */
    public Hashtable keysByAccount = new Hashtable();

    /**
     * Account key to an Integer counting that account's contacts whose isTerminal() is true;
     * saveContact maintains it and removeAccount drops it.
     */
    private Hashtable unreadCounts = new Hashtable();

    /**
     * Contact store key to the five-slot stat array described at getStats, created on first use by
     * getStats or recordMessage.
     */
    public Hashtable statsByAccount = new Hashtable();


    public static long getTimestamp(Object[] statRecord) {
        return ((Long) statRecord[0]).longValue();
    }

    public static int getHitCount(Object[] statRecord) {
        return ((Integer) statRecord[1]).intValue();
    }


    public ContactManager(MessengerService connection) {
        this.connection = connection;

        try {
            // Any failure while deleting or creating is swallowed, so store keeps whatever value
            // it had before.
            RecordIndex.deleteStore("im contacts");
            store = SortedRecordStore.create("im contacts", new ImContact(null, null, null, (byte) 0, 0, null, (byte) 0), true);
        } catch (Exception e) {
        }
    }

    /**
     * Adds a contact of the given transport instance or updates the stored one.
     */
    public void saveContact(ObjectKey transportInstanceId,
                     String userName, byte statusCode, String statusText, String groupName, String friendlyName,
                     byte flags) {

        Hashtable users;
        int unread;

        // First contact for an account starts a fresh user table and an unread tally of 0;
        // otherwise the stored tally is carried on.
        if (!keysByAccount.containsKey(transportInstanceId)) {
            users = new Hashtable();
            keysByAccount.put(transportInstanceId, users);
            unread = 0;
        } else {
            users = (Hashtable) keysByAccount.get(transportInstanceId);
            unread = ((Integer) unreadCounts.get(transportInstanceId)).intValue();
        }


        try {
            if (users.containsKey(userName)) {
                ObjectKey key = (ObjectKey) users.get(userName);
                ImContact contact = (ImContact) store.findEntry(key);
                // Captured before the update so the tally changes by exactly one when isTerminal
                // flips.
                boolean wasOnline = contact.isTerminal();
                // Status code 2 changes only kind; for example a code-2 update carrying new status
                // text leaves the old text in place.
                if (2 != statusCode) {
                    // Nulls become empty strings for the three text fields, while groupName is
                    // stored as given, null included.
                    contact.label = userName == null ? "" : userName;
                    contact.text = friendlyName == null ? "" : friendlyName;
                    contact.hint = statusText == null ? "" : statusText;
                    contact.priority = flags;
                    contact.comment = groupName;
                }

                contact.kind = statusCode;


                store.addRecord(contact);

                if (wasOnline != contact.isTerminal()) {

                    // Example: with a tally of 3, a contact going from isTerminal true to false
                    // gives 2, and from false to true gives 4.
                    unread += wasOnline ? -1 : 1;


                }

            } else {
                ImAccount wrapped = (ImAccount) cachedContacts.get(transportInstanceId);
                ImContact contact = new ImContact(userName, friendlyName, transportInstanceId, statusCode, wrapped.iconSet, statusText, flags);
                contact.comment = groupName;
                // The key of the record returned by addRecord is what findKey later returns for
                // this user name.
                users.put(userName, ((BaseObject) store.addRecord(contact)).key);


                if (contact.isTerminal())
                    unread++;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when a store call failed, so the tally is written back with whatever
            // change was reached.
            unreadCounts.put(transportInstanceId, new Integer(unread));

        }


    }


    /**
     * Returns the statistics of a contact, creating empty ones if none exist:
     * [0] last message time, [1] message count, [2] flag, [3] message history, [4] list.
     */
    public Object[] getStats(ImContact contact) {
        // Stats are keyed by the contact's store key, found from its label as user name and its
        // payload as account key.
        ObjectKey key = findKey(contact.label, contact.payload);
        if (statsByAccount.containsKey(key)) {
            return (Object[]) statsByAccount.get(key);
        } else {
            Object[] statRecord = new Object[5];
            statRecord[0] = new Long(0);
            statRecord[1] = new Integer(0);
            statRecord[2] = new Boolean(false);
            statRecord[3] = new Vector();
            statRecord[4] = new Vector();

            // Stored before returning, so recordMessage and resetStats later change this same
            // array.
            statsByAccount.put(key, statRecord);

            return statRecord;
        }
    }


    /**
     * Get the number of messages recorded for a contact.
     */

    public int getCountFor(String userName, ObjectKey transportInstanceId) {

        // Any missing link (no key, a store error, no entry) yields 0; otherwise the count comes
        // from getStats, which creates an empty record for a contact that has none.
        ObjectKey key = findKey(userName, transportInstanceId);
        if (null == key) {
            return 0;
        }
        ImContact contact;
        try {
            contact = (ImContact) store.findEntry(key);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (null == contact)
            return 0;

        Object[] statRecord = getStats(contact);
        if (null == statRecord)
            return 0;

        return getHitCount(statRecord);
    }

    public int getUnreadCount(ObjectKey transportInstanceId) {

        // Accounts never seen by saveContact, or already removed by removeAccount, read as 0.
        Integer integer = (Integer) unreadCounts.get(transportInstanceId);
        if (null == integer)
            return 0;

        return integer.intValue();
    }

    public ImContact getContact(String userName, ObjectKey transportInstanceId) {
        // Returns null both for an unknown contact and when the store lookup throws.
        ObjectKey key = findKey(userName, transportInstanceId);
        if (null == key) {
            return null;
        }
        try {
            return (ImContact) store.findEntry(key);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Two-level lookup, first by account key and then by user name; null if either level is
     * missing.
     */
    private ObjectKey findKey(String userName, ObjectKey transportInstanceId) {
        if (keysByAccount.containsKey(transportInstanceId)) {
            Hashtable users = (Hashtable) keysByAccount.get(transportInstanceId);
            if (users.containsKey(userName)) {
                return (ObjectKey) users.get(userName);
            }
        }

        return null;
    }


    /**
     * Only forwards the arguments to sendGroupAdd; nothing is stored locally and an IOException is
     * just printed.
     */
    public void saveStatusMessage(String contactName, ObjectKey existingContactId, String message) {

        try {
            connection.sendGroupAdd(existingContactId,
                    contactName,
                    message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    public void recordMessage(String contactName, ObjectKey transportInstanceId,
                       String message, boolean alert) {

        ObjectKey key = findKey(contactName, transportInstanceId);
        ImContact contact = null;

        try {
            // Any exception from this lookup is ignored and leaves contact null, which the check
            // below handles.
            contact = (ImContact) store.findEntry(key);
        } catch (Exception e) {

        }
        if (contact == null) {
            // An unknown sender is created with status 0, empty status text and group, and its
            // name doubling as friendly name, then looked up again.
            saveContact(transportInstanceId, contactName, (byte) 0, "", "", contactName, (byte) 0);
            try {
                key = findKey(contactName, transportInstanceId);
                contact = (ImContact) store.findEntry(key);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (statsByAccount.containsKey(key)) {
            Object[] statRecord = (Object[]) statsByAccount.get(key);
            // Existing stats get the current time and a count raised by one but capped at 20: 19
            // becomes 20, and 20 stays 20.
            statRecord[0] = new Long(System.currentTimeMillis());
            statRecord[1] = new Integer(Math.min(getHitCount(statRecord) + 1,
                    20));

            // The history holds Object[] pairs of an Integer kind and the message text.
            Vector hits = (Vector) statRecord[3];

            synchronized (hits) {

                // Trimming before and after the append keeps the history at 20 entries: 20 entries
                // plus one makes 21, and the oldest is dropped.
                if (hits.size() > 20) {
                    hits.removeElementAt(0);
                }
                // Kind 2 marks an alert and kind 1 an ordinary message.
                hits.addElement(new Object[]{
                        new Integer(alert ? 2 : 1), message});
                if (hits.size() > 20) {
                    hits.removeElementAt(0);
                }
            }

        } else {
            // First message for this contact: new stats with the current time, count 0 and this
            // message as the only history entry.
            Object[] statRecord = new Object[5];
            statRecord[0] = new Long(System.currentTimeMillis());
            statRecord[1] = new Integer(0);
            statRecord[2] = new Boolean(false);
            statRecord[3] = new Vector();
            statRecord[4] = new Vector();

            ((Vector) statRecord[3]).addElement(new Object[]{
                    new Integer(alert ? 2 : 1), message});

            statsByAccount.put(key, statRecord);

        }


        // locked is set and the contact written back so the flag is kept in the store; resetStats
        // clears it again.
        contact.locked = true;
        try {
            store.addRecord(contact);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void onContactChanged(boolean viaLongPress, String who, ObjectKey transportInstanceId) {

    }


    /**
     * With null, applies the level to every typeCode-1 account that isOnline by recursing with
     * that account. Otherwise it sets the level on the given account, sends it through sendResult
     * with empty text, and writes a new StoredTransport wrapping the account into the transports
     * store.
     */
    public void setState(
            ImAccount contactSettingsData, byte level
    ) {


        if (contactSettingsData == null) {
            for (int cIndex = 0, numContacts = connection.transports.getCount(); cIndex < numContacts; cIndex++) {

                // An error on one transport is printed and the loop goes on to the next.
                try {

                    StoredTransport stTransport = (StoredTransport) connection.transports.getRecordAt(cIndex);
                    if (stTransport.typeCode == 1) {
                        ImAccount account = (ImAccount) stTransport.wrapped;
                        if (isOnline(account.key)) {


                            setState(account, level);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            try {
                ImAccount account = contactSettingsData;

                account.level = level;

                connection.connection.sendResult(account.key, level,
                        "");


                StoredTransport newStoredEntryWrapper = new StoredTransport(account);

                connection.transports.addRecord(newStoredEntryWrapper);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Clears the slots of the existing array in place, then saves the contact with locked cleared
     * and sets the contact's live feed entry to 0.
     */
    public void resetStats(ImContact contact) {

        contact.locked = false;
        Object[] statRecord = getStats(contact);

        statRecord[0] = new Long(0L);
        statRecord[1] = new Integer(0);
        statRecord[2] = new Boolean(false);
        ((Vector) statRecord[3]).removeAllElements();
        ((Vector) statRecord[4]).removeAllElements();

        try {
            store.addRecord(contact);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LiveFeedEntry.updateMessage(contact.label, contact.payload, 0, false, connection.liveFeeds);


    }


    /**
     * Calls connectContact for each typeCode-1 account that is not online, which sends a contact
     * update for it.
     */
    public void connectPending() {
        for (int cIndex = 0, numContacts = connection.transports.getCount(); cIndex < numContacts; cIndex++) {

            try {

                StoredTransport stTransport = (StoredTransport) connection.transports.getRecordAt(cIndex);
                if (stTransport.typeCode == 1) {
                    ImAccount account = (ImAccount) stTransport.wrapped;
                    if (!isOnline(account.key)) {
                        connectContact(account);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Calls connectContact for each online typeCode-1 account; for an online account
     * connectContact takes its removal branch.
     */
    public void disconnectAll() {
        for (int cIndex = 0, numContacts = connection.transports.getCount(); cIndex < numContacts; cIndex++) {

            try {

                StoredTransport stTransport = (StoredTransport) connection.transports.getRecordAt(cIndex);
                if (stTransport.typeCode == 1) {
                    ImAccount account = (ImAccount) stTransport.wrapped;
                    if (isOnline(account.key)) {
                        connectContact(account);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * True only if no typeCode-1 account is offline; an empty transports store gives true, and so
     * does any exception.
     */
    public boolean isAllConnected() {
        int numContacts = connection.transports.getCount();

        try {
            for (int cIndex = 0; cIndex < numContacts; cIndex++) {

                StoredTransport stTransport = (StoredTransport) connection.transports.getRecordAt(cIndex);
                if (stTransport.typeCode == 1
                        && !isOnline(((ImAccount) stTransport.wrapped).key)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }


    /**
     * Connects the pending transport instances with the given index.
     */
    public void connectByIndex(int index) {
        // Only accounts whose signInOption matches and whose connectionState is 0 are moved to
        // state 1, given status 0 and sent; a failure for one account is dropped silently.
        for (int cIndex = 0, numContacts = connection.transports.getCount(); cIndex < numContacts; cIndex++) {

            try {

                StoredTransport stTransport = (StoredTransport) connection.transports.getRecordAt(cIndex);
                if (stTransport.typeCode == 1) {
                    ImAccount account = (ImAccount) stTransport.wrapped;
                    if (account.signInOption == index) {


                        try {

                            if (account.connectionState == 0) {
                                account.connectionState = 1;

                                setStatusValue(account.key, (byte) 0);
                                connection.sendContactUpdate(
                                        account.key,
                                        account.username,
                                        account.password,
                                        account.displayName,
                                        account.host,
                                        account.port,
                                        account.ssl);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * True only for a cached account with connectionState 0 and a nonzero status.
     */
    public boolean isPending(ObjectKey transportinstanceId) {

        try {
            if (!cachedContacts.containsKey(transportinstanceId)) {
                return false;
            } else {

                ImAccount transportInstance = (ImAccount) cachedContacts.get(transportinstanceId);
                if (transportInstance == null)
                    return false;
                else {
                    if (transportInstance.connectionState != 0)
                        return false;
                    return transportInstance.status != 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }


    /**
     * True only when the cached account's connectionState is 1.
     */
    public boolean isConnected(ObjectKey transportinstanceId) {
        try {
            if (!cachedContacts.containsKey(transportinstanceId)) {
                return false;
            } else {

                ImAccount transportInstance = (ImAccount) cachedContacts.get(transportinstanceId);
                if (transportInstance == null)
                    return false;
                else {
                    if (transportInstance.connectionState != 1)
                        return false;
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }


    /**
     * An online account is first taken down through connectContact, then dropped from the
     * transports store and the cache, and its user table is emptied and removed.
     */
    public void removeContact(ImAccount account) {
        if (isOnline(account.key))
            connectContact(account);

        connection.transports.remove(account.key);
        cachedContacts.remove(account.key);

        if (keysByAccount.containsKey(account.key)) {
            ((Hashtable) keysByAccount.get(account.key)).clear();
            keysByAccount.remove(account.key);
        }

    }

    /**
     * Online means connectionState 2; unknown keys and null entries give false.
     */
    public boolean isOnline(ObjectKey key) {

        try {
            if (!cachedContacts.containsKey(key)) {
                return false;
            } else {


                ImAccount transportInstance = (ImAccount) cachedContacts.get(key);
                if (transportInstance == null)
                    return false;
                else {

                    return transportInstance.connectionState == 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }

    /**
     * Does nothing for an account that is not in cachedContacts.
     */
    private void setStatusValue(ObjectKey key, byte value) {

        if (!cachedContacts.containsKey(key))
            return;
        else {


            ImAccount account = (ImAccount) cachedContacts.get(key);
            account.status = value;

        }


    }

    /**
     * remove this particular connection
     */
    public void removeAccount(ObjectKey key, byte value) {

        // Removes every stored contact of this account, if it has any, before resetting its
        // connection state; an account no longer cached (deleted) is left alone.
        Hashtable users = (Hashtable) keysByAccount.get(key);
        if (!cachedContacts.containsKey(key))
            return;

        // Each element is a store key saved by saveContact; a failed delete is printed and the
        // remaining keys are still tried.
        if (users != null)
        for (Enumeration userEnum = users.elements();
             userEnum.hasMoreElements();
                ) {
            try {
                store.remove((ObjectKey) userEnum.nextElement());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        ImAccount transportInstance = (ImAccount) cachedContacts.get(key);
        // Back to state 0, the state that isPending and connectByIndex look for.
        transportInstance.connectionState = 0;

        setStatusValue(key, value);


        // Dropping the user table and tally means the next saveContact for this account starts
        // again at 0.
        keysByAccount.remove(key);
        unreadCounts.remove(key);

        LiveFeedEntry.removeNotifications(connection.liveFeeds, key);

    }

    /**
     * Toggles: offline entries are updated with status 0, online ones are removed and reported with
     * result 17; errors are ignored.
     */
    public void connectContact(ImAccount account) {

        if (!isOnline(account.key)) {
            try {

                // With status 0 set here, isPending reports false for this account.
                setStatusValue(account.key, (byte) 0);


                connection.sendContactUpdate(
                        account.key,
                        account.username,
                        account.password,
                        account.displayName,
                        account.host,
                        account.port,
                        account.ssl
                );
            } catch (Exception e) {
            }
        } else {

            try {
                // Remote removal, local cleanup and notification removal run in order; an
                // exception stops the later steps, including the onResult call, and is ignored.
                connection.removeRemoteContact(account.key);
                removeAccount(account.key, (byte) 0);
                LiveFeedEntry.removeNotifications(connection.liveFeeds,
                        account.key);


                connection.uiListener.onResult(new Integer(17));
            } catch (Exception e) {
            }

        }

    }


}
