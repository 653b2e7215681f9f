package unnamed;

/**
 * Supplies one list item with its flags, position and count.
 */
public interface ItemSource {

	public Item2 getItem();

	public int getFlags();

	public int getIndex();

	public int getCount();
}
