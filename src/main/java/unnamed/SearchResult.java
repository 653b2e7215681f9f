/*
 * Holds one search result that is read from a DataInput and written back by toBytes in the same
 * field order: kind, account key, photo key, country, then names.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

public class SearchResult extends StreamableObject {
    public byte kind;
    public ObjectKey accountKey;
    public ObjectKey photoKey;
    public GeoPoint country;
    public PreferenceStore names;

    /**
     * Reads its fields in the same order toBytes writes them: kind, account key, photo key, country,
     * names.
     */
    public SearchResult(DataInput input) throws IOException {
    super(0, 0, 0L);
    kind = input.readByte();
    accountKey = new ObjectKey(input);
    photoKey = new ObjectKey(input);
    country = new GeoPoint(input);
    names = new PreferenceStore(input);
    }

    @SneakyThrows
    public byte[] toBytes() {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

    dataOutputStream.writeByte(kind);
    accountKey.write(dataOutputStream);
    photoKey.write(dataOutputStream);
    // The country is written as its own byte form while the keys write directly to the stream;
    // GeoPoint(input) has to consume exactly these bytes for names to read back correctly.
    dataOutputStream.write(country.toBytes());
    names.writeTo(dataOutputStream);
    return byteArrayOutputStream.toByteArray();
    }

    /**
     * Returns 0 for any index, while getIndexCount reports a single index.
     */
    public long getIndexValue(byte index) {
        return 0;
    }

    public byte getIndexCount() {
        return 1;
    }
}
