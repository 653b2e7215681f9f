/*
 * Device stand-in for the phone book (JSR-75 PIM), which MicroEmulator doesn't have.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
