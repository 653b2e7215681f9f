package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object that represents all settings for the client.
 */
public class Settings extends StreamableObject {
  public byte vibration;
  public byte volume;
  public byte defaultReplyType;
  
  public Settings(DataInput in) 
    throws IOException {
    super(in);
    this.vibration = in.readByte();
    this.volume = in.readByte();
    this.defaultReplyType = in.readByte();
    
    // The type code is set after the fields are read.
    this.typeCode = 24;
  }
  
  /**
   * Layout: meta-data, then an int body length, then the body. For three bytes that is meta, then
   * 0x00000003, then vibration, volume and defaultReplyType.
   */
  public byte[] toBytes() {
    try {
      // setup..
      ByteArrayOutputStream baos = 
        new ByteArrayOutputStream();
      DataOutputStream dos = 
        new DataOutputStream(baos);
      
      // write body
      dos.writeByte(vibration);
      dos.writeByte(volume);
      dos.writeByte(defaultReplyType);
      
      // body is stored outside the meta-data
      byte body[] = baos.toByteArray();
      // The buffer is cleared so the meta-data can come first while the body bytes stay saved in
      // body.
      baos.reset();
      
      // write meta-data
      super.writeTo(dos);
      
      // further frame body
      dos.writeInt(body.length);
      dos.write(body);
      
      // getdata
      return baos.toByteArray();
    } catch (IOException e) {
      // The IOException escapes unchecked. A ByteArrayOutputStream does not throw it in practice.
      throw rethrow(e);
    }
  }
  
  public long getIndexValue(byte indexKind) {
    switch (indexKind) {
      case 0:
      {
        return 0;
      }
      case 1:
        return key.computeHash();
    }
    // Kinds other than 0 and 1 are logged and treated as 0.
    Log.log(new StringBuffer().append("Settings.getIndexValue() weird value ").append(indexKind).toString());
    return 0;
  }

  public byte getIndexCount() {
    return 2;
  }
  
  public String toString() {
    return formatFields(new String[]{"Vibration","Volume","Default Reply Type"},
                        new Object[]{new Byte(vibration),
                           new Byte(volume), new Byte(defaultReplyType)});
  }

  // rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original checked exception is thrown as-is.
    throw (T) thrown;
  }
}
