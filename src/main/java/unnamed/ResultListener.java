package unnamed;

/**
 * Receives the outcome of an asynchronous request: a result, or an error code with its message.
 */
public interface ResultListener {

	public void onResult(Object result);

	/**
	 * Called when the request fails; SettingsScreen shows the message.
	 */
	public void onError(byte code, String message);
}
