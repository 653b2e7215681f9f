package unnamed;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record with an object key and a type code. On a stream it starts with the type byte and the
 * 16-byte key; StreamableObject.readObject consumes the type byte, so reading takes only the key.
 */
public abstract class BaseObject extends IndexedRecord {

	public ObjectKey key;

	public byte typeCode;

	/**
	 * typeCode stays 0 here until a subclass sets it.
	 */
	public BaseObject(int appId, int instId, long objectId) {
		key = new ObjectKey(appId, instId, objectId);
	}

	public BaseObject(DataInput in) {
		key = new ObjectKey(in);
	}

	public void writeTo(DataOutputStream out) throws IOException {
		// The type byte goes first so a reader can choose the class before reading the key.
		out.writeByte(typeCode);
		key.write(out);
	}
}
