/*
 * User profile record with personal codes, a thumbnail key, trait codes and a preference store of
 * status strings. toBytes writes the body into a buffer, resets the buffer, and then writes the
 * inherited header, the body length and the body; the reading constructor reads the same fields in
 * the same order, so the two must change together. The describe and get...Name methods turn byte
 * codes into labels, sending unknown codes to a default, and getDisplayName picks the first usable
 * status entry.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class Profile extends StreamableObject {

    public byte version = 0;

    /**
     * Profiles built from a key keep this (-1, -1, -1) key until a thumbnail key is assigned.
     */
    public ObjectKey thumbnailOid = new ObjectKey(-1, -1, -1L);

    public short flags;

    public byte zodiac;

    public byte language;

    public byte country;

    public byte gender;

    public TripleRecord traits = new TripleRecord((byte) 0, (byte) 0, (byte) 0);

    public byte visibility;

    public PreferenceStore status;


    public TextRecord avatar; // not stored

    public Profile(ObjectKey key) {
        super(key.appId, key.instId, key.objectId);
        this.typeCode = 16;
        // Only status is created here; the other fields keep their declared defaults.
        this.status = new PreferenceStore();
    }


    public Profile(DataInput dataInput) throws IOException {
        super(dataInput);
        this.typeCode = 16;

        // Reading order is version, thumbnail key, flags, zodiac, language, country, gender,
        // traits, visibility, status, and toBytes must write the same sequence.
        this.version = dataInput.readByte();
        this.thumbnailOid = new ObjectKey(dataInput);
        this.flags = dataInput.readShort();
        this.zodiac = dataInput.readByte();
        this.language = dataInput.readByte();
        this.country = dataInput.readByte();

        this.gender = dataInput.readByte();
        this.traits = new TripleRecord(dataInput);
        this.visibility = dataInput.readByte();
        this.status = new PreferenceStore(dataInput);
    }


    public byte[] toBytes() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);


            dataOutputStream.writeByte(version);
            thumbnailOid.write(dataOutputStream);

            dataOutputStream.writeShort(flags);

            dataOutputStream.writeByte(zodiac);
            dataOutputStream.writeByte(language);
            dataOutputStream.writeByte(country);

            dataOutputStream.writeByte(gender);
            // traits is written through its own toBytes and read back through the TripleRecord
            // stream constructor, so those two formats must agree.
            dataOutputStream.write(traits.toBytes());
            dataOutputStream.writeByte(visibility);
            status.writeTo(dataOutputStream);


            // The body is copied out before reset so the stream can be reused for the header and
            // the length prefix.
            byte[] bytes = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();


            super.writeTo(dataOutputStream);

            dataOutputStream.writeInt(bytes.length);
            dataOutputStream.write(bytes);

            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    public long getIndexValue(byte whichIndex) {
        switch (whichIndex) {
            // Indexes 0 and 1 both resolve to the hash of the profile's key; other values are
            // logged and give 0.
            case 0:
            case 1:
                return super.key.computeHash();
            default:
                Log.log("Profile.getIndexValue weird " + whichIndex);
                return 0;
        }
    }

    public byte getIndexCount() {
        return 1;
    }


    public String toString() {
        // The third column shows status entry 4 when present, otherwise the text no status.
        return formatFields(new String[]{"Status", "Thumbnail OID", "status"},
                new Object[]{new Byte(version), thumbnailOid, status.hasValue((byte) 4) ? status.getString((byte) 4) : "no status"});
    }

    public String describe() {
        // Codes 1 and 2 map to names; 0 and any other code read as Unset.
        switch (gender) {
            case 0:
                return "Unset";
            case 1:
                return "Male";
            case 2:
                return "Female";
            default:
                return "Unset";
        }
    }

    public String getRelationshipName() {
        // Relationship comes from traits.code, orientation from traits.name and purpose from
        // traits.id; values outside each switch fall to its default label.
        switch (traits.code) {
            case 0:
                return "Unknown";
            case 1:
                return "Single";
            case 2:
                return "Relationship";
            case 3:
                return "Married";
            case 4:
                return "It's Complicated";
            default:
                return "Unknown";
        }
    }

    public String getOrientationName() {
        switch (traits.name) {
            case 1:
                return "Heterosexual";
            case 2:
                return "Homosexual";
            case 3:
                return "Bisexual";
            default:
                return "Unspecified";
        }
    }


    public String getPurposeName() {
        switch (traits.id) {
            case 1:
                return "Friendship";
            case 2:
                return "Dating";
            case 3:
                return "Anything";
            case 4:
                return "Nothing";
            default:
                return "Unspecified";
        }
    }

    public String getDisplayName() {
        // Entries 0 and 1 win whenever present, even if empty, while entries 2 and 3 must be
        // non-empty; with only entry 3 set to "x" the result is "x", and with none set it is no
        // name.
        if (status.hasValue((byte) 0))
            return status.getString((byte) 0);
        else {
            if (status.hasValue((byte) 1))
                return status.getString((byte) 1);
            else {
                String string = status.getString((byte) 2);
                if (string != null && string.length() > 0)
                    return string;
                else {
                    string = status.getString((byte) 3);
                    if (string != null && string.length() > 0)
                        return string;
                    else {
                        return "no name";
                    }
                }
            }
        }

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The erased cast lets the IOException leave toBytes unwrapped and undeclared.
        throw (T) thrown;
    }


}
