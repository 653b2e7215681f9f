/*
 * Keeps two static registries: a cache that gives each int id a lasting ObjectKey, and a table of
 * pending searches held in three parallel vectors. Index i in searchOids, searchReceivers and
 * searchTimeouts describes one search, its listener and its absolute deadline, so every add or
 * remove touches all three at the same index. addSearch registers or refreshes a search,
 * getSearchReceiver finds its listener, and the clear, expire and fail methods remove entries, the
 * last two calling onError on the listener.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class SearchRegistry {
    static Hashtable cache = new Hashtable();  // Integer -> ObjectKey
    private static Vector searchOids = new Vector();
    private static Vector searchReceivers = new Vector();
    private static Vector searchTimeouts = new Vector();
    static MessengerService listener;

    public static ObjectKey getOrCreate(int id) {
        Hashtable store = cache;

        Integer key = new Integer(id);

        // The first call for an id stores a new key from IdGenerator; later calls with the same id
        // return that same key.
        if (store.containsKey(key)) {
            return (ObjectKey) store.get(key);
        } else {
            ObjectKey oid = IdGenerator.nextId();
            store.put(key, oid);
            return oid;
        }
    }

    public static void setListener(MessengerService ms) {
        listener = ms;
    }

    public synchronized static void addSearch(ObjectKey oid, ResultListener svc, long timeoutMillis) {
        // Each call starts a new connect thread before the table is updated.
        new Thread(new SearchConnectTask()).start();

        Log.log("Search: Add Search " + oid + " " + svc + " " + timeoutMillis);
        Log.log("searchOIDList.size()=" + searchOids.size());
        Log.log("searchReceiverList.size()=" + searchReceivers.size());
        Log.log("searchTimeoutList.size()=" + searchTimeouts.size());

        // An oid already present keeps its slot and gets the new listener and a deadline counted
        // from now, so re-adding never creates a duplicate.
        for (int i = 0; i < searchOids.size(); i++) {
            if (oid.equals(searchOids.elementAt(i))) {
                searchOids.setElementAt(oid, i);
                searchReceivers.setElementAt(svc, i);
                searchTimeouts.setElementAt(new Long(System.currentTimeMillis() +
                        timeoutMillis), i);
                return;
            }
        }

        searchOids.addElement(oid);
        searchReceivers.addElement(svc);
        searchTimeouts.addElement(new Long(System.currentTimeMillis() +
                timeoutMillis));
    }

    public synchronized static void clearSearch(ObjectKey oid) {
        Log.log("Search: Clear Search " + oid);
        for (int i = 0; i < searchOids.size(); i++) {
            if (oid.equals(searchOids.elementAt(i))) {
                removeSearch(i);
                return;
            }
        }
    }

    private synchronized static void removeSearch(int i) {
        searchOids.removeElementAt(i);
        searchReceivers.removeElementAt(i);
        searchTimeouts.removeElementAt(i);
    }

    public synchronized static ResultListener getSearchReceiver(ObjectKey oid) {
        for (int i = 0; i < searchOids.size(); i++) {
            if (oid.equals(searchOids.elementAt(i)))
                return (ResultListener) searchReceivers.elementAt(i);
        }
        return null;
    }

    public synchronized static void clearSearches() {
        Log.log("Search: Clear Searches");
        searchOids.removeAllElements();
        searchReceivers.removeAllElements();
        searchTimeouts.removeAllElements();
    }

    public static void clearAllSearches() {
        Log.log("Search: Clear All Searches");
        clearSearches();
    }

    public synchronized static void expireSearches() {
        long now = System.currentTimeMillis();
        // A removal shifts later entries down, so i is stepped back to check the element now at i.
        // An entry expires only once its deadline is strictly before now: added at 10,000 with
        // 30,000 ms it survives at 40,000 and expires at 40,001.
        for (int i = 0; i < searchOids.size(); i++) {
            ResultListener svc = (ResultListener) searchReceivers.elementAt(i);
            if (svc == null) {
                removeSearch(i);
                i--;
            } else if (((Long) searchTimeouts.elementAt(i)).longValue() < now) {
                Log.log("Search: Timeout Search " + searchOids.elementAt(i));
                removeSearch(i);
                notifyTimeout(svc);
                i--;
            }
        }
    }

    public synchronized static void failSearches(byte code, String reason) {
        Log.log("Search: Fail Searches");
        for (int i = 0; i < searchOids.size(); i++) {
            ResultListener svc = (ResultListener) searchReceivers.elementAt(i);
            if (svc == null) {
                removeSearch(i);
                i--;
            } else {
                // The entry is removed before onError runs, so the listener already sees the table
                // without it; every entry is removed, with or without a listener.
                removeSearch(i);
                svc.onError(code, reason);
                i--;
            }
        }
    }

    private static void notifyTimeout(ResultListener svc) {
        svc.onError((byte) 0x81, "Search timed out");
    }
}
