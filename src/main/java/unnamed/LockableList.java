package unnamed;

import java.util.Vector;

/**
 * A list of items which can be locked or unlocked.
 * <p/>
 * Items can only be added while the list is unlocked, and can only be
 * retrieved as an array while the list is locked (otherwise an exception
 * is thrown).
 */
public class LockableList {
	public static String messageLocked = "This item is locked and uneditable";
	public static String messageNotLocked = "List is either unlocked or empty. A list must be locked before it can be used.";
	private int index = -1;
	/**
	 * Contains all the items of this list.
	 */
	Vector items = new Vector();
	boolean locked = false;

	/**
	 * Holds the last array from toArray; it is never read in this class.
	 */
	Item2[] cachedItems;

	public LockableList() {
	}
	
	public void unlock() {
		locked = false;
	}

	/**
	 * Locking means that the items can be retrieved. It is not possible to 
	 * add any more items until the list is unlocked again.
	 */
	public void lock() {
		locked = true;
	}

	/**
	 * Never call this unless the list is locked, otherwise an exception is 
	 * thrown.
	 */
	public Item2[] toArray() {
		if (locked) {
			// A new array is made on each call, so changes to it don't reach the items.
			Item2[] cachedItems = new Item2[items.size()];
			int count = 0;
			for (int i=0; i < items.size(); i++) {
				cachedItems[count++] = (Item2) items.elementAt(i);
			}
			this.cachedItems = cachedItems;

			Log.log("size of array:" + cachedItems.length);
			return cachedItems;
		} else {
			throw new IllegalStateException(messageNotLocked);
		}

	}
	
	/**
	 * Throws IllegalStateException while the list is locked, and the item is not added.
	 */
	public void addItem(Item2 item) {
		if (locked) {
			throw new IllegalStateException(messageLocked);
		} else {
			items.addElement(item);
		}

	}
}
