/*
 * Holds an integer id with an array of longs and converts it to and from a binary form: a 4-byte
 * id, a one-byte count, then each value as 8 bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LongVector {
	public int id;
	public long[] values;
	
	public LongVector(DataInputStream data) throws IOException
	{
		read(data);
	}
	public LongVector(int _id, long _v)
	{
		id = _id;
		values = new long[1];
		values[0]=  _v;
	}
	public LongVector(int id, long[] values)
	{
		this.id = id;
		
		this.values = values;
	}
	public void read(DataInputStream data) throws IOException
	{
		id = data.readInt();
		// readByte is signed, so a count written above 127 reads back negative and the array
		// allocation below throws.
		byte len = data.readByte();
		values = new long[len];
		for (int i = 0; i < len; i++)
			values[i] = data.readLong();
	}
	public byte[] toBytes() throws IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(o);
		
		// With three values the output is 4 + 1 + 3 × 8 = 29 bytes, the layout read expects.
		d.writeInt(id);
		d.writeByte(values.length);
		for (int i =0; i < values.length; i++)
			d.writeLong(values[i]);
		
		return o.toByteArray();
	}
	
	
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		
		if (!(o instanceof LongVector))
			return false;
		
		LongVector v = (LongVector)o;
		
		if (v.values.length != values.length || v.id != id)
			return false;
		
		for (int i = 0; i < values.length; i++)
			if (v.values[i] != values[i])
				return false;
		
		return true;
		
	}
}
