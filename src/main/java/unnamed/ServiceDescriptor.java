/*
 * Holds a service record of a name, a logo key, three status bytes and two input strings, read
 * from a DataInput after the superclass header and serialized by toBytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ServiceDescriptor extends StreamableObject {
   public String name;
   public ObjectKey logoOid;
   public byte apiType;
   public byte configuration;
   public byte status;
   public String inputText;
   public String inputHelp;

   public ServiceDescriptor(DataInput in) throws IOException {
      super(in);
      this.name = in.readUTF();
      this.logoOid = new ObjectKey(in);
      this.apiType = in.readByte();
      this.configuration = in.readByte();
      this.status = in.readByte();
      this.inputText = in.readUTF();
      this.inputHelp = in.readUTF();
      // Marks the object with type code 28.
      this.typeCode = 28;
   }

   public byte[] toBytes() {
      try {
         ByteArrayOutputStream e = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(e);
         out.writeUTF(this.name);
         this.logoOid.write(out);
         out.writeByte(this.apiType);
         out.writeByte(this.configuration);
         out.writeByte(this.status);
         out.writeUTF(this.inputText);
         out.writeUTF(this.inputHelp);
         // The body is written first and kept as content. The buffer is then reset so the output
         // holds the superclass header, the body length as an int, and the body.
         byte[] content = e.toByteArray();
         e.reset();
         super.writeTo(out);
         out.writeInt(content.length);
         out.write(content);
         return e.toByteArray();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Defines no index values, as getIndexCount reports 0 of them.
    */
   public long getIndexValue(byte index) {
      return 0L;
   }

   public byte getIndexCount() {
      return 0;
   }

   public String toString() {
      String[] elementHeaders = new String[]{"Name", "Logo OID", "API Type", "Configuration", "Status", "Input Text", "Input Help"};
      Object[] elements = new Object[]{this.name, this.logoOid, new Byte(this.apiType), new Byte(this.configuration), new Byte(this.status), this.inputText, this.inputHelp};
      return super.formatFields(elementHeaders, elements);
   }

   /**
    * The cast to T is erased, so checked exceptions pass through undeclared; the return type lets
    * callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
   }
}
