package unnamed;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Record store whose records are looked up by the hash of their key.
 */
public class SortedRecordStore
    extends RecordIndex
{
	private byte mode;
    // Constructors
    // ------------

    protected SortedRecordStore(String storeName, IndexedRecord schemaObject, boolean open)
    {
        super(storeName, schemaObject, open);

        mode = 0;
    }

    // Static methods
    // --------------

    /**
     * Creates a new sorted record store with a specific name.
     *
     * @param name the name of the store to create
     * @return the initialized record store
    */
    public static SortedRecordStore create(String name, IndexedRecord schemaObject, boolean open)
    {
        return new SortedRecordStore(name, schemaObject, open);
    }

    /**
     * Adds the record. If the store is full, the last record of the index
     * selected by the mode is deleted and the add is retried, up to three times.
     *
     * @param record the record to add to the RecordStore.
     */
    public synchronized void addRecord(IndexedRecord record)
    {
        try
        {
            super.addRecord(record);
        }
        catch(Exception e)
        {
            if (!(e instanceof RecordStoreFullException)) throw e;
            try
            {            	
            	// The record evicted is the last one in the index chosen by setMode, which is
            	// index 0 by default.
            	deleteRecord(mode, getCount() - 1);
            	super.addRecord(record);
	             } catch(Exception f) {
	            	 if (!(f instanceof RecordStoreFullException)) throw f;
	            	 try {
	            		deleteRecord(mode, getCount() - 1);
	                 	super.addRecord(record);
	            	 } catch(Exception g) {
	            		if (!(g instanceof RecordStoreFullException)) throw g;
	            		deleteRecord(mode, getCount() - 1);
	                 	super.addRecord(record);
	            	 }
	            }
		    }

	}

    /**
     * Updates the stored object with the same key, or adds the object if
     * there is none. An object without a valid key gets a new one and is added.
     *
     * @param object the object to add.
     * @return the given object
     */
    public synchronized BaseObject addRecord(BaseObject object)
    {
        if(!object.key.isValid())
        {
            // An invalid key is replaced with a new id before the record is added, so the caller's
            // object is changed.
            object.key = IdGenerator.nextId();
            addRecord((IndexedRecord) object);
        }
        else
        {
            int index = findIndex(object.key);

            if(index == -1) { //not found
                addRecord((IndexedRecord) object);
            } else {
                // An update goes through index 1, the hash-sorted index that findIndex searches.
                setRecord((byte) 1, index, object);
            }
        }

        return object;
    }

    /**
     * Removes the object with the given id from the store.
     *
     * @param id the id of the object to remove
     * @return <code>true</code> if the object was found and removed,
     *         <code>false</code> otherwise
     */
    public synchronized boolean remove(ObjectKey id)
    {
        int location = findIndex(id);

        if(location == -1) {
            return false;
        }
        deleteRecord((byte) 1, location);
        return true;
    }

 
    /**
     * Finds the record with the given key, walking back over the records
     * that share its hash.
     * 
     * @param key the key to find
     * @return the index of the matching record, or -1 if the hash is not
     *         found, no record with it matches
     *         or a record cannot be read
     */
    public synchronized int findIndex(ObjectKey key)
    {
   			long hash = key.computeHash();
          	// Finds the first position with this hash; records with equal hashes are next to each
          	// other, so the search walks forwards.
          	int index = findFirstIndex(indexes[1], 0, indexes[1].size(), hash, true, 0, null, (byte) 0);

            if(index == -1) {
                return -1;
            }
            BaseObject current;

     		current = (BaseObject) getRecord((byte) 1, index);
            int first = index;
            long l = 0L;

	     	while(true)
	     	{
	     		index++;
	     		// When the hash changes, the walk has passed the run without a match.
	     		if (current.key.computeHash() != hash) {
	     			return -1;
	     		}
	     		if (current.key.matches(key)) {
                    return index - 1;
                }
	     		first = index;

	     		try {
	     			current = (BaseObject) getRecord((byte) 1, index);
	     		}
	     		catch(Exception e){
	     			// A read failure, for example going past the last record, ends the search with -1.
	     			return -1;
	     		}
	     	}
	 }
             
    /**
     * Finds the object with the given key, walking back over the records
     * that share its hash.
     * 
     * @param key a key specifying the object
     * @return the matching object, or <code>null</code> if the hash is not
     *         found or no object with it matches
     */
    public synchronized BaseObject findEntry(ObjectKey key)
    {
  		long hash = key.computeHash();
     		int index = findFirstIndex(indexes[1], 0, indexes[1].size(), hash, true, 0, null, (byte) 0);

            if(index == -1) {
                return null;
            }
 		
     		BaseObject current = (BaseObject) getRecord((byte) 1, index);
            BaseObject objecters = current;
            long l = 0L;
	
			while(true)
	     	{	
	     			index++;
	     			// As in findIndex, the run of equal hashes ends without a match.
	     			if (current.key.computeHash() != hash) {
	     				return null;
	     			}
		        	if (current.key.matches(key)){
		        		return current;
		        	}
		        	
		    		objecters = current;	     		
		        	// As in findIndex, walking past the last record ends the search without a match.
		        	if (index == indexes[1].size()) {
		        		return null;
		        	}
		        	current = (BaseObject) getRecord((byte) 1, index);
	     	}
	 }
    
    /* Selects the index from which records are evicted when the store is full */
    public void setMode(byte mode) {
    	this.mode=mode;
    }

 }
