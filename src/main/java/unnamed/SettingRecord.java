/*
 * A setting made of a type byte, a string value and an int `updated` field. `toBytes` writes them
 * as byte, UTF string and int, which is the same order the `DataInput` constructor reads them in.
 * The record reports no index values, and it is built with an all-zero base key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class SettingRecord extends StreamableObject {

	public byte type = -1;
	public String value = null;
	public int updated = -1;

	/**
	 * No index is defined, so every index returns 0 and the index count is 0.
	 */
	public long getIndexValue(byte index) {
		return 0;
	}

	public byte getIndexCount() {
		return 0;
	}

	public SettingRecord(byte type, String value, int updated) {
		super(0, 0, 0L);
		this.type = type;
		this.value = value;
		this.updated = updated;
	}

	public SettingRecord(DataInput in) throws IOException {
		super(0, 0, 0L);
		// The read order must stay the same as the write order in `toBytes`, or the fields are
		// misread.
		this.type = in.readByte();
		this.value = in.readUTF();
		this.updated = in.readInt();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("type=").append(this.type).append(", ");
		buffer.append("value=").append(this.value).append(", ");
		buffer.append("updated=").append(this.updated).append(", ");

		return buffer.toString();
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);

			out.writeByte(type);
			// Worked example: type 1, value "ab", updated 5 gives 1 + (2 + 2) + 4 = 9 bytes,
			// because `writeUTF` writes a two-byte length before the text.
			out.writeUTF(value);
			out.writeInt(updated);
			out.flush();

			return buffer.toByteArray();
		} catch (Throwable $ex) {
			// Write failures are rethrown unchecked, so `toBytes` declares no exception.
			throw rethrow($ex);
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
