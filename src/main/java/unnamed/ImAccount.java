/*
 * Holds one IM account and converts it to and from bytes. The reading constructor rebuilds an
 * account in exactly the order toBytes writes it, fromBytes wraps a byte array for that
 * constructor, and getIndexValue supplies the lookup value for index field 0. An account built
 * from a key starts with empty strings rather than nulls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * An account on an IM network, record type 1; the field order in toBytes must match the reading
 * constructor exactly.
 */
public class ImAccount
        extends BaseObject {
    public String title;
    public String username;
    public String password;
    public boolean flagged;
    public int signInOption = -1;

    public String displayName;
    public String summary;
    public String host;
    public String networkName;
    public int port;
    public boolean ssl;
    public int iconSet;
    public int level = 0;
    /**
     * connectionState and status are not written by toBytes, so an account read back starts with
     * both at 0.
     */
    public int connectionState = 0;
    public byte status = 0;

    public ImAccount(ObjectKey key) {
        super(key.appId, key.instId, key.objectId);
        title = "";
        username = "";
        password = "";
        displayName = "";
        summary = "";
        host = "";
        networkName = "";
        typeCode = 1;
    }

    /**
     * Any read failure, such as EOFException on truncated data, leaves the constructor unchecked
     * through rethrow.
     */
    public ImAccount(DataInputStream in) {
        super(in);
        try {
            title = in.readUTF();
            username = in.readUTF();
            password = in.readUTF();
            flagged = in.readBoolean();
            signInOption = in.readInt();
            displayName = in.readUTF();
            iconSet = in.readInt();
            // level is stored as one byte: writeByte keeps the low 8 bits and readByte
            // sign-extends them, so 200 comes back as -56.
            level = in.readByte();
            summary = in.readUTF();
            host = in.readUTF();
            networkName = in.readUTF();
            port = in.readInt();
            ssl = in.readBoolean();
            typeCode = 1;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            // Whatever precedes title, here the key, must be what super(in) consumes in the
            // reading constructor.
            key.write(out);

            out.writeUTF(title);
            out.writeUTF(username);
            out.writeUTF(password);
            out.writeBoolean(flagged);
            out.writeInt(signInOption);

            out.writeUTF(displayName);
            out.writeInt(iconSet);
            out.writeByte(level);

            out.writeUTF(summary);
            out.writeUTF(host);
            out.writeUTF(networkName);

            out.writeInt(port);
            out.writeBoolean(ssl);

            out.flush();
            return bos.toByteArray();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public IndexedRecord fromBytes(byte[] data) {
        return new ImAccount(new DataInputStream(new ByteArrayInputStream(data)));
    }

    public long getIndexValue(byte field) {
        switch (field) {
            case 0:
                // Only field 0 is answered, by StoredTransport; any other field throws
                // IllegalArgumentException.
                return StoredTransport.getIndexValue(this, field);
        }
        throw new IllegalArgumentException("illegal index value " + field);
    }

    public byte getIndexCount() {
        return (byte) 3;
    }

    public String getDisplayName() {
        // Falls back to username when displayName is null or empty.
        if ((displayName == null) || (displayName.equals(""))) {
            return username;
        }
        return displayName;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
