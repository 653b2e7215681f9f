/*
 * A streamable record of three bytes, read and written in the order code, name, id. The DataInput
 * constructor and toBytes mirror each other, so the field order must match in both. It reports no
 * index values.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class TripleRecord extends StreamableObject {
	public byte code;
	public byte name;
	public byte id;
	
	public TripleRecord(byte code, byte name, byte id) {
		super(0, 0, 0L);
		this.code = code;
		this.name = name;
		this.id = id;
	}
	
	public TripleRecord(DataInput input) throws IOException{
		super(0, 0, 0L);
		code = input.readByte();
		name = input.readByte();
		id = input.readByte();
	}
	
	
	public byte[] toBytes(){
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(b);
			
			os.writeByte(code);
			os.writeByte(name);
			os.writeByte(id);
			
			return b.toByteArray();
		} catch (IOException t) {
			// Writing to an in-memory stream is not expected to fail, so the checked exception is
			// rewrapped as unchecked and toBytes declares no throws.
			throw new RuntimeException(t.toString());
		}
	}
	
	public void writeTo(DataOutputStream dos) throws IOException{
		dos.write(toBytes());
	}
	
	public byte getIndexCount(){
		return 0;
	}
	
	public String toString(){
		return super.formatFields(new String[] { "code", "name", "idd" }, 
								new Object[]{new Byte(code), new Byte(name), new Byte(id)}, false);
	}
	
	public long getIndexValue(byte index){
		return 0;
	}
}
