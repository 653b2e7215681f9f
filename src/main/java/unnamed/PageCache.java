/*
 * Keeps a sliding window of list entries keyed by absolute index, from firstIndex up to but not
 * including lastIndex, and asks the subclass through loadRange for pages it lacks. Results arrive
 * in onResult, which grows the window forward or backward in the direction that scrollTo chose.
 * Past 60 entries it evicts from the far end, then it calls onDataReady.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public abstract class PageCache implements ResultListener, SelectableList{
	int firstIndex;
	int lastIndex;
	Hashtable cache = null;
	public int totalCount = 30;
	public int pageSize = 30;
	protected int direction = 0;
	int maxCached = 60;
	
	
	public PageCache() {
		super();
		cache = new Hashtable();
		// Integer.MAX_VALUE marks an empty window, so the first scrollTo with any ordinary index
		// takes the jump branch.
		firstIndex = Integer.MAX_VALUE;
		lastIndex = Integer.MAX_VALUE;
	}
	public synchronized void scrollTo(int index) {
		if (totalCount > -1 && index >= totalCount && index >= firstIndex && lastIndex > index) {
			onDataReady();
		}
		else if (index >= lastIndex && index - lastIndex < pageSize) {
			direction = 2;
			loadRange(lastIndex, pageSize);
		}
		else if (index < firstIndex && firstIndex - index < pageSize) {
			direction = 1;
			// Backward loads are clamped at 0: firstIndex 10 with pageSize 30 gives start -20, so
			// size becomes 10 and start becomes 0.
			int start = firstIndex - pageSize;
			int size = pageSize;
			if (start < 0) {
				size += start;
				start = 0;
			}
			loadRange(start, size);
		}
		else {
			// An index more than a page from the window drops the cache and restarts the window at
			// that index.
			lastIndex = index;
			firstIndex = index;
			direction = 0;
			cache = new Hashtable();
			loadRange(firstIndex, pageSize);
		}
	}
	
    /**
     * Requests <code>size</code> entries beginning at <code>start</code>.
     */
    public abstract void loadRange(int start, int size);
    public abstract void onDataReady();
    public abstract void showError(String msg);
	public Object getValue(int index) {
		if (cache.containsKey(new Integer(index))) {
			return cache.get(new Integer(index));
		}
		else {
			scrollTo(index);
			return null;
		}
	}
	public int size() {
		return totalCount;
	}
	public void onResult(Object result) {
		totalCount = ((Integer) ((Vector)result).elementAt(0)).intValue();
		StreamableObject[] elements = (StreamableObject[]) ((Vector) result).elementAt(1);
		for (int i=0; i<elements.length; i++) {
			if (direction == 2 || direction == 0) {
						// forwards
				placeEntry(elements[i], lastIndex);
				cache.put(new Integer(lastIndex++), elements[i]);
				if (cache.size()>maxCached) {
					cache.remove(new Integer(firstIndex++));
				}
			}
			else {
				placeEntry(elements[i], firstIndex);
				// Backward results are stored from the last element down, so elements keep
				// ascending index order.
				cache.put(new Integer(--firstIndex), elements[elements.length-1-i]);
				if (cache.size()>maxCached) {
					cache.remove(new Integer(--lastIndex));
				}
			}
		}
		onDataReady();
	}
	public void reset() {
		cache = new Hashtable();
		firstIndex = Integer.MAX_VALUE;
		lastIndex = Integer.MAX_VALUE;
		totalCount = pageSize;
	}
	protected void placeEntry(Object entry, int insertAt) {
		Object so = null;
		if (entry != null) so = entry;
    	boolean backwards = false;
		if (insertAt == 1) backwards = true;
	}
	public void onError(byte type, String msg) {
		showError(msg);
	}
    public abstract Item2 getItem(int pos);
}
