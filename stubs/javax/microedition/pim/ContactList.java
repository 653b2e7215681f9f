/*
 * Device stand-in for the phone book (JSR-75 PIM), which MicroEmulator doesn't have.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
