/*
 * Copies the device phone book into a new sorted record store named tempstore, one entry per
 * contact that has a phone number, and returns that store. The static running flag is checked
 * before each step and before each contact, so another thread can stop the import by clearing it.
 * A stop before the contacts are read returns null. A stop during the loop returns the store
 * filled so far. The flag is set back to true on the normal return and on a SecurityException.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.rms.RecordStoreException;

public class ContactImporter {

    public static boolean running = true;

    public static RecordIndex importContacts() {
        running = true;
        SortedRecordStore contactList = null;

        try {
            // Any earlier tempstore is deleted first so the result holds only this import.
            RecordIndex.deleteStore("tempstore");
            if (!running) {
                return null;
            }
            // If creating the store fails, contactList stays null and every add throws a
            // NullPointerException, which is printed for each contact.
            contactList = SortedRecordStore.create("tempstore", new ContactEntry(-1, -1, -1), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (!running) {
            return null;
        }

        ContactList addressBook = null;
        Enumeration allContacts = null;
        PIMItem currentItem = null;
        try {
            addressBook = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST,
                    PIM.READ_ONLY);

            if (!running) {
                return null;
            }

            allContacts = addressBook.items();
            // iterate on contacts and process telephone numbers
            while (allContacts.hasMoreElements() && running) {

                currentItem = (Contact) allContacts.nextElement();

                // get family name:
                String firstPart = null;
                try {
                    // A contact without a name value, or a name array too short for the index,
                    // raises an IndexOutOfBoundsException or a subtype, leaving that part null.
                    firstPart = currentItem.getStringArray(Contact.NAME, 0)[0];
                } catch (IndexOutOfBoundsException e) {
                }

                // get given name:
                String lastPart = null;
                try {
                    lastPart = currentItem.getStringArray(Contact.NAME, 0)[1];
                } catch (IndexOutOfBoundsException e) {
                }

                // build fullname:
                String fullName = "";
                // Element 1 of the name array goes first and element 0 last, so ["Smith", "Jane"]
                // becomes "Jane Smith"; a null part is left out with no extra space.
                if (lastPart != null) {
                    fullName += lastPart;
                }
                if (firstPart != null) {
                    if (fullName.length() != 0) {
                        fullName += " ";
                    }
                    fullName += firstPart;
                }

                ContactEntry newContact = new ContactEntry(-1, -1, -1);
                newContact.name = fullName;

                // prefer a UK number, otherwise keep the last one:
                final int phoneCount = currentItem.countValues(Contact.TEL);
                String tel = "";
                // The loop stops at the first number starting with +44, 07 or 44. A contact with
                // no numbers leaves tel empty and is skipped by the check below.
                for (int j = 0; j < phoneCount; j++) {
                    tel = currentItem.getString(Contact.TEL, j);
                    if (tel.startsWith("+44") || tel.startsWith("07") || tel.startsWith("44")) {
                        break;
                    }
                }

                if (tel != null && tel.length() != 0) {

                    newContact.attributes.setProperty((byte) 2, tel);

                    try {
                        // Counts the stored entries whose index-0 value equals this one's and
                        // appends that count, so the second such entry becomes "Jane Smith(1)" and
                        // the third "Jane Smith(2)". A failure here or in addRecord loses only
                        // this contact.
                        final int sameNames = contactList.countInRange((byte) 0, newContact.getIndexValue((byte) 0),
                                newContact.getIndexValue((byte) 0));
                        if (sameNames > 0) {
                            newContact.name = newContact.name += "(" + sameNames + ")";
                        }
                        contactList.addRecord(newContact);
                        Thread.sleep(1);
                    } catch (Exception ex5) {
                        ex5.printStackTrace();
                    }
                }
            }
        } catch (PIMException ex2) {
            // A PIMException ends the loop but still returns the store built so far.
            ex2.printStackTrace();
        } catch (SecurityException ex3) {
            ex3.printStackTrace();
            // Without permission to read contacts the import returns null, not an empty store.
            running = true;
            return null;
        } finally {
            // The phone book is closed on every way out: done, stopped or failed.
            if (addressBook != null) {
                try {
                    addressBook.close();
                } catch (PIMException ex4) {
                    ex4.printStackTrace();
                }
            }
        }

        running = true;
        return contactList;
    }
}
