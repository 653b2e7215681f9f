/*
 * A streamable record, type code 15, holding a category and matching arrays of question numbers
 * and question texts. One constructor reads it from a DataInput and toBytes writes it back. Its
 * two index values are the category and the key's hash.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class StatusMessage extends StreamableObject {
    public byte category;
    public byte questionCount;
    public short[] questionNumbers;
    public String[] questions;
    

    public StatusMessage(int count, int bytes, long hashcode) {
        super(count, bytes, hashcode);
		typeCode = 15;
    }

    public StatusMessage(DataInput input) throws IOException {
        super(input);
        category = input.readByte();
        questionCount = input.readByte();
        
        // questionCount is a signed byte, so this layout holds at most 127 questions.
        questionNumbers = new short[questionCount];
        questions = new String[questionCount];
        
        for (int i = 0; i < questionCount; i++)
            questionNumbers[i] = input.readShort();
        // A byte between the numbers and the texts is read and dropped; toBytes writes
        // questionCount in that place.
        input.readByte();
        for (int i = 0; i < questionCount; i++)
            questions[i] = input.readUTF();
		typeCode = 15;
    }

    public byte[] toBytes() { try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(buffer);
            dout.writeByte(category);
            dout.writeByte(questionCount);
			// These loops use the array lengths, not questionCount, so both arrays must hold
			// questionCount entries for the bytes to read back.
			for (int i = 0; i < questionNumbers.length; i++)
                dout.writeShort(questionNumbers[i]);
			dout.writeByte(questionCount);
            for (int i = 0; i < questions.length; i++)
                dout.writeUTF(questions[i]);
            byte[] payload = buffer.toByteArray();
            // The payload has been copied out, so the buffer is emptied and reused for the framed
            // record: the base header, the payload length as an int, then the payload.
            buffer.reset();
            super.writeTo(dout);
            dout.writeInt(payload.length);
			dout.write(payload);
            return buffer.toByteArray();
        } catch (IOException e) { throw new RuntimeException(e.toString()); }
    }

    /**
     * Index 0 is the category and index 1 the key's hash; any other id is logged and gives 0.
     */
    public long getIndexValue(byte valueId) {
        switch (valueId) {
            case 0: return (long)category;
            case 1: return key.computeHash();
        }
		Log.log("strange index request for help question: " + valueId);
        return 0;
    }

    public byte getIndexCount() {
        return 2;
    }

	public String toString() {
		return super.formatFields(new String[] { "Category", "Number Of Questions", "Question Numbers",
                                               "Questions"},
                                  new Object[] { new Byte(category), new Byte(questionCount), questionNumbers,
                                                 questions });
	}
}
