package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Record type 3; the field order in serialize must match the reading constructor exactly.
 */
public class StoredEntry
        extends BaseObject {
    public String title;
    public String subtitle;
    public String author;
    public boolean flagged;
    public int index = -1;

    public String displayName;
    public String summary;
    public String body;
    public String footer;
    public int timestamp;
    public boolean read;
    public int sizeBytes;
    public int level = 0;
    public int priority = 0;
    public byte kind = 0;

    public StoredEntry(ObjectKey key) {
        super(key.appId, key.instId, key.objectId);
        title = "";
        subtitle = "";
        author = "";
        displayName = "";
        summary = "";
        body = "";
        footer = "";
        // Status 1 is set both here and after reading, so new and loaded entries start the same.
        typeCode = 1;
    }

    public StoredEntry(DataInputStream in) {
        super(in);
        try {
            title = in.readUTF();
            subtitle = in.readUTF();
            author = in.readUTF();
            flagged = in.readBoolean();
            index = in.readInt();
            displayName = in.readUTF();
            sizeBytes = in.readInt();
            // Level is stored as one byte, so values outside -128..127 come back truncated.
            level = in.readByte();
            summary = in.readUTF();
            body = in.readUTF();
            footer = in.readUTF();
            timestamp = in.readInt();
            read = in.readBoolean();
            // writeUTF limits each string to 65535 encoded bytes, so long bodies fail to
            // serialize.
            typeCode = 1;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            key.write(out);

            out.writeUTF(title);
            out.writeUTF(subtitle);
            out.writeUTF(author);
            out.writeBoolean(flagged);
            out.writeInt(index);

            out.writeUTF(displayName);
            out.writeInt(sizeBytes);
            // priority and kind are never written, so a reloaded entry has them back at 0.
            out.writeByte(level);

            out.writeUTF(summary);
            out.writeUTF(body);
            out.writeUTF(footer);

            out.writeInt(timestamp);
            out.writeBoolean(read);

            out.flush();
            return bos.toByteArray();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The returned entry is a new object; this instance is left unchanged.
     */
    public ImStatusCodes fromBytes(byte[] data) {
        return new StoredEntry(new DataInputStream(new ByteArrayInputStream(data)));
    }

    public long getIndexValue(byte field) {
        switch (field) {
            case 0:
                // Only field 0 is indexable; any other value throws.
                return StoredTransport.getIndexValue(this, field);
        }
        throw new IllegalArgumentException("illegal index value " + field);
    }

    public byte getIndexCount() {
        return (byte) 3;
    }

    public String getDisplayName() {
        // A null or empty display name falls back to the subtitle.
        if ((displayName == null) || (displayName.equals(""))) {
            return subtitle;
        }
        return displayName;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass through callers that declare none.
        throw (T) thrown;
    }
}
