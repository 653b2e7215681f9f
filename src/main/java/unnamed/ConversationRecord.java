/*
 * Serialisable record for a conversation: a status byte, total and unread counts, and an array of
 * embedded messages. The stream constructor reads the base StreamableObject fields, then these
 * fields in order. toBytes writes the same fields back, framed behind the base header with a
 * length prefix. Both index slots map to the key's hash, while getIndexCount reports one index.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ConversationRecord extends StreamableObject {
    public byte status;
    
    public int totalMessages;
    public int unreadMessages;
    
    public int includedMessages;
    public Message[] messages;

    public ConversationRecord(DataInput input) throws IOException {
        super(input);
        
        this.status = input.readByte();
        
        this.totalMessages = input.readInt();
        this.unreadMessages = input.readInt();
        
        this.includedMessages = input.readInt();
        // A negative count is rejected before anything is allocated; each following object must be
        // a Message or the cast throws.
        if (this.includedMessages < 0)
            throw new IOException("Conversation(DataInput) constructor got negative message count");
        Vector readMessages = new Vector();

        for(int i=0;i<this.includedMessages; i++) {
            readMessages.addElement((Message)StreamableObject.readObject(input));
        }
        this.messages = new Message[readMessages.size()];
        readMessages.copyInto(this.messages);
        
        typeCode = 27;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteStream);
        try {
            
            stream.writeByte(this.status);
            stream.writeInt(this.totalMessages);
            stream.writeInt(this.unreadMessages);
            // includedMessages is written as stored but the loop writes messages.length items; the
            // stream constructor keeps the two equal.
            stream.writeInt(this.includedMessages);
            for(int i =0; i< messages.length; i++)
                stream.write(messages[i].toBytes());
            
            // The body is captured and the buffer reset so the base header can be written first,
            // followed by the body length and then the body itself.
            byte[] content = byteStream.toByteArray();
            byteStream.reset();
            super.writeTo(stream);
            stream.writeInt(content.length);
            stream.write(content);

            content = null;
            return byteStream.toByteArray();
        } catch(IOException shouldntHappen) {
            // Writing to an in-memory stream does not raise IOException in practice; any that
            // occurs is rethrown unchecked rather than wrapped.
            throw sneakyThrow(shouldntHappen);
        }
    }

    @Override
    public long getIndexValue(byte index) {
        switch(index) {
        case 0:
        case 1:
            // Index 0 and index 1 both return the key hash; any other index is logged and yields
            // 0.
            return super.key.computeHash();
        default:
            Log.log("Conversation.getIndexValue() weird value " + index);
            return 0;
        }
            
    }

    @Override
    public byte getIndexCount() {
        return 1;
    }

    public String toString() {
        String[] names = new String[] {
                "Status", "Total Messages", "Unread Messages", "Included Messages", "Messages"
        };
        Object[] values = new Object[] {
                new Byte(status), new Integer(totalMessages), new Integer(unreadMessages),
                new Integer(includedMessages), messages
        };
        return super.formatFields(names, values);
    }

    // rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
