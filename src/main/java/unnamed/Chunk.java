package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One frame of the protocol, read and written by field index. Fields 0 to 2 are the 9-byte
 * header: the packet type (byte), the session id (int) and the length of the body (int). The
 * body holds fields 3 onward, each a tag byte followed by its value, so a frame is read without
 * knowing its type. An object travels as its own bytes: type byte, 16-byte key, long revision,
 * int length, body.
 *
 * Packet types sent by the client: 1 header, 2 captcha image, 3 captcha check, 4 connect, 6
 * credentials, 8 object, 9 sync, 10 object state, 11 query, 13 IM sign-out, 15 IM sign-in,
 * 16 attribute update, 19 poll and batch closer, 24 hello, 31 IM text, 33 IM buddy change,
 * 34 IM presence, 38 sign-up.
 */
public class Chunk {

	/**
	 * Tags are the ASCII codes of these letters; writer and reader share them, so changing one
	 * breaks frames in both directions.
	 */
	private static final byte BYTE = 'b', SHORT = 'h', INT = 'i', LONG = 'l', BOOLEAN = 'z',
			STRING = 's', KEY = 'k', BYTES = 'a', OBJECT = 'o', OBJECTS = 'O';

	/** The sub-type each query type asks for, set by configure and sent with the next query. */
	private static final Hashtable subtypes = new Hashtable();

	/**
	 * Indexes 0 to 2 always exist; body fields follow in the order they were added.
	 */
	private final Vector fields = new Vector();

	/**
	 * Session id and length start at 0; prepare fills the session and toBytes measures the length.
	 */
	public Chunk(byte type) {
		fields.addElement(new Byte(type));
		fields.addElement(new Integer(0));
		fields.addElement(new Integer(0));
	}

	public Chunk add(byte value) {
		fields.addElement(new Byte(value));
		return this;
	}

	public Chunk add(short value) {
		fields.addElement(new Short(value));
		return this;
	}

	public Chunk add(int value) {
		fields.addElement(new Integer(value));
		return this;
	}

	public Chunk add(long value) {
		fields.addElement(new Long(value));
		return this;
	}

	public Chunk add(boolean value) {
		fields.addElement(value ? Boolean.TRUE : Boolean.FALSE);
		return this;
	}

	/** Strings, keys, byte arrays, objects and object arrays. */
	public Chunk add(Object value) {
		// null is stored as "", so it goes out with the string tag whatever type the slot
		// expected.
		fields.addElement(value == null ? "" : value);
		return this;
	}

	/**
	 * The session id goes into body field 3, not header field 1, and the connection id is a long
	 * in field 4.
	 */
	public static Chunk create(byte type, int sessionId, long connectionId) {
		return new Chunk(type).add(sessionId).add(connectionId);
	}

	public static Chunk create(int seq) {
		return createAck(seq);
	}

	public static Chunk createAck(int seq) {
		return new Chunk((byte) 19).add(seq);
	}

	public static Chunk create(String loginName, int sessionId) {
		return new Chunk((byte) 4).add(loginName).add(sessionId);
	}

	public static Chunk create(String username, String password) {
		return new Chunk((byte) 6).add(username).add(password);
	}

	public static Chunk create(ObjectKey account, String username, String password, String displayName, String host, String port, String ssl) {
		return new Chunk((byte) 15).add(account).add(username).add(password).add(displayName).add(host).add(port).add(ssl);
	}

	public static Chunk addEntry(ObjectKey account, String username, String password, String displayName, String host, String port, String ssl) {
		return create(account, username, password, displayName, host, port, ssl);
	}

	public static Chunk removeEntry(ObjectKey account) {
		return new Chunk((byte) 13).add(account);
	}

	public static Chunk timedRequest(String mimeType, short width, short height) {
		return new Chunk((byte) 2).add(mimeType).add(width).add(height);
	}

	public static Chunk query(String captchaId, String code) {
		return new Chunk((byte) 3).add(captchaId).add(code);
	}

	public static Chunk statusChange(ObjectKey account, String group, String buddy, byte operation) {
		return new Chunk((byte) 33).add(account).add(group).add(buddy).add(operation);
	}

	public static Chunk flag(ObjectKey account, String buddy, byte event, String text) {
		return new Chunk((byte) 31).add(account).add(buddy).add(event).add(text);
	}

	public static Chunk result(ObjectKey account, byte presence, String text) {
		return new Chunk((byte) 34).add(account).add(presence).add(text);
	}

	/** Only tells the outgoing queue to send the credentials; the chunk itself is not sent. */
	public static Chunk authenticate(String username, String password) {
		return create(username, password);
	}

	/** Only tells the outgoing queue to connect again; the chunk itself is not sent. */
	public static Chunk updates(int count, long revision) {
		return new Chunk((byte) 4).add(count).add(revision);
	}

	public static Chunk payload(ObjectKey requestId, byte type, int offset, int count, int length, byte[] data) {
		// The byte type widens to its signed value: a type passed as (byte) 200 becomes -56, so
		// configure needs -56 to match.
		Byte subtype = (Byte) subtypes.get(new Integer(type));
		// Body fields: key 3, type 4, offset 5, count 6, length 7, data 8, subtype 9; subtype is 0
		// when none was configured.
		return new Chunk((byte) 11).add(requestId).add(type).add(offset).add(count).add(length).add(data)
				.add(subtype == null ? (byte) 0 : subtype.byteValue());
	}

	public static void configure(int queryType, byte subtype) {
		subtypes.put(new Integer(queryType), new Byte(subtype));
	}

	public static Chunk message(StreamableObject object) {
		return new Chunk((byte) 8).add(object);
	}

	public static Chunk login(String username, String password, String phone, String extra) {
		return new Chunk((byte) 38).add(username).add(password).add(phone).add(extra);
	}

	public static Chunk ack(byte objectType, ObjectKey key, long revision, byte flags) {
		return new Chunk((byte) 10).add(objectType).add(key).add(revision).add(flags);
	}

	public static Chunk sync(byte objectType, byte syncType, long revision) {
		return new Chunk((byte) 9).add(objectType).add(syncType).add(revision);
	}

	public static Chunk build(byte type, ObjectKey key, byte kind, SettingRecord[] records) {
		return new Chunk(type).add(key).add(kind).add(records);
	}

	/** Stamps the session id into the header before the chunk is sent. */
	public void prepare() {
		// Overwrites header field 1 whatever it held, including a value read by fromBytes.
		fields.setElementAt(new Integer(Session.getInstance().sessionId), 1);
	}

	/**
	 * Counts the three header fields, so a chunk with no body fields has size 3.
	 */
	public int size() {
		return fields.size();
	}

	public byte getTypeCode(int index) {
		return getByte(index);
	}

	/**
	 * Each getter casts; the wrong type throws ClassCastException and a missing index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public byte getByte(int index) {
		return ((Byte) fields.elementAt(index)).byteValue();
	}

	public short getShort(int index) {
		return ((Short) fields.elementAt(index)).shortValue();
	}

	public int getInt(int index) {
		return ((Integer) fields.elementAt(index)).intValue();
	}

	public long getLong(int index) {
		return ((Long) fields.elementAt(index)).longValue();
	}

	public boolean getBoolean(int index) {
		return ((Boolean) fields.elementAt(index)).booleanValue();
	}

	public String getString(int index) {
		return (String) fields.elementAt(index);
	}

	public ObjectKey getObjectKey(int index) {
		return (ObjectKey) fields.elementAt(index);
	}

	public byte[] getBytes(int index) {
		return (byte[]) fields.elementAt(index);
	}

	public StreamableObject getObject(int index) {
		return (StreamableObject) fields.elementAt(index);
	}

	public StreamableObject[] getStreamables(int index) {
		return (StreamableObject[]) fields.elementAt(index);
	}

	public byte[] getData() {
		return toBytes();
	}

	/**
	 * Header field 2 is ignored and the length is measured instead. One int field makes a 5-byte
	 * body (tag plus 4) and a 14-byte frame.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			for (int i = 3; i < fields.size(); i++) {
				writeField(out, fields.elementAt(i));
			}
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			DataOutputStream head = new DataOutputStream(frame);
			head.writeByte(getByte(0));
			head.writeInt(getInt(1));
			head.writeInt(body.size());
			body.writeTo(frame);
			return frame.toByteArray();
		} catch (IOException e) {
			// Also reached when a string is over 65535 bytes in modified UTF-8, since writeUTF
			// then throws UTFDataFormatException.
			throw new IllegalArgumentException(e.toString());
		}
	}

	private static void writeField(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Byte) {
			out.writeByte(BYTE);
			out.writeByte(((Byte) value).byteValue());
		} else if (value instanceof Short) {
			out.writeByte(SHORT);
			out.writeShort(((Short) value).shortValue());
		} else if (value instanceof Integer) {
			out.writeByte(INT);
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			out.writeByte(LONG);
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			out.writeByte(STRING);
			out.writeUTF((String) value);
		} else if (value instanceof ObjectKey) {
			out.writeByte(KEY);
			((ObjectKey) value).write(out);
		} else if (value instanceof byte[]) {
			out.writeByte(BYTES);
			out.writeInt(((byte[]) value).length);
			out.write((byte[]) value);
		} else if (value instanceof StreamableObject) {
			out.writeByte(OBJECT);
			writeObject(out, (StreamableObject) value);
		} else if (value instanceof StreamableObject[]) {
			StreamableObject[] objects = (StreamableObject[]) value;
			out.writeByte(OBJECTS);
			out.writeInt(objects.length);
			for (int i = 0; i < objects.length; i++) {
				writeObject(out, objects[i]);
			}
		} else {
			throw new IllegalArgumentException("field " + value);
		}
	}

	/**
	 * A record that writes no header of its own is preceded by the code that reads it back;
	 * 0 precedes an object that starts with its own type byte.
	 */
	private static void writeObject(DataOutputStream out, StreamableObject object) throws IOException {
		// The object is serialized first so that its length can precede it.
		byte[] data = object.toBytes();
		out.writeByte(headerlessCode(object));
		out.writeInt(data.length);
		out.write(data);
	}

	private static byte headerlessCode(StreamableObject object) {
		// Tested in order, so an object matching more than one test gets the first code.
		if (object instanceof TextPacket) return 103;
		if (object instanceof SearchResult) return 104;
		if (object instanceof ContactRecord) return 105;
		if (object instanceof SettingRecord) return 106;
		return 0;
	}

	private static StreamableObject readObject(DataInputStream in) throws IOException {
		byte code = in.readByte();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		// Each object reads from its own copy, so one that reads less than its length still leaves
		// the frame stream at the next field.
		DataInputStream objectIn = new DataInputStream(new ByteArrayInputStream(data));
		switch (code) {
		case 0:
			// The object's own type byte selects its class.
			return StreamableObject.readObject(objectIn);
		case 103:
			return new TextPacket(objectIn);
		case 104:
			return new SearchResult(objectIn);
		case 105:
			return new ContactRecord(objectIn);
		case 106:
			return new SettingRecord(objectIn);
		default:
			throw new IllegalArgumentException("object code " + code);
		}
	}

	/**
	 * Reads one whole frame. A frame that can't be read throws IOException or
	 * IllegalArgumentException.
	 */
	public static Chunk fromBytes(byte[] frame) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
		Chunk chunk = new Chunk(in.readByte());
		chunk.fields.setElementAt(new Integer(in.readInt()), 1);
		int length = in.readInt();
		chunk.fields.setElementAt(new Integer(length), 2);
		// A frame under 9 bytes fails earlier with EOFException. Example: a 14-byte frame must
		// declare a body of 5.
		if (length != frame.length - 9) {
			throw new IOException("frame length " + frame.length + ", body " + length);
		}
		// available() on a byte array stream is the exact remaining count; a field cut short
		// throws EOFException.
		while (in.available() > 0) {
			byte tag = in.readByte();
			switch (tag) {
			case BYTE: chunk.add(in.readByte()); break;
			case SHORT: chunk.add(in.readShort()); break;
			case INT: chunk.add(in.readInt()); break;
			case LONG: chunk.add(in.readLong()); break;
			case BOOLEAN: chunk.add(in.readBoolean()); break;
			case STRING: chunk.add(in.readUTF()); break;
			case KEY: chunk.add(new ObjectKey(in)); break;
			case BYTES: {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				chunk.add(data);
				break;
			}
			case OBJECT: chunk.add(readObject(in)); break;
			case OBJECTS: {
				// Always a StreamableObject[], whatever array type was sent.
				StreamableObject[] objects = new StreamableObject[in.readInt()];
				for (int i = 0; i < objects.length; i++) {
					objects[i] = readObject(in);
				}
				chunk.add(objects);
				break;
			}
			default:
				throw new IllegalArgumentException("tag " + tag);
			}
		}
		return chunk;
	}

	public String toString() {
		// Header fields other than the type are left out.
		StringBuffer text = new StringBuffer("Chunk ").append(getByte(0)).append(" [");
		for (int i = 3; i < fields.size(); i++) {
			if (i > 3) text.append(", ");
			text.append(fields.elementAt(i));
		}
		return text.append("]").toString();
	}
}
