package unnamed;

/**
 * Told by Navigator each time the top of the screen stack changes.
 */
public interface StackListener {

	/**
	 * Called after each change; the new top is not passed.
	 */
	public void onStackChanged();
}
