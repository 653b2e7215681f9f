/*
 * Holds one transport's description: name, login field flags, presence support, logo key, icon set
 * and example text. These are read from a DataInput after the base-class data and written back by
 * toBytes. For the record store it is indexed two ways: by its name parsed as base 36 and by the
 * hash of its key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ImTransport extends StreamableObject {

	
	public String name;
	
	public byte loginFields; // byte flags
	public byte presenceSupport;
	
	public ObjectKey logoOid;
	
	public byte iconSet;
	public String exampleText;
	
	public ImTransport(DataInput dataInput) throws IOException {
		
		super(dataInput);
		
		this.name = dataInput.readUTF();
		this.loginFields = dataInput.readByte();
		this.presenceSupport = dataInput.readByte();
		this.logoOid = new ObjectKey(dataInput);
		this.iconSet = dataInput.readByte();
		this.exampleText = dataInput.readUTF();
		
	
		// typeCode is set after reading, marking records of this kind with 13.
		this.typeCode=13;
		
		
	}
  
  public byte[] toBytes(){
    try {
  	// Fields are buffered first so their length is known; the output is the base-class data, then
  	// an int length, then the field bytes.
  	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

      dataOutputStream.writeUTF(this.name);
      dataOutputStream.writeByte(this.loginFields);
      dataOutputStream.writeByte(this.presenceSupport);
      this.logoOid.write(dataOutputStream);
      dataOutputStream.writeByte(this.iconSet);
      dataOutputStream.writeUTF(this.exampleText);

    byte[] bytes = byteArrayOutputStream.toByteArray();
    // Resetting reuses the same buffer for the final layout, so the field bytes must be copied out
    // first.
    byteArrayOutputStream.reset();


      super.writeTo(dataOutputStream);

    dataOutputStream.writeInt(bytes.length);
    dataOutputStream.write(bytes);

    return byteArrayOutputStream.toByteArray();
    } catch (IOException e) {
      throw rethrowUnchecked(e);
    }
  }
  /**
   * Index 0 sorts by name and index 1 by key hash; any other index is logged and gives 0.
   */
  public long getIndexValue(byte whichIndex) {
      switch (whichIndex) {
          case 0:
              return IndexedRecord.parseBase36(this.name);
          case 1:
              return super.key.computeHash();
          default:
              Log.log("ImTransport.getIndexValue() weird value " + whichIndex);
              return 0L;
      }
  }
  public byte getIndexCount() {
      return 2;
  }

  public String toString(){
      return formatFields(
              new String[]{"Name", "Login Fields", "Presence Support","Logo OID","Icon Set", "Example text"},
              new Object[]{ name, new Byte(loginFields), new Byte(presenceSupport), logoOid,
             new Byte(iconSet), exampleText});

  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast is unchecked at run time, so the original IOException propagates unchanged while
      // callers can still write throw on the RuntimeException return type.
      throw (T) thrown;
  }

}
