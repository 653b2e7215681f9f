package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Keeps sorted in-memory indexes over the records of a RecordStore.
 * Record 1 holds the saved indexes, the other records hold the data.
 */
public class RecordIndex {
	
	/** 
	 * Set when records have been added or deleted; saveIfDirty() and close()
	 * then save the indexes.
	 */
	private boolean dirty = false;
	
	/**
	 * Null while closed; openStore() opens it on demand and closeStore() releases it after each
	 * call unless keepOpen is set.
	 */
	private RecordStore store = null;
	private boolean keepOpen = false;
	/** The record stores that are currently open, by name. */
	private static Hashtable openStores = new Hashtable();

	/**
	 * One Vector of LongVector entries per index type, each kept sorted by values[0]; save()
	 * writes them into record 1.
	 */
	protected Vector[] indexes = null;
	
	/** Maps an index type to the index type that orders its equal keys. */
	Hashtable successors;
	
	/** Name of the RecordStore. */
	private String storeName = null;
	
	/** Creates records from their stored bytes and supplies their index keys. */
	private IndexedRecord format = null;

    /**
     * Opens the named store and reads or rebuilds its indexes.
     */
    protected RecordIndex(String storeName, IndexedRecord schema, boolean keepOpen) {
        
    	this.storeName = storeName;

    	format = schema;
        
        successors = format.getSuccessors();
        
        this.keepOpen = keepOpen;
        
        // Reads record 1, or writes an empty index record first when the store has no records.
        open(); // may call load
    }

	/** Rebuilds all indexes from the records in the store. */
	public synchronized void load() {
		
		try {
			openStore();
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			
			int recordId = 0;
			
			// Initialize indexes
			indexes = new Vector[format.getIndexCount()];
	        for (int i = 0; i < indexes.length; i++ ) {
	        	indexes[i] = new Vector();
	        }
	        
	        while (enumeration.hasNextElement()) {
	        	
	            recordId = enumeration.nextRecordId();
	            
	            // Record 1 holds the saved indexes, so rebuilding from it would insert the index
	            // blob as data.
	            if(recordId != 1) // record 1 holds the saved indexes
	            	insertIntoAll(recordId, format.fromBytes(store.getRecord(recordId)));
	        }
	        
	        // Saves only if dirty; a rebuild alone does not set the flag.
	        saveIfDirty();
		} catch (RecordStoreException e) {
			throw rethrow(e);
		}
	}
	
	private void save()  {

		openStore();
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		
		try {
			out.writeUTF(format.getClass().getName());
			// The store version is saved so open() can tell whether records changed after this
			// save.
			out.writeInt(store.getVersion());
			// Written as a byte, so more than 255 index types would not read back as written.
			out.writeByte(indexes.length);
			
			int i, j;
			for (i = 0; i < indexes.length; i++) {
				out.writeInt(indexes[i].size());
				for (j = 0; j < indexes[i].size(); j++) {
					out.write(((LongVector)indexes[i].elementAt(j)).toBytes());
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
		
		byte blob[] = buffer.toByteArray();
		
		try {
		// An empty store gets the blob as its first record, which is expected to be record 1;
		// otherwise record 1 is overwritten.
		if (store.getNumRecords() == 0)
			store.addRecord(blob, 0, blob.length);
		else
			store.setRecord(1, blob, 0, blob.length);
		} catch (RecordStoreException rse) {
			throw rethrow(rse);
		}
	}
	
	private void open() {
		
    	try {
    		openStore();
    		
	        indexes = new Vector[format.getIndexCount()];
	        
	        for (int i = 0; i < indexes.length; i++ ) {
	        	indexes[i] = new Vector();
	        }
	        
	        // A brand-new store gets an index record first, so getRecord(1) below has something to
	        // read.
	        if(store.getNumRecords() == 0)
	        	save();
	        
			byte blob[] = store.getRecord(1);
	    	ByteArrayInputStream baos = new ByteArrayInputStream(blob);
			DataInputStream dis = new DataInputStream(baos);
    		
			String expectedname = dis.readUTF();
			if (!expectedname.equals(format.getClass().getName())) {
				// The index record belongs to a different record format; using it would give wrong
				// indexes.
				throw new AppException();
			}
			int version = dis.readInt();
	        // Any add, set or delete changes the store version, including the write of record 1
	        // itself, so a mismatch means the saved indexes may be stale.
	        if(version != store.getVersion()) // the store has changed since the indexes were saved, rebuild them
	        	load();
	        else {

	        	int i, j, n, m;
	        	n = dis.readByte();
	        	for (i = 0; i < n; i++) {
	        		m = dis.readInt();
		        	for (j = 0; j < m; j++) {
		        		indexes[i].addElement(new LongVector(dis));
		        	}
	        	}
	        }
    	} catch (Throwable e) {
    		throw rethrow(e);
    	} finally {
    		closeStore();
    	}
	}
	
    /**
     * Adds a record to the store and to all indexes.
     */
    public synchronized void addRecord(IndexedRecord record) {
    	try {
    		openStore();
    		// The record id returned by addRecord becomes the id stored in every index entry.
    		insertIntoAll(store.addRecord(record.toBytes(), 0, record.toBytes().length), record);
    		dirty = true;
    	} catch (RecordStoreException e) {
    		throw rethrow(e);
    	} finally {
    		closeStore();
    	}
    }

    /**
     * Returns the record at offset from the first one whose key is at least start.
     * Throws InvalidRecordIDException if that record is missing or its key is past end.
     */
    public synchronized IndexedRecord getRecordInRange(byte indexField, long start, long end, int offset) {
    	
    	int state = 0;
    	LongVector prev = null;
    	
    	try {
    		openStore();
    		 // find the first record in the range
    		int first = findFirstIndex(indexes[indexField], 0, indexes[indexField].size(), start, false, state, prev, (byte)0);
    		// Past the end of the index; for example size 10, first 8, offset 2 gives position 10,
    		// which does not exist.
    		if(first + offset > indexes[indexField].size() - 1) {
    			throw new InvalidRecordIDException();
    		}
    		LongVector incremented = ((LongVector)indexes[indexField].elementAt(first + offset));
    		// Only the first key is compared, so the range check ignores successor keys.
    		if(incremented.values[0] <= end)
    			return format.fromBytes(store.getRecord(incremented.id));
    		else 
    			throw new InvalidRecordIDException();
    	} catch (RecordStoreException e) {
    		throw rethrow(e);
    	} finally {
    		closeStore();
    	}
    }
    
    /**
     * Counts the records whose key in the given index lies between start and end.
     */
    public int countInRange(byte type, long start, long end) {

    	LongVector prev = null;
    	int state = 0;
    	int offset = 0;
		int count = 0;
    	
		if(indexes.length <= type)
			return 0;
		
    	if(indexes[type].size() == 0)
			return 0;
		
    	// A single entry inside the range counts as one without a search.
    	if(indexes[type].size() == 1 && ((LongVector)indexes[type].elementAt(0)).values[0] >= start && ((LongVector)indexes[type].elementAt(0)).values[0] <= end)
			return 1;
		
    	int first = findFirstIndex(indexes[type], 0, indexes[type].size(), start, false, state, prev, (byte)0);
    	int last = findLastIndex(indexes[type], 0, indexes[type].size(), end, false, offset, prev, (byte)0);
		boolean exactStart = findFirstIndex(indexes[type], 0, indexes[type].size(), start, true, state, prev, (byte)0) != -1;
		boolean exactEnd = findLastIndex(indexes[type], 0, indexes[type].size(), end, true, state, prev, (byte)0) != -1;
		
		// Matches at either boundary, a non-zero span, or a first entry not past end count as last
		// minus first plus one; otherwise (every entry is past end) the count stays 0.
		if(exactStart || exactEnd || first != last || ((LongVector)indexes[type].elementAt(0)).values[0] <= end)
			count = last - first + 1;
		
		return count;
    }
	
    /**
     * Returns the record at position num of the given index.
     */
    public synchronized IndexedRecord getRecord(byte type, int num) {
    	
    	try {
    		openStore();
			// Positions run from 0 to size - 1; anything else is rejected before the store is
			// read.
			if(num < 0 || num > indexes[type].size() - 1) {
				throw new InvalidRecordIDException();
			} else {
				LongVector vec = (LongVector) indexes[type].elementAt(num);
				return format.fromBytes(store.getRecord(vec.id));
			}
    	} catch (RecordStoreException e) {
    		throw rethrow(e);
    	} finally {
    		closeStore();
    	}
    }
    
    /**
     * Note this only returns temporarily valid results.
     */
    public synchronized IndexedRecord getRecordAt(int num) {
    	return getRecord((byte)0, num);
    }
    
    /**
     * Sets the value of an existing record.
     */
    public synchronized void setRecord(byte type, int index, IndexedRecord record) {
    	
    	if(index < 0 || index > indexes[type].size() - 1) {
    		throw rethrow(new InvalidRecordIDException());
    	}
    	
    	try {
    		openStore();			
			
			int id = ((LongVector)indexes[type].elementAt(index)).id;
			// The data is written under the same record id, so entries in other indexes keep
			// pointing at it.
			store.setRecord(id, record.toBytes(), 0, record.toBytes().length);
			// remove and re-add the record in all indexes
			removeRecord(id);
			insertIntoAll(id, record);
			
    	} catch (RecordStoreException e) {
    		throw rethrow(e);
    	} finally {
    		closeStore();
    	}
    }
    
    /**
     * Deletes the record at the given position of the given index.
     */
    public synchronized void deleteRecord(byte type, int position) {
    	
    	try {
    		openStore();
    		
			if( position < 0 || position > indexes[type].size() - 1){
				throw new InvalidRecordIDException ();
			} else {	
				int key = ((LongVector)indexes[type].elementAt(position)).id;
				// The position refers to the given index, but the entry is removed from all
				// indexes by record id.
				store.deleteRecord(key);
				removeRecord(key);
				dirty = true;
			}
			
    	} catch (RecordStoreException e) {
    		throw rethrow(e);
    	} finally {
    		closeStore();
    	}
    }
    
    private void openStore() {
    	if (store == null) {
    		try {
    			store = RecordStore.openRecordStore(storeName, true);
    		} catch (RecordStoreException e) {
    			throw rethrow(e);
    		}
    		// Registered by name so deleteStore() can close a store that is still open before
    		// deleting it.
    		openStores.put(storeName, store);
    	}
    }
    
    private void closeStore() {
    	// With keepOpen set the store stays open across calls until close().
    	if (!keepOpen) {
    		closeRecordStore(store);
    		store = null;
    	}
    }
    
    public void close() {
    	try { // save pending changes
    		// Failures while saving are printed, not thrown, so the store is still closed
    		// afterwards.
    		saveIfDirty();    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
		closeRecordStore(store);
		store = null;
    }

    public static void closeRecordStore(RecordStore rs) {
    	if (null == rs) return;
		String storeName = null;
		try {
			storeName = rs.getName();
		} catch (RecordStoreNotOpenException rse) {
			rse.printStackTrace();
		}
		if (null != storeName) {
	    	try {
				rs.closeRecordStore();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		// Runs even when the name could not be read; removing a null key from a Hashtable throws
		// NullPointerException.
		openStores.remove(storeName);
    }

	/**
     * Note that this is only temporarily valid as entries can be added, removed etc. whilst the caller is at rest
     */
    public int getCount() {
    	return indexes[0].size();
    }
    
    public synchronized void insertRecord(byte type, int recID, IndexedRecord record) {

    	LongVector prev = null;
    	int state = 0;
    	int offset = 0;
    	
    	long key = record.getIndexValue(type);
    	
    	// Position of the first entry whose key is at least key, or the end of the index.
    	int found = findFirstIndex(indexes[type], 0, indexes[type].size(), key, false, state, prev, (byte)0);
    	
    	// the index has successor types: records with equal keys are placed by the keys of the successors
    	if (null != successors && successors.containsKey(new Byte(type))) {
    		
	    	Byte subType = (Byte) successors.get(new Byte(type));
	    	// Counts the type plus its chain of successors; for example type 0 leading to 3 and
	    	// then to none gives 2 keys.
	    	int subCount = 1;
	    	// A cycle in the successors table would never end this loop.
	    	while(subType != null) {
				subType = (Byte) successors.get(subType);
				subCount++;
	    	}
			
			long[] keys = new long[subCount];    		
	    	Byte nextType = new Byte(type);
	    	for (int i = 0; i < keys.length; i++) {
	        	keys[i] = record.getIndexValue(nextType.byteValue());
	        	nextType = (Byte) successors.get(nextType);
	    	}
        	
    		int last = findLastIndex(indexes[type], found, indexes[type].size(), key, false, offset, prev, (byte)0);
	    	boolean exactStart = findFirstIndex(indexes[type], 0, indexes[type].size(), key, true, state, prev, (byte)0) != -1;				
	    	boolean exactEnd = findLastIndex(indexes[type], found, indexes[type].size(), key, true, state, prev, (byte)0) != -1;
			boolean exact = exactStart && exactEnd;
			int lowerBound = found;
			int upperBound = last;

	    	// Runs only when at least one existing entry shares the first key, to order equal keys
	    	// by the successor keys.
	    	if(upperBound - lowerBound > 0 || (upperBound == lowerBound && exact)) {
	    	
		    	for (int i = 1; i < keys.length; i++) {
					if(upperBound - lowerBound > 0 || (upperBound == lowerBound && exact)) {
						// the range narrowed by the keys before this one
						found = lowerBound;
						last = upperBound;
				    	lowerBound = findFirstIndex(indexes[type], lowerBound, upperBound + 1, keys[i], false, 0, null, (byte)i);                
				    	upperBound = findLastIndex(indexes[type], lowerBound, upperBound + 1, keys[i], false, 0, null, (byte)i);
				    	exactStart = findFirstIndex(indexes[type], lowerBound, upperBound + 1, keys[i], true, 0, null, (byte)i) != -1;
				    	exactEnd = findLastIndex(indexes[type], lowerBound, upperBound + 1, keys[i], true, 0, null, (byte)i) != -1;
						exact = exactStart && exactEnd;
						// The scans for equal keys may run past that range; the next key narrows
						// what is left.
						if(lowerBound < found) {
				    		lowerBound = found;
						}
						if(upperBound > last) {
				        upperBound = last;
				    	}
					}
		    	}
	    	}
	    	// With successors, each entry holds every key of the chain so later searches can
	    	// compare at values[i].
	    	indexes[type].insertElementAt(new LongVector(recID, keys), lowerBound);
	    	return;
    	}
    	
    	indexes[type].insertElementAt(new LongVector(recID, key), found);
	}
    

	/**
     * Binary search over values[index] of the LongVectors in sv between start and end.
     * Returns the position of the first element equal to value, or the position at
     * which value would be inserted; with eq set, -1 when no equal element is found.
     */
    public static int findFirstIndex(Vector sv, int start, int end, long value, boolean eq, int offset, LongVector element, byte index) {
        // The shift binds after the addition, so this is (start + end) / 2; for example start 4,
        // end 9 gives 6.
        int midIdx = start + end >> 1; // divide by 2
        
        // base case
        if(midIdx == start) {
        	
            // Only an empty range starting at 0 ends here; an empty range elsewhere has midIdx
            // equal to start and goes on to compare.
            if(end == 0) {
            	if(eq)
            		return -1;
            	else 
            		return sv.size();
            } 
            
            LongVector midValue = (LongVector) sv.elementAt(end - 1);
            
        	if(eq && midValue.values[index] != value)
        		return -1; // not found
        	else if(midValue.values[index] > value)
                return start; // value is less than the last element, it goes at start
            else if(midValue.values[index] == value) {
            	// scan back to the first element equal to value
                for (int i = end - 1; i >= 0; i--) {
                	element = (LongVector) sv.elementAt(i);
                	if(element.values[index] != value)
                		return midIdx = i + 1;
                }
                midIdx = 0;
            } else
            	midIdx = end;
        } else {
            element = (LongVector)sv.elementAt(midIdx);

			// offset and element are only passed along; no result depends on them.
			if(value < element.values[index]) { // value is 'less than' the mid element key, search to 'left' of mid element
				offset = midIdx; // old middle becomes the new end
	            return findFirstIndex(sv, start, midIdx, value, eq, offset, element, index);
	        } else {
	        	offset = midIdx; // old middle becomes the new start
	        	return findFirstIndex(sv, midIdx, end, value, eq, offset, element, index);
	        }
        }
        return midIdx;
    }

    /**
     * Binary search like findFirstIndex, returning the position of the last element
     * equal to value; with eq set, -1 when no equal element is found.
     */
    public static int findLastIndex(Vector sv, int start, int end, long value, boolean eq, int offset, LongVector element, byte index) {
        int midIdx = start + end >> 1; // divide by 2
        
        if(midIdx == start) {
            if(end == 0) { // base step case: the range is empty
            	if(eq)
            		return -1;
            	else 
            		return sv.size();
            }
            
            LongVector midValue = (LongVector)sv.elementAt(end - 1);
            
        	if(eq && midValue.values[index] != value)
        		return -1; // not found

            else if(midValue.values[index] > value)
                return start; // value is less than the last element
            
            else if(midValue.values[index] == value) {
                // Scans from start up to the end of the vector, past end, to the last equal entry.
                for (int i = start; i < sv.size(); i++) {
                	element = (LongVector) sv.elementAt(i);
                	if(element.values[index] != value)
                		return midIdx = i - 1;
                }
                midIdx = sv.size() - 1;
            } else
            	midIdx = end - 1;
        } else {
            element = (LongVector)sv.elementAt((midIdx));

			if(value < element.values[index]) { // value is 'less than' the mid element key, search to 'left' of mid element
				offset = midIdx; // old middle becomes the new end
	            return findLastIndex(sv, start, midIdx, value, eq, offset, element, index);
			
			} else if(value == element.values[index]) { // value is 'equal to' the mid element key, search until last record to right of mid is found that is equal
				for (int i = midIdx; i < sv.size(); i++) {
					element = (LongVector) sv.elementAt(i);
					if(element.values[index] != value)
						return midIdx = i - 1;
				}
				return midIdx = sv.size() - 1;
			
			} else { // value is 'greater than' the mid element key
				offset = midIdx; // old middle becomes the new start
	        	return findLastIndex(sv, midIdx, end, value, eq, offset, element, index);
	        }
        }
        
        return midIdx;
    }
    
    
    /**
     * Removes a record from the internal indexes.
     */
    public void removeRecord(int recordId) {

    	LongVector item;
    	
    	for (byte j = 0; j < indexes.length; j++) {
			for (int i = 0; i < indexes[j].size(); i++) {
				item = (LongVector)indexes[j].elementAt(i);
				// Each index holds at most one entry per record id, so the first match ends the
				// search in that index.
				if(item.id == recordId) {
					indexes[j].removeElementAt(i);
					break;
				}
			}
    	}
    }
    
    public void insertIntoAll(int recordId, IndexedRecord record) {
		for (byte j = 0; j < indexes.length; j++) {
			insertRecord(j, recordId, record);
		}
    }
    
    public void delete() {
    	deleteStore(storeName);
    }
    
    public static void deleteStore(String name) {
    	// A store opened through another RecordIndex must be closed first, because
    	// deleteRecordStore fails on an open store.
    	RecordStore toDelete = (RecordStore)openStores.get(name);
    	closeRecordStore(toDelete);
    	try {
    		RecordStore.deleteRecordStore(name);
    	} catch (RecordStoreNotFoundException e) {
    		e.printStackTrace();
    	} catch (RecordStoreException e) {
    		e.printStackTrace();
    	}
    }

	public void saveIfDirty() {
		if (dirty) {
			dirty = false;
			save();
			closeStore();
		}
	}

	/** Throws the given exception unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception pass out of methods that do not declare it;
		// the return type only lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}

}
