/*
 * Invitation record holding the keys of its invitees, serialised like the other stored objects:
 * the body is built first, and then the inherited header, the body length and the body are
 * written. The reading constructor sizes the invitee array from the stored count, so inviteeCount
 * must equal invitees.length when toBytes runs or the bytes will not read back in step.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class Invitation extends StreamableObject {

   public short inviteeCount;
   
   public ObjectKey invitees[];
   
   public Invitation(final int appId, final int instId, final int objId) {
      super(appId, instId, objId);
      super.typeCode = 18;
   }
   
   public Invitation(final DataInput in) throws IOException {
      super(in);
      this.inviteeCount = in.readShort();
      // A negative count read here makes the array allocation throw NegativeArraySizeException.
      invitees = new ObjectKey[inviteeCount];
      for (int i = 0; i < inviteeCount; i++) {
         invitees[i] = new ObjectKey(in);
      }
      super.typeCode = 18;
   }

   public byte[] toBytes() {
      try {
         final ByteArrayOutputStream bbaos = new ByteArrayOutputStream();
         final DataOutputStream out = new DataOutputStream(bbaos);
         
         out.writeShort(this.inviteeCount);
         for (int i = 0; i < invitees.length; i++) {
            invitees[i].write(out);
         }
         // Copying the body before reset lets the same stream carry the header and length prefix
         // next.
         final byte data[] = bbaos.toByteArray();
         bbaos.reset();
         super.writeTo(out);
        
        
        out.writeInt(data.length);
        out.write(data);
    
        return bbaos.toByteArray();
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }
   
   public long getIndexValue(final byte index) {
      // Index 0 yields the invitee count and index 1 the hash of the object key; any other index
      // is logged and gives 0.
      switch (index) {
         case 0: return this.inviteeCount;
         case 1: return key.computeHash();
         default: {
            Log.log("Invitation.getIndexValue() weird value " + index);
            return 0L;
         }
      }
   }

   public byte getIndexCount() {
      return 2;
   }
   
   public String toString() {
      return formatFields( new String[] { "Number Of Invitees", "Invitees" }, 
                           new Object[] { new Short(inviteeCount), this.invitees });
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
      throw (T) e;
   }

}
