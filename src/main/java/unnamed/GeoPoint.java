package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class GeoPoint extends StreamableObject {

    public String code;
    public String name;
    public String idd;

    /**
     * Nulls become "" so writeUTF never receives null.
     */
    public GeoPoint(String code, String name, String idd) {
        super(0, 0, 0);
        this.code = (code != null) ? code : "";
        this.name = (name != null) ? name : "";
        this.idd = (idd != null) ? idd: "";
    }

    /**
     * Reads the three strings in toBytes order. The base key is always 0, 0, 0.
     */
    public GeoPoint (DataInput in) throws IOException {
        super(0, 0, 0);
        code = in.readUTF();
        name = in.readUTF();
        idd = in.readUTF();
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
            dos.writeUTF(code);
            dos.writeUTF(name);
            dos.writeUTF(idd);
            return baos.toByteArray();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Writes the contents of this object to a data output stream.
     *
     * @param dos the DataOutputStream to write to
     * @throws IOException if an error occurs while writing
     */
    public void writeTo(DataOutputStream dos) throws IOException {
        // Writes only the three strings, with no base header.
        dos.write(toBytes());
    }

    /**
     * Returns a unique numeric identifier for this class. Used when storing this class as a byte
     * array.
     *
     * @return the typeId
     */
    public byte getIndexCount() {
        return 0;
    }

    public String toString() {
        return super.formatFields(new String[] {"code", "name", "idd"}, new Object[] {code, name, idd}, false);
    }

    /**
     * Every point gives 0, so all share one key in every index.
     */
    public long getIndexValue(byte field) {
        return 0;
    }

    // rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
