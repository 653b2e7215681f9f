/*
 * Base for stored objects, which writes its base fields and a revision to a stream and rebuilds
 * concrete subtypes from bytes. readObject reads a leading type code and hands the rest of the
 * stream to the matching subclass constructor, which chains to the DataInput constructor here to
 * read the base fields, revision and a length int. Equality is decided on the serialized bytes,
 * and formatFields renders an object as tab-separated header fields followed by named values for
 * logging.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** 
 * Base class of the stored objects, read back from a stream by their type code.
 */
public abstract class StreamableObject extends BaseObject {

	/**
	 * Written right after the base fields by writeTo and read back at the same position by the
	 * stream constructor.
	 */
	public long revision;

	public StreamableObject(int typeId, int pid, long oid) {
		super(typeId, pid, oid);
	}

	public StreamableObject(DataInput dis) throws IOException {
		super(dis);

		// The revision follows the base fields; the int after it is the body length that every
		// subclass's toBytes writes after writeTo, read here and dropped.
		revision = dis.readLong();
		dis.readInt();
	}
	/**
	 * Ignores this instance; the bytes alone decide which subclass is built, so any instance can
	 * act as the decoder for stored records.
	 */
	public IndexedRecord fromBytes(byte b[]){
	    ByteArrayInputStream bais2 = new ByteArrayInputStream(b);
	    DataInputStream dis2 = new DataInputStream(bais2);
	    return readObject(dis2);
	}

	/** A Constructor alternative. Generic object reconstructor. */
	public static StreamableObject readObject(DataInput dis) {
		try {
			// The first byte selects the subclass; its constructor consumes everything after it,
			// starting with the base fields.
			byte blobType = dis.readByte();
			switch (blobType) {
			case 126:
				return new StoredMessage(dis);

			case 2:
				return new Message(dis);
				
			case 18:
				return new Invitation(dis);

			case 1:
				return new AccountSettings(dis);
				
			case 17:
				return new GroupMembership(dis);
				
			case 5:
				return new PresenceInfo(dis);

			case 15:
				return new StatusMessage(dis);
				
			case 13:
				return new ImTransport(dis);

			case 22:
				return new PrivacySettings(dis);

			case 20:
				return new Blog(dis);

			case 21:
				return new AlertSettings(dis);
				
			case 23:
				return new ProfileImage(dis);

			case 24:
				return new Settings(dis);
				
			case 16:
				return new Profile(dis);
				
			case 7:
				return new ContactEntry(dis);
				
			case 28:
				return new ServiceDescriptor(dis);
				
			case 27:
				return new ConversationRecord(dis);
				
			case 26:
				return new MessageHeader(dis);
				
			case 127:
				return new Conversation(dis);
				
			// Any code not listed, e.g. 3, is logged and rejected with IllegalArgumentException.
			default:
				String msg = "HotxtObject.fromStream bad type " + blobType;
				Log.log(msg);
				throw new IllegalArgumentException(msg);
			}
		} catch (Throwable iox) {
			// Every failure, including an IOException from a constructor or the
			// IllegalArgumentException above, leaves unchanged and unwrapped.
			throw rethrow(iox);
		}
	}
	
	/**
	 * Field order here must match the read order in the DataInput constructor, base fields first
	 * and then revision.
	 */
	public void writeTo(DataOutputStream dos) throws IOException {
		super.writeTo(dos);
		dos.writeLong(revision); 
	}

	public String toString() {
		return describe();
	}
	
	private String describe() {
		StringBuffer sb = new StringBuffer();
		//<o>\t<r>\t<t>...
		sb.append(key.toString()).append("\t");
		sb.append("revision: ").append(revision).append("\t");
		sb.append("objectType: ").append(typeCode).append("\t");
		return sb.toString();
	}

	public String formatFields(String names[], Object vals[]) {
		return formatFields(names, vals, true);
	}
	
	/**
	 * names and vals are read in parallel, so vals needs at least names.length entries; e.g. names
	 * {"a"} with vals {new int[]{1, 2}} adds "<a: (int[2] {1, 2})>".
	 */
	public String formatFields(String names[], Object vals[], boolean fields) {
		StringBuffer sb = new StringBuffer();
		if (fields) sb.append(describe());
		for (int i = 0; i < names.length; i++) {
			sb.append("<").append(names[i]).append(": (").append(formatValue(vals[i])).append(")>");
		}
		return sb.toString();
	}

	/**
	 * val must not be null, since the fallback branch calls getClass on it.
	 */
	private static String formatValue(Object val) {
		StringBuffer sb = new StringBuffer();
		if (val instanceof byte[]) {
			byte ba[] = (byte[])val;
			sb.append("byte[").append(ba.length).append("] {");
			for (int i = 0; i < ba.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ba[i]);
			}
			sb.append("}");
		} else if (val instanceof short[]) {
			short ba[] = (short[])val;
			sb.append("short[").append(ba.length).append("] {");
			for (int i = 0; i < ba.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ba[i]);
			}
			sb.append("}");
		} else if (val instanceof int[]) {
			int ba[] = (int[])val;
			sb.append("int[").append(ba.length).append("] {");
			for (int i = 0; i < ba.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ba[i]);
			}
			sb.append("}");
		} else if (val instanceof long[]) {
			long ba[] = (long[])val;
			sb.append("long[").append(ba.length).append("] {");
			for (int i = 0; i < ba.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ba[i]);
			}
			sb.append("}");
		} else if (val instanceof String[]) {
			String ba[] = (String[])val;
			sb.append("String[").append(ba.length).append("] {");
			for (int i = 0; i < ba.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ba[i]);
			}
			sb.append("}");
		} else if (val instanceof ObjectKey[]) {
			ObjectKey ka[] = (ObjectKey[])val;
			sb.append("OID[").append(ka.length).append("] {");
			for (int i = 0; i < ka.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ka[i].toString());
			}
			sb.append("}");
			
		} else if (val instanceof Recipient[]) {
			Recipient ra[] = (Recipient[])val;
			sb.append("Recipient[").append(ra.length).append("] {");
			for (int i = 0; i < ra.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ra[i].toString());
			}
			sb.append("}");
			
		} else if (val instanceof Media[]) {
			Media ia[] = (Media[])val;
			sb.append("Attachment[").append(ia.length).append("] {");
			for (int i = 0; i < ia.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ia[i].toString());
			}
			sb.append("}");
			
		} else if (val instanceof Message[]) {
			Message ia[] = (Message[])val;
			sb.append("Message[").append(ia.length).append("] {");
			for (int i = 0; i < ia.length; i++) {
				if (i > 0) sb.append(", ");
				sb.append(ia[i].toString());
			}
			sb.append("}");
			
		} else {
			// Other values show their simple class name and toString, e.g. an Integer 5 becomes
			// "Integer {5}".
			String scn = val.getClass().getName();
			
			int li = scn.lastIndexOf('.');
			if (li != -1) {
				scn = scn.substring(li + 1);
			}
			sb.append(scn).append(" {").append(val.toString()).append("}");
		}
		
		return sb.toString();
	}
	
	/**
	 * Two objects are equal only when their serialized forms have the same length and identical
	 * bytes, so every written field takes part.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof StreamableObject)) {
			return false;
		}
		
		try {
			byte b1[] = toBytes();
			byte b2[] = ((StreamableObject)obj).toBytes();
			
			if (b1.length != b2.length) {
				return false;
			}
			
			for (int i = 0; i < b1.length; i++) {
				if (b1[i] != b2[i]) {
					return false;
				}
			}
		} catch (Exception e) {
			// toBytes may pass an IOException on without declaring it
			if (e instanceof IOException) {
				return false;
			}
			throw rethrow(e);
		}		
		return true;
	}

	/** Throws the given exception unchanged without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and does nothing at run time, so the original exception is
		// thrown; the RuntimeException return type lets callers write throw rethrow(e) and end the
		// path for the compiler.
		throw (T) thrown;
	}
}
