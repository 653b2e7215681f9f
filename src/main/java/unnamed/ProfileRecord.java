package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Our client-wide representation of a user.
 */
public class ProfileRecord extends StreamableObject {

  public Hashtable getSuccessors() {
    Hashtable edgemap = new Hashtable(); // Byte, Byte
    edgemap.put(new Byte((byte) 2), new Byte((byte) 5));
    return edgemap;
  }

  public ObjectKey origin = new ObjectKey(0,0,0L);
  
  public byte flags;
  
  public byte status;
  
  public boolean locked;
  
  public boolean archived;
  
  public byte kind;
  
  public long total;
  
  public String name = "";
  
  public Media[] entries = new Media[0];
  
  public Recipient[] slots = new Recipient[0];
  
  /**
   * The placeholder summary has every key component at all ones.
   */
  public ContactRecord summary = new ContactRecord((byte) 0, new ObjectKey(0xFFFFFFFF,0xFFFFFFFF, 0xFFFFFFFFFFFFFFFFL), "");

  public String signature = "";

  public ProfileRecord(DataInput in)
    throws IOException
  {
    super(in);
    this.origin = new ObjectKey(in);
    this.flags = in.readByte();
        this.status = in.readByte();
    this.locked = in.readBoolean();
        this.archived = in.readBoolean();
        this.kind = in.readByte();
    this.total = in.readLong();
    this.name = in.readUTF();
        this.signature = in.readUTF();
    // From here the read order must exactly mirror serialize().
    int j = 0;
    this.summary = new ContactRecord(in);
        
    int i = in.readInt();
    // A negative count fails. There is no upper bound, so a large count reads until the stream
    // ends.
    if (i < 0)
      throw new IOException("Invalid entry count: " + i);
    Vector read = new Vector();
    for (j = 0; j < i; j++) {
      read.addElement(new Media(in));
    }
    this.entries = new Media[read.size()];
    read.copyInto(this.entries);
    
    i = in.readInt();
    if (i < 0)
      throw new IOException("Invalid slot count: " + i);
    read = new Vector();
    for (j = 0; j < i; j++) {
      read.addElement(new Recipient(in));
    }
    this.slots = new Recipient[read.size()];
    read.copyInto(this.slots);

    // The type code is 126 whatever the stream held.
    this.typeCode = 126;
  }

  public ProfileRecord(int np,int lg, long ed)
    { super(np,lg,ed);
    this.typeCode = 126; }

  public byte[] toBytes()
  {
     try {
         // setup..
         ByteArrayOutputStream baos = 
           new ByteArrayOutputStream();
         DataOutputStream dos = 
           new DataOutputStream(baos);
         
         // write body
        this.origin.write(dos);
        dos.writeByte(this.flags);
        dos.writeByte(this.status);
        dos.writeBoolean(this.locked);
        dos.writeBoolean(this.archived);
        dos.writeByte(this.kind);
        dos.writeLong(this.total);
        dos.writeUTF(this.name);
        dos.writeUTF(this.signature);
        // The summary and each entry are written with their own toBytes, and the readers read them
        // back inline.
        dos.write(this.summary.toBytes());    
        dos.writeInt(this.entries.length);
        
        // This assignment is overwritten by the loop.
        int i = this.entries.length;
         for (i = 0; i < this.entries.length; i++) {
           dos.write(this.entries[i].toBytes());
         }
         
        dos.writeInt(this.slots.length);
        
        i = this.slots.length;
         for (i = 0; i < this.slots.length; i++) {
           dos.write(this.slots[i].toBytes());
         }
         
        // body is stored outside the meta-data
        dos.flush();
        byte body[] = baos.toByteArray();
         baos.reset();
         
         // write meta-data
         super.writeTo(dos);
         
         // further frame body
         dos.writeInt(body.length);
         dos.write(body);
         
         // getdata
         return baos.toByteArray();
     } catch (IOException e) {
       throw rethrow(e);
     }
  }
    public byte getIndexCount() {
        return 8;
    }
    
    public long getIndexValue(byte indexKind) {
        switch (indexKind) {
            case 1:
                return this.key.computeHash();

            case 2:
            {
              return origin.computeHash();
            }
            case 3:
              // Locked items sort with the largest total first, for example total 10 gives
              // Long.MAX_VALUE - 10, and unlocked items all get 0.
              if (this.locked)
                return Long.MAX_VALUE - this.total;
              else
                return 0;

            case 4:
              if (this.archived)
                return Long.MAX_VALUE - this.total;
              else
                return 0;

            case 5:
                return this.total;

            case 6:
              // Only items that are neither archived nor flagged with bit 4 are indexed by total.
              // The rest get 0.
              if (!this.archived && (this.flags & 4) == 0)
                return this.total;
              else
                return 0;
            
            case 7:
                // This is a reverse-total key for every item. A negative total would overflow.
                return Long.MAX_VALUE - this.total;
        }

        return 0;
    };

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
