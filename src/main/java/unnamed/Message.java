/*
 * Holds a protocol message (header, title, declared full body length, body and attachments) and
 * converts it to and from a byte stream. The stream constructor reads the fields after the base
 * metadata, in the order toBytes writes them. toBytes writes the fields first, then the metadata
 * through StreamableObject.writeTo, then a length and those field bytes. Two index kinds map a
 * message to a hash for lookups.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object that represents a HMP message.
 */
public class Message extends StreamableObject {
  public MessageHeader header;
  public String title;
  public int fullBodyLength;
  public String body;
  public Media attachments[];
  public byte attachmentCount;
  
  public Message(int appId, int instId, long objectId, MessageHeader header,
                 String title, int fullBodyLength, String body, byte attachmentCount, Media attachments[]) {
    super(appId, instId, objectId);
    this.header = header;
    this.title = title;
    this.fullBodyLength = fullBodyLength;
    this.body = body;
    this.attachmentCount = attachmentCount;
    this.attachments = attachments;
    // Every Message, built or read, is stamped with type code 2.
    this.typeCode = 2;
  }
  
  public Message(DataInput in) 
    throws IOException {
    super(in);
    this.header = (MessageHeader) StreamableObject.readObject(in);
    this.title = in.readUTF();
    this.fullBodyLength = in.readInt();
    this.body = in.readUTF();
    this.attachmentCount = in.readByte();
    // A negative count would make the array allocation throw, so it is reported as an IOException
    // instead.
    if (attachmentCount < 0)
      throw new IOException("Invalid attachment count: " + attachmentCount);
    this.attachments = new Media[attachmentCount];
    for (int i = 0; i < attachmentCount; ++i) {
      attachments[i] = new Media(in);
    }
    this.typeCode = 2;
  }
  
  public byte[] toBytes() {
    try {
      // setup..
      ByteArrayOutputStream baos = 
        new ByteArrayOutputStream();
      DataOutputStream dos = 
        new DataOutputStream(baos);
      
      // write body
      dos.write(header.toBytes());
      dos.writeUTF(title);
      dos.writeInt(fullBodyLength);
      dos.writeUTF(body);
      // The count byte is written as stored while the loop runs over attachments.length; reading
      // back needs the two to agree.
      dos.writeByte(attachmentCount);
      for  (int i = 0; i < attachments.length; ++i)
        dos.write(attachments[i].toBytes());
      
      // body is stored outside the meta-data
      byte body[] = baos.toByteArray();
      // reset empties baos while dos keeps writing into it, so the metadata and the framed body
      // replace the field bytes already captured.
      baos.reset();
      
      // write meta-data
      super.writeTo(dos);
      
      // further frame body
      dos.writeInt(body.length);
      dos.write(body);
      
      // getdata
      return baos.toByteArray();
    } catch (IOException e) {
      // rethrow never returns; the throw statement only lets the method end without a return
      // value.
      throw rethrow(e);
    }
  }
  
  /**
   * Kind 0 hashes the sender's object id and kind 1 this object's own key; any other kind is
   * logged and yields 0.
   */
  public long getIndexValue(byte indexKind) {
    switch (indexKind) {
      case 0:
      {
        return header.senderOid.computeHash();
      }
      case 1:
        return key.computeHash();
    }
    Log.log(new StringBuffer().append("Message.getIndexValue() weird value ").append(indexKind).toString());
    return 0;
  }

  public byte getIndexCount() {
    return 2;
  }
  
  public String toString() {
    return formatFields(new String[]{"Header","Title","Full Body Length","Body","Number Of Attachments","Attachments"},
                        new Object[]{header,title,new Integer(fullBodyLength),
                           body,new Byte(attachmentCount),attachments});
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets the original exception be thrown unchanged even though the declared
    // return type is RuntimeException.
    throw (T) thrown;
  }
}
