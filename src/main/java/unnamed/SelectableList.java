package unnamed;

/**
 * List of selectable items
 */

public interface SelectableList {
    /**
     * Returns the value of the item at the given index
     */

    public Object getValue(int index);

    /**
     * Returns the item at the given index.
     */
    public Item2 getItem(int index);
    public int size();
}
