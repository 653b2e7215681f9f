package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Stored overview entry. Types seen here: -1 unread count per contact and title, -2 online per
 * contact, -3 friends online, -4 new messages, and 1, 2, 3 for contact notifications.
 */
public class LiveFeedEntry extends BaseObject {

    /**
     * Zero means canNotify has not run yet. finishUpdate sets it to 1, so canNotify's first-call
     * branch is not taken after that.
     */
    private static long lastSyncTime = 0;

    public String title;
    public byte type;
    public String text;
    public long time;



    /**
     * The contact this entry refers to.
     */
    public ObjectKey target;

    /**
     * Set while removeNotifications runs and cleared by its finishUpdate, so a call made from
     * within it returns at once.
     */
    private static boolean busy = false;




    /**
     * A null id or target is replaced with a freshly generated key, so both are never null after
     * construction.
     */
    public LiveFeedEntry(ObjectKey c, ObjectKey t, String title, String text, byte type, long time) {
        super(0, 0, 0L);
        this.key = (c == null) ? IdGenerator.nextId() : c;
        this.target = (t == null) ? IdGenerator.nextId() : t;
        this.title = title;
        this.text = text;
        this.type = type;
        this.time = time;
    }



    public IndexedRecord fromBytes(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Java evaluates arguments left to right, so the reads follow toBytes order: id,
            // target, title, text, type, time.
            return new LiveFeedEntry(new ObjectKey(dis), new ObjectKey(dis), dis.readUTF(), dis.readUTF(),
                 dis.readByte(), dis.readLong());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }



    /**
     * Converts the contents of this object to an array of bytes.
     *
     * @return the byte[]
     */
    public byte[] toBytes() {
        // writeUTF throws on a null title or text, and on strings over 65535 encoded bytes.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            key.write(dos);
            target.write(dos);
            dos.writeUTF(title);
            dos.writeUTF(text);
            dos.writeByte(type);
            dos.writeLong(time);
            dos.flush();
            return baos.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }



    /**
     * Index keys. Index 2 is the type, used to find the -3 and -4 entries. Index 3 is the target
     * hash, used by findNotification.
     */
    public long getIndexValue(byte field) {
        if (field == 0) {
            return key.computeHash();
        } else if (field == 1) {
            return key.computeHash();
        } else if (field == 2) {
            return type;
        } else if (field == 3) {
            return target.computeHash();
        } else if (field == 4) {
            return IndexedRecord.parseBase36(title);
        } else if (field == 5) {
            // Newer times give smaller keys, so ascending order lists the newest first. For
            // example, time 1000 gives MAX-1000, which sorts before MAX-500.
            return Long.MAX_VALUE - time;
        }
        return 0;
    }




    /**
     * Returns a unique numeric identifier for this class. Used when storing this class as a byte
     * array.
     *
     * @return the typeId
     */
    public byte getIndexCount() {
        return 6;
    }





    /**
     * The first call records the current time and returns true. After that it returns true only
     * while the recorded time + 30000 ms >= now. Recorded at 10000, a call at 40001 returns false.
     */
    public static boolean canNotify() {
        if (lastSyncTime == 0) {
            lastSyncTime = System.currentTimeMillis();
            return true;
        } else {
            long now = System.currentTimeMillis();
            if (lastSyncTime + 30000 < now) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Called with null after every update that reaches finishUpdate.
     */
    static ResultListener listener = null;


    public static void setListener(ResultListener rl) {
        listener = rl;
    }


    /**
     * A total of 0 removes the entry, or does nothing if none exists. Otherwise the title holds
     * the count as a decimal string. time changes only when update is true. key is read only when
     * a new entry is created.
     */
    public static synchronized void updateOnline(ObjectKey c, int total, boolean update, ImAccount key, SortedRecordStore store) {

        // find an existing online entry (type -2) for this contact (if any)
        LiveFeedEntry overview = findNotification(c, null, store, (byte) -2);

        if (overview != null) {
            if (total == 0) {
                // remove record
                try {
                    store.remove(overview.key);
                } catch (Exception e) { e.printStackTrace(); }
                finishUpdate(store);
                return;
            } else {
                // update existing record with new info
                if (update) {
                    overview.time = System.currentTimeMillis();
                }
                overview.title = new Integer(total).toString();
            }
        } else {
            // create new conversation overview entry
            if (total == 0) {
                return;
            } else {
                String title = key.networkName + " online";
                overview = new LiveFeedEntry(null, c, new Integer(total).toString(), title, (byte) -2, System.currentTimeMillis());
            }
        }

        // save updated record
        try {
            // A failed put is ignored, and listeners are still notified.
            store.addRecord(overview);
        } catch (Exception e) {;}
        finishUpdate(store);
    }






    /**
     * Matches the title case-insensitively. The count goes into text, so total 3 gives "(3)  - ".
     */
    public static synchronized void updateMessage(String title, ObjectKey c, int total, boolean update, SortedRecordStore store) {

        // find the unread count entry (type -1) for this contact and title (if any)
        LiveFeedEntry overview = findNotification(c, title, store, (byte) -1);

        long now = System.currentTimeMillis();
        String text = "("+total+")" + "  - ";

        if (overview != null) {
            if (total == 0) {
                // remove record
                try {
                    store.remove(overview.key);
                } catch (Exception e) {;}
                finishUpdate(store);
                return;
            } else {
                // update existing record with new info
                if (update) {
                    overview.time = now;
                }
                overview.text = text;
            }
        } else {
            // create new conversation overview entry
            if (total == 0) {
                return;
            } else {
                overview = new LiveFeedEntry(null, c, title, text, (byte) -1, now);
            }
        }

        // save updated record
        try {
            store.addRecord(overview);
        } catch (Exception e) {;}
        finishUpdate(store);
    }




    /**
     * Only the target hash and type are compared, not the key itself. A null ti returns the first
     * entry of that type. Any exception, including a null candidate title, yields null.
     */
    private static LiveFeedEntry findNotification(ObjectKey c, String ti, SortedRecordStore store, byte t) {

        // find the entry of the given type for this contact, optionally matching the title
        try {
            int matchCount = store.countInRange((byte) 3, c.computeHash(), c.computeHash());
            for (int i = 0; i < matchCount; i++) {
                LiveFeedEntry candidate = (LiveFeedEntry) store.getRecordInRange((byte) 3, c.computeHash(), c.computeHash(), i);
                if (null == candidate) {
                    continue;
                }
                if (t != candidate.type) {
                    continue;
                }
                if (null == ti) {
                    return candidate;
                }
                if (ti.toLowerCase().equals(candidate.title.toLowerCase())) {
                    return candidate;
                }
            }
        } catch (Exception e) {
             ;
        }
        return null;
    }




    private static boolean isNotBlank(String x) {
        return x != null && x.trim().length() > 0;
    }




    /**
     * The entry id is the contact key itself, so the blank case removes it with store.remove(c).
     * Type 3 has both name and status, 1 only name, 2 only status.
     */
    public static synchronized void addNotification(ObjectKey c, String t, String name, String status, long tt, SortedRecordStore store) {
        try {
            LiveFeedEntry overview = null;

            if (isNotBlank(name) && isNotBlank(status)) {

                String text = "(" + status + ") " + name + " - ";
                overview = new LiveFeedEntry(c, c, t, text, (byte) 3, tt);

            } else if (isNotBlank(name)) {

                String text = name + " - ";
                overview = new LiveFeedEntry(c, c, t, text, (byte) 1, tt);

            } else if (isNotBlank(status)) {

                String text = "(" + status + ") " + " - ";
                overview = new LiveFeedEntry(c, c, t, text, (byte) 2, tt);

            } else if (!isNotBlank(name) && !isNotBlank(status)) {
                // neither name nor status given: remove the notification
                try {
                    store.remove(c);
                } catch (Exception e) {;}
                return;
            }

            // save updated record
            try {
                if (overview != null) {
                    store.addRecord(overview);
                }
            } catch (Exception e) {;}
        } finally {
            // Runs on every path, including the early return after removal.
            finishUpdate(store);
        }
    }




    /**
     * Only one -4 entry is kept, and it is found through index 2. Total 1 gives "new message", 2
     * or more gives "new messages".
     */
    public static synchronized void updateNewMessages(int total, SortedRecordStore store) {
        long time = System.currentTimeMillis();
        LiveFeedEntry overview = null;

        // find out if an overview of new messages already exists
        try {
            if (store.countInRange((byte) 2, -4L, -4L) > 0) {
                overview = (LiveFeedEntry) store.getRecordInRange((byte) 2, -4L, -4L, 0);
            }
        } catch (Exception ex) {
            overview = null;
        }

        if (overview != null) {
            if (total == 0) {
                // remove record
                try {
                    store.remove(overview.key);
                } catch (Exception e) {;}
                finishUpdate(store);
                return;
            } else {
                // update existing record with new info
                overview.time = time;
                overview.title = new Integer(total).toString();
                overview.text = "new message"+ (total>1?"s":"");
            }
        } else {
            // create new conversation overview entry
            if (total == 0) {
                return;
            } else {
                overview = new LiveFeedEntry(null, null, new Integer(total).toString(), "new message"+ (total>1?"s":""), (byte) -4, time);
            }
        }

        // save updated record
        try {
            store.addRecord(overview);
        } catch (Exception e) {;}
        finishUpdate(store);
    }




    public static synchronized void updateFriendsOnline(int total, SortedRecordStore store) {
        long time = System.currentTimeMillis();
        LiveFeedEntry overview = null;

        // find out if an overview of friends online already exists
        try {
            // There is no count check first. Any exception here is treated as having no entry.
            overview = (LiveFeedEntry) store.getRecordInRange((byte) 2, -3L, -3L, 0);
        } catch (Exception e) {
            overview = null;
        }

        if (overview != null) {
            if (total == 0) {
                // remove record
                try {
                    store.remove(overview.key);
                } catch (Exception e) {;}
                finishUpdate(store);
                return;
            } else {
                // update existing record with new info
                overview.time = time;
                overview.title = new Integer(total).toString();
            }
        } else {
            // create new conversation overview entry
            if (total == 0) {
                return;
            } else {
                overview = new LiveFeedEntry(null, null, new Integer(total).toString(), "friends online", (byte) -3, time);
            }
        }

        // save updated record
        try {
            store.addRecord(overview);
        } catch (Exception e) {;}
        finishUpdate(store);
    }




    public static synchronized void removeAll(SortedRecordStore store) {
        removeNotifications(store, null);
    }



    /**
     * Removes all unread, online and friends-online entries, or only those for the given contact.
     *
     * @param c the contact, or null for all contacts
     */
    public static synchronized void removeNotifications(SortedRecordStore store, ObjectKey c) {
        if (busy) {
            return;
        }
        busy = true;
        int numRecords = store.getCount();

        Vector toRemove = new Vector();

        // Ids are collected first and removed afterwards, so removals cannot shift positions
        // during the scan.
        for (int i = 0; i < numRecords; i++) {
            try {
                LiveFeedEntry csm = (LiveFeedEntry) store.getRecordAt(i);
                // Types -4 and positive notification types are kept.
                if (csm.type == -1 ||
                    csm.type == -2 ||
                         csm.type == -3) {
                    if (c == null || csm.target.matches(c)) {
                        toRemove.addElement(csm.key);
                    }
                }
            } catch(Exception e) {;}
        }

        for (int i=0; i < toRemove.size(); i++) {
            try {
                store.remove((ObjectKey) toRemove.elementAt(i));
            } catch (Exception e) {;}
        }

        finishUpdate(store);
    }

    /**
     * Store failures while trimming are ignored. Listeners always run last.
     */
    private static synchronized void finishUpdate(RecordIndex store) {
        busy = false;
        // trim message list down to 30 entries: the oldest goes, last in the time index (5)
        if (store.getCount() > 30) {
            try { store.deleteRecord((byte) 5, 30); } catch (Exception e ) { }
        }


        lastSyncTime = 1;
        if (listener != null) {
            listener.onResult(null);
        }
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so checked exceptions pass out unchanged without being declared.
        throw (T) thrown;
    }

}
