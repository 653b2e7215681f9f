/*
 * A storable record holding one string under type code 102, with no indexes, serialised as a
 * single writeUTF string and read back with readUTF.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextRecord extends StreamableObject{
    public String text;

    public TextRecord() {
        super(0, 0, 0L);
        typeCode = 102;
    }

    /**
     * Reads exactly the one string that toBytes writes.
     */
    public TextRecord(DataInput x) throws IOException {
        super(0, 0, 0L);
        text = x.readUTF();
        typeCode = 102;
    }

    public long getIndexValue(byte id) {
        return 0;
    }

    /**
     * writeUTF throws for a null text or an encoding longer than 65535 bytes; rethrow passes such
     * errors out unchecked.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            DataOutputStream a = new DataOutputStream(sink);
            a.writeUTF(text);
            return sink.toByteArray();
        }
        catch (Throwable x) {
            throw rethrow(x);
        }
    }

    /**
     * With no indexes, getIndexValue returns 0 for any id.
     */
    public byte getIndexCount() {
        return 0;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged; the
        // return type only lets callers write "throw rethrow(x)", and it never returns.
        throw (T) thrown;
    }
}
