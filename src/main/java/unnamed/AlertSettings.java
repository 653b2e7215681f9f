/*
 * Holds one flag byte, four int times and a timezone string, read from a DataInput and serialized
 * back to bytes. The stream constructor reads these fields after the superclass state, in the same
 * order toBytes writes them into its payload. Two index keys are exposed, one packed from the flag
 * and times and one from the object key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class AlertSettings extends StreamableObject {
    public AlertSettings(DataInput dis) throws IOException {
        super(dis);
        active = dis.readByte();
        startTime = dis.readInt();
        endTime = dis.readInt();
        clientTime = dis.readInt();
        serverTime = dis.readInt();
        timezone = dis.readUTF();
        typeCode = 21;

    }

    public byte active;
    public int startTime;
    public int endTime;
    public int clientTime;
    public int serverTime;
    public String timezone;

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bais);

            dos.writeByte(active);
            dos.writeInt(startTime);
            dos.writeInt(endTime);
            dos.writeInt(clientTime);
            dos.writeInt(serverTime);
            dos.writeUTF(timezone);

            // The payload is copied out before the reset so the same buffer can then hold the
            // superclass header, an int length prefix and the payload, which is the order of the
            // returned bytes.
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
                // Shifts active left 16 bits and startTime left 8 and ORs in endTime, e.g. 1, 2
                // and 3 give 0x10203 (66051); the int result widens to long.
                return (((int)active << 16) | (startTime << 8) | endTime);
            case 1:
                return super.key.computeHash();
            default:
                Log.log("AlertSettings.getIndexValue() weird value "+indexId);
        }
        return 0;
    }

    public byte getIndexCount() {
        return 2;
    }

    public String toString() {
        return super.formatFields(
            new String[] {"Active", "Start Time", "End Time", "Client Time", "Server Time", "Timezone"},
            new Object[] {new Byte(active), new Integer(startTime), new Integer(endTime), new Integer(clientTime), new Integer(serverTime), timezone});
    }

    // Rethrows any exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
