/*
 * Holds a service's name and URL plus its entries, read from a stream. toBytes writes the same
 * fields in the same order. Only a stream constructor exists.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ServiceRecord extends StreamableObject {
  public String name;
  public String url;
  int entryCount;
  public RecordEntry[] entries;

  public ServiceRecord(DataInput in) throws IOException {
    super(0, 0, 0L);
    name = in.readUTF();
    url = in.readUTF();
    entryCount = in.readInt();
    // A negative count is rejected before any entry is read. Zero gives an empty array.
    if (entryCount < 0) {
      throw new IOException("Invalid entry count: " + entryCount);
    }
    // Entries are gathered in a Vector, then copied into an array sized to what was read.
    Vector read = new Vector();
    for (int i = 0; i < entryCount; i++)
      read.addElement(new RecordEntry(in));
    entries = new RecordEntry[read.size()];
    read.copyInto(entries);
  }

  public String toString()
  {
    return "Service tostring not implemented";
  }

  public long getIndexValue(byte index) {
    return 0L;
  }

  /**
   * Reports one index, but its value is always 0.
   */
  public byte getIndexCount() {
    return 1;
  }

  public byte[] toBytes() {
    try {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bs);
      ds.writeUTF(name);
      ds.writeUTF(url);
      // Writes the stored count, not entries.length. The two agree for any object built by the
      // constructor.
      ds.writeInt(entryCount);
      for (int j = 0; j < entries.length; j++)
        entries[j].write(ds);
      // Flushes first, so buffered bytes reach the byte array before it is copied.
      ds.flush();
      return bs.toByteArray();
    }
    catch (Throwable thrown) {
      // Same no-wrap rethrow as in ContactRecord: the original exception leaves unchanged.
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
