/*
 * Blog record that is either built from fields or read back from a DataInput, and is turned into
 * bytes by toBytes. toBytes writes the blog fields into a buffer, copies them out, resets the
 * buffer, and then writes the inherited header followed by a length-prefixed copy of those fields.
 * The reading constructor takes the fields in the order toBytes writes them, so the two must
 * change together.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class Blog extends StreamableObject {
 
   public byte subtype;
   
   public ObjectKey ownerId;
   
   public ObjectKey transport;
   
   public String blogName = "";
   
   public PreferenceStore settings;
   
   /**
    * The owner is always set to a zero key and the subtype to 0; the owner parameter is not used.
    */
   public Blog(final int appId, final int instId, final long objId, final ObjectKey transport, final ObjectKey owner, final String name) {
      super(appId, instId, objId);
      this.blogName = name;
      this.transport = transport;
      this.ownerId = new ObjectKey(0, 0, 0L);
      this.subtype = 0;
      this.settings = new PreferenceStore();
      // typeCode is set after the superclass constructor in both constructors, so new and decoded
      // blogs carry the same code.
      super.typeCode = 20;
   }
   
   public Blog(final DataInput in) throws IOException {
      super(in);
      // Order here must match toBytes: name, transport key, owner key, subtype, settings.
      blogName = in.readUTF();
      transport = new ObjectKey(in);
      ownerId = new ObjectKey(in);
      subtype = in.readByte();
      settings = new PreferenceStore(in);
      super.typeCode = 20;
   }

   public byte[] toBytes() {
      try {
         final ByteArrayOutputStream bbaos = new ByteArrayOutputStream();
         final DataOutputStream out = new DataOutputStream(bbaos);
         
        out.writeUTF(this.blogName);
        this.transport.write(out);
        this.ownerId.write(out);
        out.writeByte(this.subtype);
        this.settings.writeTo(out);
        
        // The body is copied out before reset so the stream can be reused for the header; a
        // 40-byte body ends up as the header, the int 40, then those 40 bytes.
        final byte data[] = bbaos.toByteArray();
        bbaos.reset();
        
        super.writeTo(out);
        
        out.writeInt(data.length);
        out.write(data);
    
        return bbaos.toByteArray();
      } catch (Throwable e) {
         // Any failure, including a checked IOException, leaves through sneakyThrow without being
         // wrapped.
         throw sneakyThrow(e);
      }
   }

   public long getIndexValue(final byte index) {
      // Every index value comes from StoredTransport, whichever index is asked for.
      return StoredTransport.getIndexValue(this, index);
   }
   
   public byte getIndexCount() {
	   return 3;
   }
   
   /**
    * Returns a readable name: the blog name, else the first of several
    * settings that has a value, else "no name".
    */
   public String describe() {
	   if (null != blogName) {
		   return this.blogName;
	   }
	   if (this.settings.hasValue((byte) 3)) {
		   return this.settings.getString((byte) 3);
	   }
	   if (this.settings.hasValue((byte) 1)) {
		   return this.settings.getString((byte) 1);
	   }
	   if (this.settings.hasValue((byte) 17)) {
		   return this.settings.getString((byte) 17);
	   }
	   if (this.settings.hasValue((byte) 14)) {
		   return this.settings.getString((byte) 14);
	   }
	   return "no name";
   }
   
   public String toString() {
      return formatFields( 
        new String[] { "Name", "Blog Transport" }, 
        new Object[] { this.blogName, this.transport });
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
      // The cast is unchecked after erasure, so the original throwable propagates as it is; the
      // return type only lets callers write throw.
      throw (T) e;
   }

}
