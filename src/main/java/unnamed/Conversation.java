/*
 * Models a conversation entry as a streamable record and produces its byte form and its sort keys.
 * The reading constructor consumes the base-class header first, then the fields in exactly the
 * order toBytes writes them, so a new field must go in the same place in both. toBytes emits the
 * base header, then a length prefix, then the field bytes. getIndexValue supplies one long key per
 * index, and getIndexCount says how many indexes there are.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class Conversation extends StreamableObject {

    public byte kind;
    public String label = "";
    public String detail = "";
    public int groupId;
    public int unreadCount;
    public boolean online;
    public long lastSeen;
    public ContactRecord address = new ContactRecord((byte) 0, new ObjectKey(0, 0, 0L), "");
    public boolean favorite;

    public ObjectKey owner = null;

    public Conversation(int domain, int category, long id) {
        super (domain, category, id);
        typeCode = 127;
    }

    public Conversation (DataInput in) throws IOException {
        super (in);
        this.kind = in.readByte();
        this.label = in.readUTF();
        this.detail = in.readUTF();
        this.address = new ContactRecord(in);
        this.lastSeen = in.readLong();
        this.groupId = in.readInt();
        this.unreadCount = in.readInt();
        this.online = in.readBoolean();
        this.owner = new ObjectKey(in);
        this.favorite = in.readBoolean();
        typeCode = 127;
    }

    /**
     * Converts the contents of this object to an array of bytes.
     *
     * @return the byte[]
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(kind);
            dos.writeUTF(label);
            dos.writeUTF(detail);
            dos.write(address.toBytes());
            dos.writeLong(lastSeen);
            dos.writeInt(groupId);
            dos.writeInt(unreadCount);
            dos.writeBoolean(online);
            owner.write(dos);
            dos.writeBoolean(favorite);
            dos.flush();
            byte[] data = baos.toByteArray();
            // The field bytes are already copied into data, so the buffer is cleared and reused
            // for the base header; without the reset the fields would come before the header and
            // be written twice.
            baos.reset();
            super.writeTo(dos);
            dos.writeInt(data.length);
            dos.write(data);
            return baos.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Returns a unique numeric identifier for this class. Used when storing this class as a byte
     * array.
     *
     * @return the typeId
     */
    public byte getIndexCount() {
        // Matches the three keys, 0 to 2, that getIndexValue handles; any other field number
        // yields 0.
        return 3;
    }

    public long getIndexValue(byte field) {
        switch (field) {
        case 0:
            // Subtracting from Long.MAX_VALUE gives newer entries smaller keys, e.g. lastSeen 2000
            // gives a smaller value than 1000, so an ascending index lists the most recent first;
            // a zero or negative time gets the largest key and sorts last.
            return (lastSeen > 0) ? Long.MAX_VALUE - lastSeen : Long.MAX_VALUE;
        case 1:
            return key.computeHash();
        case 2:
            // Same ordering, but only online entries are ranked by recency; offline ones all share
            // Long.MAX_VALUE.
            return online ? Long.MAX_VALUE - lastSeen : Long.MAX_VALUE;
        }
        return 0;
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
