/*
 * Device stand-in for the phone book (JSR-75 PIM), which MicroEmulator doesn't have.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
