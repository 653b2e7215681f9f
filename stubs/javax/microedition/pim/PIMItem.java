/*
 * Device stand-in for the phone book (JSR-75 PIM), which MicroEmulator doesn't have.
 */
package javax.microedition.pim;

public interface PIMItem {

	String[] getStringArray(int field, int index);

	int countValues(int field);

	String getString(int field, int index);
}
