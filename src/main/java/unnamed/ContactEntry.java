/*
 * A stored contact record that writes itself to bytes, rebuilds itself from a DataInput, and gives
 * nine numeric index keys that other code can sort and filter records by. Most keys come from the
 * display name, which falls back from the name through four attribute slots. The static filter is
 * shared by all contacts and only affects index 8.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactEntry extends StreamableObject {

    /**
     * Shared by every contact. When it is null, index 8 gives 0 for every contact.
     */
    public static MessengerService filter;

    public byte flags;
    public byte type;
    public ObjectKey targetOid = new ObjectKey(0,0,0);
    public String name = "";
    public ObjectKey replyOid = new ObjectKey(0,0,0);
    public PreferenceStore attributes;					// where I got my name
    public long lastSent;

    public ContactEntry(int nid, int nfid, long noid) {
        super(nid, nfid, noid);
        typeCode = 7;
        attributes = new PreferenceStore();
    }

    /**
     * Fields are read in the same order that toBytes writes its body, after super(in) has read the
     * base part.
     */
    public ContactEntry(final DataInput in) throws IOException {
        super(in);
        typeCode = 7;
        flags = in.readByte();
        type = in.readByte();
        targetOid = new ObjectKey(in);
        name = in.readUTF();
        replyOid = new ObjectKey(in);
        attributes = new PreferenceStore(in);
        lastSent = in.readLong();
    }



    public byte[] toBytes() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(baos);
            out.writeByte(flags);
            out.writeByte(type);
            targetOid.write(out);
            out.writeUTF(name);
            replyOid.write(out);
            attributes.writeTo(out);
            out.writeLong(lastSent);

            // The body is captured first, then the same stream is reset and reused to write the
            // base header, the body length and the body. The result is a header followed by a
            // length-prefixed body.
            final byte[] tmp = baos.toByteArray();
            baos.reset();
            super.writeTo(out);
            out.writeInt(tmp.length);
            out.write(tmp);
            return baos.toByteArray();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Index keys: 0 is the name for every contact, 1 the key hash, 2 the name only for type 2 with
     * attribute 1, 3 the raw type, 4 the name for types other than 0 to 3, 5 the name for types 1
     * and 3, 6 the reversed send time, 7 the target hash, and 8 the name for contacts present in
     * filter. The other cases give 0.
     */
    public long getIndexValue(byte indexId) {
        switch (indexId) {
            case 0:
                return IndexedRecord.parseBase36(getDisplayName());
            case 1:
                return key.computeHash();
            case 2:
                return attributes.hasValue((byte) 1) && type == 2 ?
                    IndexedRecord.parseBase36(getDisplayName()) : 0;
            case 3:
                return type;
            case 4:
                return type == 0 || type == 1 ||
                        type == 3 || type == 2 ? 0 : IndexedRecord.parseBase36(getDisplayName());
            case 5:
                return type == 1 || type == 3 ?
                        IndexedRecord.parseBase36(getDisplayName()) : 0;
            case 6:
                // Subtracting from Long.MAX_VALUE makes newer send times give smaller values, so
                // an ascending sort puts the most recent first. A contact that was never sent to
                // gets 0.
                return lastSent == 0 ? 0 : Long.MAX_VALUE - lastSent;
            case 7:
                return targetOid == null ? 0 : targetOid.computeHash();
            case 8:
                return filter != null && filter.isPresent(key) ? 
                    IndexedRecord.parseBase36(getDisplayName()) : 0;
            default:
                // Unknown index ids are logged and fall through to 0.
                Log.log("Contact.getIndexValue weird " + indexId);
                break;
        }
        return 0L;
    }

    /**
     * Must match the cases 0 to 8 handled in getIndexValue.
     */
    public byte getIndexCount() {
        return 9;
    }

    /**
     * Fallback order: a non-empty name, then attribute 0 if present, then attribute 1 if present,
     * then attributes 2 and 3 only if non-empty, and last a fixed placeholder. Attributes 0 and 1
     * are returned on hasValue alone, with no length check.
     */
    public String getDisplayName() {
        if (name != null && name.length() > 0) {
            return name;
        }
        if (attributes.hasValue((byte) 0)) {
            return attributes.getString((byte) 0);
        }
        if (attributes.hasValue((byte) 1)){
            return attributes.getString((byte) 1);
        }
        final String value = attributes.getString((byte) 2);
        if(value != null && value.length() > 0) {
            return value;
        }
        final String value2 = attributes.getString((byte) 3);
        if(value2 != null && value2.length() > 0) {
            return value2;
        }
        return "no name";
    }

    public String toString() {
        return super.formatFields(new String[]{"Status", "Type", "target OID", "Name", "Last Sent"},
                new Object[] {new Byte(flags), new Integer(type), targetOid, name, new Long(lastSent)});
        
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
    
}
