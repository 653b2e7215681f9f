package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A record of the "transports" store: an IM account (ImAccount, type 1) or a blog (Blog, type
 * 20), stored as its type byte followed by its own bytes. Indexed by name (0), key (1) and the
 * wrapped type (2).
 */
public class StoredTransport extends BaseObject {

	public BaseObject wrapped;

	/** The format object of the store. */
	public StoredTransport() {
		super(-1, -1, -1);
	}

	public StoredTransport(BaseObject wrapped) {
		super(wrapped.key.appId, wrapped.key.instId, wrapped.key.objectId);
		this.wrapped = wrapped;
		// The type code is copied from the wrapped object, so index 2 matches the type byte
		// toBytes writes.
		typeCode = wrapped.typeCode;
	}

	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(wrapped.typeCode);
			out.write(wrapped.toBytes());
			return bytes.toByteArray();
		} catch (java.io.IOException e) {
			// Only the message text of the IOException survives.
			throw new IllegalStateException(e.toString());
		}
	}

	public IndexedRecord fromBytes(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			// The type byte is consumed here; 1 reads an ImAccount, and any other value hands the
			// rest of the stream to readObject.
			BaseObject inner = in.readByte() == 1 ? (BaseObject) new ImAccount(in) : StreamableObject.readObject(in);
			return new StoredTransport(inner);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public byte getIndexCount() {
		return 3;
	}

	public long getIndexValue(byte index) {
		return getIndexValue(wrapped, index);
	}

	public static long getIndexValue(BaseObject object, byte index) {
		switch (index) {
		case 0:
			// Any object that is not a Blog is cast to ImAccount; other types throw
			// ClassCastException.
			return parseBase36(object instanceof Blog ? ((Blog) object).describe() : ((ImAccount) object).getDisplayName());
		case 1:
			return object.key.computeHash();
		case 2:
			return object.typeCode;
		}
		// Indexes outside 0 to 2 throw.
		throw new IllegalArgumentException("illegal index value " + index);
	}
}
