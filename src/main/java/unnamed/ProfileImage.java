/*
 * Serialisable profile image: a MIME type, pixel width and height, a declared payload size, and
 * the raw bytes. The stream constructor reads the base StreamableObject fields, then these fields
 * and the payload. toBytes writes them back behind the base header with a length prefix. Two index
 * values are exposed, one derived from the MIME type and one from the key's hash.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ProfileImage extends StreamableObject {
    
    public String mimeType;
    public short width;
    public short height;
    public int size;

    public byte[] data;

    /**
     * Creates an image with only the base fields and the type code set; data stays null until it
     * is assigned.
     */
    public ProfileImage(int flags, int status, long context) {
        super(flags, status, context);
        typeCode = 23;
    }

    public ProfileImage(DataInput input) throws IOException {
        super(input);
        this.mimeType = input.readUTF();
        this.width = input.readShort();
        this.height = input.readShort();
        this.size = input.readInt();
        
        if (this.size < 0) throw new IOException("Image(DataInputStream) constructor got negative payload size");
        // Reads the payload in chunks of up to 4096 bytes; for size 10000, full reads take 4096,
        // 4096 and 1808. The input must also be an InputStream for the cast below, and an early
        // end of stream throws EOFException.
        byte[] chunk = new byte[Math.min(size, 4096)];
        ByteArrayOutputStream payload = new ByteArrayOutputStream(chunk.length);
        for (int i = 0, k = 0; i < size; i += k) {
            k = ((InputStream)input).read(chunk, 0, Math.min(chunk.length, size - i));
            if (k == -1) throw new EOFException("Image(DataInputStream) constructor cannot fill payload byte array");
            payload.write(chunk, 0, k);
        }
        this.data = payload.toByteArray();
        
        typeCode = 23;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        try {
            
            stream.writeUTF(mimeType);
            stream.writeShort(width);
            stream.writeShort(height);
            stream.writeInt(size);
            stream.write(data);
            
            byte[] content = byteStream.toByteArray();
            byteStream.reset();
            // The base header goes first, then the length and bytes of the body captured above.
            super.writeTo(stream);
            stream.writeInt(content.length);
            stream.write(content);

            content = null;
            return byteStream.toByteArray();
        } catch(IOException shouldntHappen) {
            throw sneakyThrow(shouldntHappen);
        }
    }


    @Override
    public long getIndexValue(byte index) {
        switch(index) {
        case 0:
            // Index 0 is the value IndexedRecord.parseBase36 gives for the MIME type; unknown
            // indexes are logged and return 0.
            return IndexedRecord.parseBase36(mimeType);
        case 1:
            return super.key.computeHash();
        default:
            Log.log("Image.getIndexValue() weird value " + index);
            return 0;
        }
            
    }

    @Override
    public byte getIndexCount() {
        return 2;
    }

    public String toString() {
        String[] names = new String[] {
                "MIME Type", "Height", "Width", "Size", "Data"
        };
        Object[] values = new Object[] {
                mimeType, new Short(width), new Short(height), new Integer(size), new Integer(data.length)
        };
        return super.formatFields(names, values);
    }

    // rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
