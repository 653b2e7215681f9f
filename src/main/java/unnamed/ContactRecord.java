/*
 * Holds one contact: a type byte, an object key and a display name. The stream constructor reads
 * the fields in the order toBytes writes them: byte, key, UTF string. describe hides the name when
 * the contact is the signed-in user, comparing against a key built once from Session.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactRecord extends StreamableObject {
  public byte contactType;
  public ObjectKey contactId;
  public String displayName;
  private static ObjectKey selfId;

  public ContactRecord(byte type, ObjectKey id, String name) {
    super(0, 0, 0L);
    this.contactType = type;
    this.contactId = id;
    this.displayName = name;
  }

  public ContactRecord(DataInput in) throws IOException {
    super(0, 0, 0L);
    contactType = in.readByte();
    contactId = new ObjectKey(in);
    displayName = in.readUTF();
  }

  public String toString()
  {
    // The byte is boxed so it can go into the Object array for formatFields.
    return super.formatFields(new String[] { "Contact Type", "Contact OID", 
      "Display Name" }, 
      new Object[] { new Byte(this.contactType), this.contactId, this.displayName }, 
      false);
  }

  // Returns an empty name for the current user's own contact
  public String describe() {
    // The self key is cached in a static field on first use, so later Session changes are not
    // seen.
    if (selfId == null) {
      Session session = Session.getInstance();
      selfId = new ObjectKey(session.appId, session.instId, session.objectId);
    }
    return this.contactId.matches(selfId) ? "" : this.displayName;
  }

  /**
   * Contacts have no index values, matching the index count of 0 below.
   */
  public long getIndexValue(byte index) {
    return 0L;
  }

  public byte getIndexCount() {
    return 0;
  }

  public byte[] toBytes() {
    try {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      DataOutputStream ds = new DataOutputStream(bs);
      ds.writeByte(contactType);
      contactId.write(ds);
      ds.writeUTF(displayName);
      return bs.toByteArray();
    }
    catch (Throwable thrown) {
      // The throw is only there for the compiler. rethrow throws the original exception itself, so
      // IOExceptions pass through without being wrapped.
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked ones included, without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so no exception is created. T is inferred as
    // RuntimeException, so callers need not declare checked exceptions.
    throw (T) thrown;
  }
}
