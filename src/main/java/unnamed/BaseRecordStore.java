package unnamed;

/**
 * Abstract list data source which loads its items from a record store.
 */
public abstract class BaseRecordStore
    implements SelectableList
{
    // Fields
    // ------

    /** Underlying data store for the list. */
    protected RecordIndex store = null;
    String storeName = null;

    /**
     * Returns the item at the given position, or null if it cannot be loaded.
     */
    public Item2 getItem(int position) {
        try {
            // Any failure in reading or building the item turns into null, so callers must allow
            // for null items.
            return load(store.getRecordAt(position));
        }
        catch(Exception e) {
            return null;
        }
    }    

    /**
     * Creates the list item for the given record.
     */
    public abstract Item2 load(IndexedRecord obj);

    /**
     * Configures the list to read from the given Record store.
     *
     * @param index a record store of Objects
     */
    protected BaseRecordStore(RecordIndex index)
    {
        this.store = index;
    }

    // Public methods
    // --------------

    /**
     * Returns the record store supplying the elements of this list.
     */
    public RecordIndex getStore()
    {
        return store;
    }

    /**
     * Returns the record count.
     */
    public int size() {
        return store.getCount();
    }

    /**
     * Returns the value at the given position.
     */
    public abstract Object getValue(int position);
}
