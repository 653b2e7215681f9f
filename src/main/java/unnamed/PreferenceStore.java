package unnamed;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Attributes of a record, each a SettingRecord under its byte key: the value and the time, in
 * seconds, it was last set. Written as a short count followed by the records.
 */
public class PreferenceStore {

	private final Hashtable values = new Hashtable();

	public PreferenceStore() {
	}

	public PreferenceStore(DataInput in) throws IOException {
		// The count is a signed short, so a count of zero or less reads no records. A later record
		// with the same type replaces an earlier one.
		for (int count = in.readShort(); count > 0; count--) {
			SettingRecord record = new SettingRecord(in);
			values.put(new Byte(record.type), record);
		}
	}

	public void writeTo(DataOutputStream out) throws IOException {
		out.writeShort(values.size());
		// Records are written in Hashtable order, which need not be insertion order. The reader
		// keys them by type, so order does not matter.
		for (Enumeration e = values.elements(); e.hasMoreElements();) {
			out.write(((SettingRecord) e.nextElement()).toBytes());
		}
	}

	/** True when the attribute holds a value that is not empty (a field left empty is stored as ""). */
	public boolean hasValue(byte key) {
		return getString(key).length() != 0;
	}

	/** The value, or "" when the attribute is not set (callers take its length). */
	public String getString(byte key) {
		SettingRecord record = (SettingRecord) values.get(new Byte(key));
		return record == null ? "" : record.value;
	}

	public void setProperty(byte key, String value) {
		// The time is kept as whole seconds in an int: 12,345,678 ms is stored as 12,345.
		values.put(new Byte(key), new SettingRecord(key, value, (int) (System.currentTimeMillis() / 1000)));
	}

	/** The time, in seconds, the attribute was last set; 0 when it is not set. */
	public long getLongAttribute(byte key) {
		SettingRecord record = (SettingRecord) values.get(new Byte(key));
		return record == null ? 0 : record.updated;
	}
}
