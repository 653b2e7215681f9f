/*
 * Reads and writes one record as a type byte, a UTF name, a flags byte, an ObjectKey and a
 * checksum byte; write emits the fields in the order the constructor reads them.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class RecordEntry 
{
	public byte type = -1;
	public String name = null;
	public byte flags = -1;
	public ObjectKey key;
	public byte checksum = -1;
	public RecordEntry(DataInput _in) throws IOException
	{
		type = _in.readByte();
		name = _in.readUTF();
		flags = _in.readByte();
		key = new ObjectKey(_in);
		checksum = _in.readByte();
	}
	public void write(DataOutputStream _out) throws IOException
	{
		_out.writeByte(type);
		_out.writeUTF(name);
		_out.writeByte(flags);
		key.write(_out);
		_out.writeByte(checksum);
	}
}
