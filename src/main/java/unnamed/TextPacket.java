/*
 * Holds a packet made of a type byte, an ObjectKey header and three UTF strings. The constructor
 * reads them in that order and toBytes writes them back in the same order, so the output matches
 * the input layout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextPacket extends StreamableObject {
    public byte type;
    public ObjectKey header;
    public String sessionId;
    public String nickname;
    public String statusText;

    public TextPacket(DataInput input) throws IOException {
        super(0, 0, 0L);
        this.type = input.readByte();
        this.header = new ObjectKey(input);
        this.sessionId = input.readUTF();
        this.nickname = input.readUTF();
        this.statusText = input.readUTF();
        this.typeCode = 103;
    }

    public byte[] toBytes() {
        byte[] data = null;
        DataOutputStream dos = null;
        try {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeByte(type);
                header.write(dos);
                dos.writeUTF(sessionId);
                dos.writeUTF(nickname);
                dos.writeUTF(statusText);
                data = baos.toByteArray();
            } finally {
                if (null != dos) {
                    dos.close();
                }
            }
        } catch (IOException e) {
            // Pass the I/O error on without declaring it.
            throw rethrowUnchecked(e);
        }
        return data;
    }

    /**
     * Reports no index values: 0 for any flags, and a count of 0.
     */
    public long getIndexValue(byte flags) {
        return 0;
    }

    public byte getIndexCount() {
        return 0;
    }

    /**
     * The cast to the type parameter is unchecked, so the IOException leaves as it was thrown
     * without being declared. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
