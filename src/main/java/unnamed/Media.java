/*
 * Media descriptor that keeps its identity in mediaId rather than in the inherited key, which
 * every constructor sets to zeros. Unlike the other stored objects here, toBytes writes only
 * mediaId, MIME type and size, with no inherited header or length prefix, and the reading
 * constructor reads just those three fields back. It declares no indexes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds the id, MIME type and size of a piece of media.
 */
public class Media extends StreamableObject {

   public ObjectKey mediaId;
   
   public String mimeType;
   
   public int size;
   
   public Media(final int appId, final int instId, final long objId, final String mime, final int size) {
      super(0, 0, 0L);
      this.mediaId = new ObjectKey(appId, instId, objId);
      this.mimeType = mime;
      this.size = size;
      super.typeCode = 100;
   }
   
   /**
    * mediaId and mimeType stay null here and must be set before toBytes, which writes both.
    */
   public Media() {
      super(0, 0, 0L);
      super.typeCode = 100;
   }
   
   public Media(final DataInput in) throws IOException {
      super(0, 0, 0L);
      this.mediaId = new ObjectKey(in);
      this.mimeType = in.readUTF();
      this.size = in.readInt();
      super.typeCode = 100;
   }
   

   public byte[] toBytes() {
      try {
         final ByteArrayOutputStream bbaos = new ByteArrayOutputStream();
         final DataOutputStream out = new DataOutputStream(bbaos);
         
         // Order must match the reading constructor: key, MIME type, size.
         this.mediaId.write(out);
         out.writeUTF(this.mimeType);
         out.writeInt(this.size);

        return bbaos.toByteArray();
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }
   
   public long getIndexValue(final byte index) {
      return 0L;
   }

   public byte getIndexCount() {
      return 0;
   }
   
   public String toString() {
      return formatFields( new String[] { "Media OID", "MIME Type", "Size" }, 
                           new Object[] { this.mediaId, this.mimeType, new Integer(this.size) },
                           false);
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
      throw (T) e;
   }
}
