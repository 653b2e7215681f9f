package unnamed;

/**
 * A screen request kept by RequestRegistry under its id: the screen to open, the data handed
 * to it and the command type it is opened with.
 */
public class RegistryEntry {

	public int id;

	public StackableScreen owner;

	public Object payload;

	/**
	 * Command type the screen is opened with, as given to RequestRegistry.register.
	 */
	public int kind;

	/** Entries without a screen move the stack: position 0 pops to target. */
	public int position = -1;

	/**
	 * Stack index to pop to when position is 0 and there is no screen.
	 */
	public int target;

	public StackableScreen getScreen() {
		return owner;
	}

	/** An entry that names a screen opens it. */
	public boolean isModal() {
		return owner != null;
	}
}
