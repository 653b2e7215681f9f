/*
 * A streamable recipient record holding target type, object key, delivery method, reply-to,
 * display name and status, with typeCode always 101. The DataInput constructor reads the fields in
 * the same order that toBytes writes them, so the two must change together. getDisplayLabel
 * returns "me" when the key matches the current session's own.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class Recipient extends StreamableObject {

	public byte type;
	public ObjectKey oid;
	public byte deliveryMethod;
	public byte replyTo;
	private String displayName;
	public byte status;

	private static ObjectKey selfOid;


	public Recipient( byte type, int appId, int objectId, long instId, byte deliveryMethod, byte replyTo ) {
		super( 0, 0, 0L );
		this.type = type;
		this.oid = new ObjectKey( appId, objectId, instId );
		this.deliveryMethod = deliveryMethod;
		this.replyTo = replyTo;
		this.displayName = "";
		this.status = 0;
		typeCode = 101;
	}


	public Recipient() {
		// Fields stay at their defaults here, including a null oid and displayName.
		super( 0, 0, 0L );
		typeCode = 101;
	}


	public Recipient( DataInput input ) throws IOException {
		super( 0, 0, 0L );
		this.type = input.readByte();
		this.oid = new ObjectKey( input );
		this.deliveryMethod = input.readByte();
		this.replyTo = input.readByte();
		this.displayName = input.readUTF();
		this.status = input.readByte();
		typeCode = 101;
	}


	public String describe() {
		return displayName;
	}


	public String getDisplayLabel() {
		// selfOid is static and built from the session only once, so later session changes are not
		// seen.
		if ( selfOid == null ) {
			Session s = Session.getInstance();
			selfOid = new ObjectKey( s.appId, s.instId, s.objectId );
		}
		if ( oid.matches( selfOid ) ) {
			return "me";
		}
		else {
			return displayName;
		}
	}


	public void setDisplayName( String displayName ) {
		this.displayName = displayName;
	}


	public byte[] toBytes() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream( baos );

			os.writeByte( type );
			oid.write( os );
			os.writeByte( deliveryMethod );
			os.writeByte( replyTo );
			os.writeUTF( displayName );
			os.writeByte( status );

			return baos.toByteArray();

		}
		catch ( IOException e ) {
			// An IOException from the in-memory stream is rethrown unchecked, so callers need no
			// handler.
			throw new RuntimeException( e.toString() );
		}
	}


	public long getIndexValue( byte indexID ) {
		switch ( indexID ) {
		case 0:
		case 1:
			// Index ids 0 and 1 both use the hash of the inherited key, not oid, while
			// getIndexCount reports 1.
			return key.computeHash();
		default:
			Log.log( "Recipient.getIndexValue() weird value " + indexID );
			return 0;
		}
	}


	public byte getIndexCount() {
		return 1;
	}


	public String toString() {
		String[] labels = new String[]{ "Target Type", "Target OID", "Delivery Method", "Reply To", "Display Name", "Status" };
		Object[] values = new Object[]{ new Byte( type ), oid, new Byte( deliveryMethod ), new Byte( replyTo ), displayName, new Byte( status ) };
		return formatFields( labels, values );
	}
}
