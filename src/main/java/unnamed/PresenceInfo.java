/*
 * Holds a presence byte and a status message, read after the base-class data and written by
 * toBytes as base data, then an int length, then the field bytes. It offers no indexes, so
 * getIndexCount is 0 and every index value is 0.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class PresenceInfo extends StreamableObject {

	public byte presence;
	public String statusMessage;
	
	
	public PresenceInfo(DataInput dataInput) throws IOException {
		super(dataInput);
		
		this.presence = dataInput.readByte();
		this.statusMessage = dataInput.readUTF();
		// typeCode 5 marks records of this kind.
		this.typeCode=5;
	}
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

	        dataOutputStream.writeByte(this.presence);
			dataOutputStream.writeUTF(this.statusMessage);
			
	        // The field bytes are copied out before the reset so the buffer can be reused for the
	        // final output.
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
		default:
			return 0;
		}
	}
	public byte getIndexCount() {
		return 0;
	}
	
	 public String toString(){
      return formatFields(
              new String[]{"Presence", "Status Message"},
              new Object[]{ new Byte(this.presence), this.statusMessage});

  }

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}


}
