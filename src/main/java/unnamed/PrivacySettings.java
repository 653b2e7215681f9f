/*
 * Holds four privacy bytes for one object key and serialises them as a streamable object with type
 * code 22. Both constructors set the type code after the base constructor has run. The stream
 * constructor reads the four bytes right after the base part, in the order toBytes writes them.
 * getIndexValue offers two index keys, matching getIndexCount.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class PrivacySettings extends StreamableObject {

    public byte presence;
    public byte profile;
    public byte discovery;
    public byte msisdn;

    public PrivacySettings(final ObjectKey key) {
        super(key.appId, key.instId, key.objectId);
        typeCode = 22;
    }

    /**
     * Construct an object based on data from in.
     */
    public PrivacySettings(final DataInput in) throws IOException {
        super(in);
        presence = in.readByte();
        profile = in.readByte();
        discovery = in.readByte();
        msisdn = in.readByte();
        typeCode = 22;
    }

    public byte[] toBytes() {
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The four fields are written first and copied out. reset then empties the shared
            // buffer, so the result is the base part, a length int (4) and the four field bytes.
            final DataOutputStream daos = new DataOutputStream(baos);
            daos.writeByte(presence);
            daos.writeByte(profile);
            daos.writeByte(discovery);
            daos.writeByte(msisdn);
            byte[] partialBytes = baos.toByteArray();
            baos.reset();
            super.writeTo(daos);
            daos.writeInt(partialBytes.length);
            daos.write(partialBytes);
            return baos.toByteArray();
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    public long getIndexValue(byte index) {
        switch (index) {
            case 0:
                // Index 0 packs presence above discovery: presence 1 and discovery 2 give 258.
                // Both bytes are sign-extended, so a discovery of -1 makes the whole value -1.
                return presence << 8 | discovery;
            case 1:
                return super.key.computeHash();
            default:
                Log.log("PrivacySettings.getIndexValue() weird value " + index);
                return 0;
        }
    }

    public byte getIndexCount() {
        return 2;
    }

    public String toString() {
        return super.formatFields(new String[]{"Presence", "Profile", "Discovery", "MSISDN"},
                new Object[]{new Byte(presence), new Byte(profile), new Byte(discovery), new Byte(msisdn)});
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Throws the argument unchanged. The unchecked cast lets a checked exception pass without
        // a throws clause, and the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
