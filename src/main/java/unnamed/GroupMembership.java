/*
 * Links a group key to a member key, with a status byte for each, and serializes them in the same
 * framed form as the other streamable records. One constructor starts a record from ids; the other
 * reads the fields after the superclass state. Four index keys let the pair be found by both keys
 * together, by its own key, by group or by member.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class GroupMembership extends StreamableObject {
    public GroupMembership(int appID, int instId, long id) {
        super(appID, instId, id);
        typeCode = 17;
    }

    public GroupMembership(DataInput dis) throws IOException {
        super(dis);
        typeCode = 17;

        status = dis.readByte();
        groupOid = new ObjectKey(dis);
        memberStatus = dis.readByte();
        memberOid = new ObjectKey(dis);
    }

    public byte status;
    public ObjectKey groupOid;  // group
    public byte memberStatus;
    public ObjectKey memberOid;  // member

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);
            dos.writeByte(status);
            groupOid.write(dos);
            dos.writeByte(memberStatus);
            memberOid.write(dos);

            // The payload is taken out before the reset so the buffer can be reused for header,
            // length prefix and payload.
            byte[] temp = bais.toByteArray();
            bais.reset();

            super.writeTo(dos);
            dos.writeInt(temp.length);
            dos.write(temp);

            return bais.toByteArray();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public long getIndexValue(byte indexId) {
        switch (indexId) {
            case 0:
                // Multiplying the two hashes gives the same value whichever side is group or
                // member, e.g. hashes 3 and 5 give 15 either way.
                return (groupOid.computeHash() * memberOid.computeHash());
            case 1:
                return key.computeHash();
            case 2:
                return groupOid.computeHash();
            case 3:
                return memberOid.computeHash();

            default:
                Log.log("GroupMembership.getIndexValue weird value "+indexId);
        }
        return 0;
    }

    public byte getIndexCount() {
        return 4;
    }

    public String toString() {
        return super.formatFields(new String[] {"Status", "Group OID", "Member OID"}, new Object[] {new Byte(status), groupOid, memberOid});
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
