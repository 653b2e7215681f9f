/*
 * Represents a message in the stores and serializes it: conversation key, flags, status, locked
 * and archived states, timestamp, subject, body, sender, then the counted media and recipient
 * lists. The stream constructor and toBytes use the same field order, and toBytes wraps those
 * bytes in the base metadata and a length prefix. getIndexCount reports 8 index kinds, and
 * getIndexValue derives values for kinds 1 to 7, several of them ordered by time.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A message as kept in the messages and drafts stores.
 */
public class StoredMessage extends StreamableObject {

  /**
   * Builds a new one-entry table, Byte 2 to Byte 5, on each call.
   */
  public Hashtable getSuccessors() {
    Hashtable edgemap = new Hashtable(); // Byte, Byte
    edgemap.put(new Byte((byte) 2), new Byte((byte) 5));
    return edgemap;
  }

  public ObjectKey conversation = new ObjectKey(0,0,0L);
  
  public byte flags;
  
  public byte status;
  
  public boolean locked;
  
  public boolean archived;
  
  public byte contentType;
  
  public long timestamp;
  
  public String subject = "";
  
  public Media[] media = new Media[0];
  
  public Recipient[] recipients = new Recipient[0];
  
  /**
   * These defaults (empty strings, empty arrays, a sender with an all-ones key) let an object made
   * by the key-only constructor be written by toBytes.
   */
  public ContactRecord sender = new ContactRecord((byte) 0, new ObjectKey(0xFFFFFFFF,0xFFFFFFFF, 0xFFFFFFFFFFFFFFFFL), "");

  public String body = "";

  public StoredMessage(DataInput in)
    throws IOException
  {
    super(in);
    this.conversation = new ObjectKey(in);
    this.flags = in.readByte();
        this.status = in.readByte();
    this.locked = in.readBoolean();
        this.archived = in.readBoolean();
        this.contentType = in.readByte();
    this.timestamp = in.readLong();
    this.subject = in.readUTF();
        this.body = in.readUTF();
    int j = 0;
    this.sender = new ContactRecord(in);
        
    // A negative count is rejected; entries are parsed in sequence, so a count larger than the
    // data ends in an exception from the stream.
    int i = in.readInt();
    if (i < 0)
      throw new IOException("Invalid entry count: " + i);
    Vector read = new Vector();
    for (j = 0; j < i; j++) {
      read.addElement(new Media(in));
    }
    // The Vector is copied into an array of exactly its size.
    this.media = new Media[read.size()];
    read.copyInto(this.media);
    
    i = in.readInt();
    if (i < 0)
      throw new IOException("Invalid slot count: " + i);
    read = new Vector();
    for (j = 0; j < i; j++) {
      read.addElement(new Recipient(in));
    }
    this.recipients = new Recipient[read.size()];
    read.copyInto(this.recipients);

    // The type code is 126 whatever the stream held.
    this.typeCode = 126;
  }

  public StoredMessage(int appId,int instId, long objectId)
    { super(appId,instId,objectId);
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
        this.conversation.write(dos);
        dos.writeByte(this.flags);
        dos.writeByte(this.status);
        dos.writeBoolean(this.locked);
        dos.writeBoolean(this.archived);
        dos.writeByte(this.contentType);
        dos.writeLong(this.timestamp);
        dos.writeUTF(this.subject);
        dos.writeUTF(this.body);
        dos.write(this.sender.toBytes());    
        // Each list is preceded by its length so the reader knows how many entries to parse.
        dos.writeInt(this.media.length);
        
        int i = this.media.length;
         for (i = 0; i < this.media.length; i++) {
           dos.write(this.media[i].toBytes());
         }
         
        dos.writeInt(this.recipients.length);
        
        i = this.recipients.length;
         for (i = 0; i < this.recipients.length; i++) {
           dos.write(this.recipients[i].toBytes());
         }
         
        // body is stored outside the meta-data
        dos.flush();
        byte body[] = baos.toByteArray();
         // baos is emptied but dos still writes to it, so the metadata and framed body replace the
         // field bytes already copied.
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
              return conversation.computeHash();
            }
            case 3:
              // Kinds 3, 4 and 7 use Long.MAX_VALUE - timestamp so ascending index order lists the
              // newest first, e.g. timestamps 100 and 200 give MAX - 100 and the smaller MAX -
              // 200; kinds 3 and 4 give 0 when not locked or archived.
              if (this.locked)
                return Long.MAX_VALUE - this.timestamp;
              else
                return 0;

            case 4:
              if (this.archived)
                return Long.MAX_VALUE - this.timestamp;
              else
                return 0;

            case 5:
                return this.timestamp;

            case 6:
              // Kind 6 indexes only unarchived messages without flag bit 4; all others get 0.
              if (!this.archived && (this.flags & 4) == 0)
                return this.timestamp;
              else
                return 0;
            
            case 7:
                return Long.MAX_VALUE - this.timestamp;
        }

        // Kind 0 and any kind outside 1 to 7 yield 0.
        return 0;
    };

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
