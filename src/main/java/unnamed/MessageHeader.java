/*
 * Holds one message header and converts it between fields and bytes. One constructor takes the
 * values directly; the other reads them in a fixed order from a DataInput, and toBytes writes that
 * order back. toBytes first serializes the fields alone, then emits the superclass data, an int
 * body length and the body. Both constructors set typeCode 26, and the two index values are hashes
 * of the sender key and of the object's own key.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message header.
 */
public class MessageHeader extends StreamableObject {

    public byte  status                         = 0;
    public byte  replyType                      = 0;
    public ObjectKey  senderOid                 = null;
    public byte  senderType                     = 0;
    public String senderName                    = null;
    public ObjectKey  repliedTo               = null;
    /**
     * The reading constructor creates exactly this many recipients, while toBytes writes this
     * count but loops over recipients.length.
     */
    public byte  recipientCount                 = 0;
    public Recipient[] recipients               = null;
    public long  timeSent                       = 0L;
    public byte  messageType                    = 0;

    /**
     * Construct a new Message Header object.
     */
    public MessageHeader(int appId, int instId, long objectId, byte  status, byte  replyType,
                         int senderAppId, int senderInstId, long senderObjectId, byte senderObjectType,
                         String senderDisplay, int repliedAppId, int repliedInstId, long repliedObjectId,
                         byte recipientCount, Recipient[] recipients, long timeSent, byte messageType) {
        // Sender and replied-to keys are built from their three parts; the recipients array is
        // stored by reference, not copied.
        super(appId, instId, objectId);

        this.status       = status;
        this.replyType    = replyType;
        this.senderOid    = new ObjectKey (senderAppId, senderInstId, senderObjectId);
        this.senderType   = senderObjectType;
        this.senderName   = senderDisplay;
        this.repliedTo    = new ObjectKey (repliedAppId, repliedInstId, repliedObjectId);
        this.recipientCount = recipientCount;
        this.recipients   = recipients;
        this.timeSent     = timeSent;
        this.messageType  = messageType;

        typeCode = 26;
    }

    /**
     * Construct a new MessageHeader from the given data source.
     * @throws IOException if reading fails
     */
    public MessageHeader(DataInput d) throws IOException {
        // After super(d), fields are read in the same order toBytes writes them into the body.
        super(d);
        status = d.readByte();
        replyType = d.readByte();
        senderOid = new ObjectKey (d);
        senderType = d.readByte();
        // readUTF expects a two-byte length prefix followed by modified UTF-8, matching writeUTF
        // in toBytes.
        senderName = d.readUTF();
        repliedTo = new ObjectKey (d);
        recipientCount = d.readByte();
        // recipientCount is a signed byte, so a negative value read here throws
        // NegativeArraySizeException and at most 127 recipients can be stated.
        recipients = new Recipient [recipientCount];
        for(int i = 0; i < recipientCount; i++) {
            recipients[i] = new Recipient (d);
        }
        timeSent = d.readLong();
        messageType = d.readByte();
        typeCode = 26;
    }

    /**
     * Get the message header as a byte array.
     * @return the raw data
     */
    public byte[] toBytes() {
        // IOException cannot really come from a ByteArrayOutputStream, but the checked signatures
        // still demand the catch below.
        ByteArrayOutputStream bO;
        DataOutputStream d;
        byte[] ret;

        bO = new ByteArrayOutputStream ();
        d = new DataOutputStream (bO);

        try {
            // Write content to temporary bO.
            d.writeByte(status);
            d.writeByte(replyType);
            senderOid.write(d);
            d.writeByte(senderType);
            // writeUTF throws on a null senderName, and throws UTFDataFormatException once the
            // encoded name exceeds 65535 bytes.
            d.writeUTF(senderName);
            repliedTo.write(d);
            d.writeByte(recipientCount);
            // A null recipients array or element fails here with NullPointerException.
            for(int i = 0; i < recipients.length; i++) {
                d.write(recipients[i].toBytes());
            }
            d.writeLong(timeSent);
            d.writeByte(messageType);

            // Write header to permanent bO.
            ret = bO.toByteArray();
            // Reset lets the same stream be reused for the final frame; the body bytes are already
            // held in ret.
            bO.reset();
            super.writeTo(d);
            // The length covers only the body bytes, not the superclass data written just before
            // it.
            d.writeInt(ret.length);
            d.write(ret);

            ret = bO.toByteArray();
        } catch(IOException e) {
            // Rethrow unchecked, without wrapping
            throw MessageHeader.<RuntimeException>rethrow(e);
        }

        return ret;
    }

    /**
     * Index 0 is the sender hash and 1 the object's own key hash; any other index logs and returns
     * 0, matching the count of 2 below.
     */
    public long getIndexValue(byte idx) {
        switch(idx) {
            case 0:
                return senderOid.computeHash ();
            case 1:
                return super.key.computeHash ();
            default:
                Log.log("MessageHeader.getIndexValue() weird value " + idx);
        }
        return 0L;
    }

    // BaseObject
    public byte getIndexCount() {
        return 2;
    }

    // Object
    public String toString() {
        // Labels and values are matched by position, so both arrays must keep the same length and
        // order.
        return super.formatFields (
            new String[]{
                "Status",
                "Reply Type",
                "Sender OID",
                "Sender Object Type",
                "Sender Display Name",
                "Replied To",
                "Number Of Recipients",
                "Recipients",
                "Time Sent",
                "Message Type"
            },
            new Object[]{
                new Byte(status),
                new Byte(replyType),
                senderOid,
                new Byte(senderType),
                senderName,
                repliedTo,
                new Byte(recipientCount),
                recipients,
                new Long(timeSent),
                new Byte(messageType)
            });
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is unchecked at run time, so
     * the original IOException is thrown unchanged without being declared. The return type lets
     * the caller write a throw statement.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
