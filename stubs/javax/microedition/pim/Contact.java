/*
 * Device stand-in for the phone book (JSR-75 PIM), which MicroEmulator doesn't have.
 */
package javax.microedition.pim;

/** A phone-book entry: NAME is {family name, given name}, TEL its numbers. */
public interface Contact extends PIMItem {

	int NAME = 106;

	int TEL = 115;
}
