package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

public class MessageData extends StreamableObject {
    public byte kind;
    public ObjectKey sender;
    public ObjectKey recipient;
    public GeoPoint content;
    public PreferenceStore attachments;

    /**
     * Reads its fields in the same order toBytes writes them: kind, sender, recipient, content,
     * attachments.
     */
    public MessageData(DataInput input) throws IOException {
    super(0, 0, 0L);
    kind = input.readByte();
    sender = new ObjectKey(input);
    recipient = new ObjectKey(input);
    content = new GeoPoint(input);
    attachments = new PreferenceStore(input);
    }

    /**
     * Checked IOExceptions from the stream are rethrown unchecked, so callers see no throws
     * clause.
     */
    @SneakyThrows
    public byte[] toBytes() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

    dataOutputStream.writeByte(kind);
    sender.write(dataOutputStream);
    recipient.write(dataOutputStream);
    dataOutputStream.write(content.toBytes());
    attachments.writeTo(dataOutputStream);
    return byteArrayOutputStream.toByteArray();
    }

    public long getIndexValue(byte index) {
        return 0;
    }

    public byte getIndexCount() {
        return 1;
    }
}
