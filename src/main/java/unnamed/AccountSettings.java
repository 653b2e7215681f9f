package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The user's profile: status, country details, verification, marketing
 * and search flags, and settings.
 */
public class AccountSettings extends StreamableObject {
 
   public byte status;
   
   public String countryCode = "";
   
   public String countryName = "";
   
   public String countryIDD = "";
   
   public byte verification;
   
   public byte marketing;
   
   public boolean searchable;
   
   public PreferenceStore settings;
   
   /**
    * Takes the three parts of the key; the key object passed in is not kept.
    */
   public AccountSettings(final ObjectKey oid) {
      this(oid.appId, oid.instId, oid.objectId);
      this.settings = new PreferenceStore();
   }
   
   /**
    * 
    * @param appId application id
    * @param instId instance id
    * @param objectId object id
    */
   public AccountSettings(final int appId, final int instId, final long objectId) {
      
      super(appId, instId, objectId);
      this.settings = new PreferenceStore();

      // Set after the base constructor, which leaves the type code at 0.
      super.typeCode = 1;
   }
   
   /**
    * The read order must match the body order in toBytes.
    */
   public AccountSettings(final DataInput in) throws IOException {
      super(in);
      this.status = in.readByte();
      this.countryCode = in.readUTF();
      this.countryName = in.readUTF();
      this.countryIDD = in.readUTF();
      this.verification = in.readByte();
      this.marketing = in.readByte();
      this.searchable = in.readBoolean();
      this.settings = new PreferenceStore(in);
      // The base stream constructor reads only the key, so the type code is set here rather than
      // read.
      super.typeCode = 1;
   }
   
   public byte[] toBytes() {
      try {
         // Layout returned: base header, then the body length as an int, then the body.
         final ByteArrayOutputStream bbaos = new ByteArrayOutputStream();
         final DataOutputStream out = new DataOutputStream(bbaos);
         
        out.writeByte(this.status);
        out.writeUTF(this.countryCode);
        out.writeUTF(this.countryName);
        out.writeUTF(this.countryIDD);
        out.writeByte(this.verification);
        out.writeByte(marketing);
        out.writeBoolean(searchable);
        this.settings.writeTo(out);
        
        // The body is captured first so that it can follow the base header with its length in
        // front.
        final byte data[] = bbaos.toByteArray();
        // toByteArray already copied the body, so the same buffer is emptied and reused for the
        // whole record.
        bbaos.reset();
        
        super.writeTo(out);
        
        out.writeInt(data.length);
        out.write(data);
    
        return bbaos.toByteArray();
      } catch (Throwable e) {
         // Any failure, IOException included, propagates with its own type and is not wrapped.
         throw sneakyThrow(e);
      }
   }

   /**
    * settings is not part of the text, and searchable is labelled "search".
    */
   public String toString() {
      return formatFields( 
         new String[] { "status", "countryCode", "countryName", "countryIDD", "verification", "marketing", "search" }, 
         new Object[] { new Byte(status), countryCode, countryName, countryIDD, new Byte(verification), new Byte(marketing), new Boolean(searchable) });
   }

   public long getIndexValue(final byte index) {
      switch (index) {
         // Both indexes use the key hash.
         case 0 : 
         case 1 : return super.key.computeHash();
         // Unknown indexes are logged and give 0.
         default: {
            Log.log("Profile.getIndexValue weird " + index);
            return 0L;
         }
      }
   }
   
	public byte getIndexCount() {
		return 1;
	}

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable e) throws T {
      // T is erased, so the cast checks nothing and the throwable leaves as thrown; the method
      // never returns normally.
      throw (T) e;
   }
}
