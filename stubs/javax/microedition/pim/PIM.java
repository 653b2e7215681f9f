/*
 * Device stand-in for the phone book (JSR-75 PIM), which MicroEmulator doesn't have. The entries
 * are read from the file the system property "phonebook" names, one contact a line:
 * family name;given name;number;number... A missing file is an empty phone book. When the
 * system property "phonebook.denied" is "true", the user refuses the MIDlet access to it, as a
 * phone asks: opening it throws SecurityException.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {

	public static final int CONTACT_LIST = 1;

	public static final int READ_ONLY = 1;

	private static final PIM instance = new PIM() {
		// Type and mode are ignored and any value opens the phone book, where JSR-75 throws for an
		// invalid one.
		public PIMList openPIMList(int type, int mode) throws PIMException {
			if (Boolean.getBoolean("phonebook.denied")) throw new SecurityException("access to the phone book refused");
			final Vector entries = new Vector();
			String file = System.getProperty("phonebook");
			if (file != null && new java.io.File(file).exists()) {
				try (BufferedReader in = new BufferedReader(new FileReader(file))) {
					for (String line; (line = in.readLine()) != null;) {
						if (line.trim().length() > 0) entries.addElement(new Entry(line.split(";", -1)));
					}
				} catch (IOException e) {
					throw new PIMException(e.toString());
				}
			}
			return new ContactList() {
				public Enumeration items() {
					return entries.elements();
				}

				public void close() {
				}
			};
		}
	};

	public static PIM getInstance() {
		return instance;
	}

	public abstract PIMList openPIMList(int type, int mode) throws PIMException;

	private static class Entry implements Contact {
		private final String[] name;
		private final String[] numbers;

		Entry(String[] parts) {
			name = new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : ""};
			Vector found = new Vector();
			for (int i = 2; i < parts.length; i++) {
				if (parts[i].trim().length() > 0) found.addElement(parts[i].trim());
			}
			numbers = new String[found.size()];
			found.copyInto(numbers);
		}

		public String[] getStringArray(int field, int index) {
			if (field != NAME) throw new IllegalArgumentException("field " + field);
			return name;
		}

		public int countValues(int field) {
			return field == TEL ? numbers.length : 0;
		}

		public String getString(int field, int index) {
			if (field != TEL) throw new IllegalArgumentException("field " + field);
			return numbers[index];
		}
	}
}
