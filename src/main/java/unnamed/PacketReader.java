/*
 * Reads length-prefixed frames from a stream and parses them into chunks. Each frame is a 9-byte
 * header whose last four bytes give the body length, followed by that many body bytes. readPacket
 * returns the first frame that parses, while a stream error or short read ends it with an
 * exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class PacketReader {
    private volatile InputStream stream;

    public PacketReader(InputStream stream) {
        this.stream = stream;
    }

    public int available()
            throws IOException {
        return stream.available();
    }

    public void close()
            throws IOException {
        // Locks on the stream and clears the reference even when close throws.
        synchronized (stream) {
            try {
                stream.close();
            } finally {
                stream = null;
            }
        }
    }

    // Frames that cannot be parsed are skipped until a valid one arrives.
    public Chunk readPacket()
            throws IOException {
        Chunk packet = null;
        do {
            // Read errors are not caught here, so an EOF or a bad length still ends the loop with
            // an exception.
            byte[] data = readFrame(stream);
            try {
                packet = Chunk.fromBytes(data);
            } catch (IOException e) {
            } catch (IllegalArgumentException e) {
            }
        } while (packet == null);
        return packet;
    }

    private static byte[] readFrame(InputStream stream)
            throws IOException {
        byte[] header = new byte[9];
        readFully(stream, header);
        int bodyLength = readBodyLength(header, 0);
        // A zero length returns the header alone as the whole frame.
        if (bodyLength == 0) {
            return header;
        }
        if (bodyLength < 0) {
            throw new IOException("Invalid body length: " + bodyLength);
        }
        // The body grows with the data that actually arrives rather than being
        // allocated up front from the announced length.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(header, 0, header.length);
        // Reads in slices of at most 4096 bytes; e.g. a 10000-byte body takes at least three
        // reads.
        byte[] buffer = new byte[Math.min(bodyLength, 4096)];
        int remaining = bodyLength;
        while (remaining > 0) {
            int read = stream.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                throw new EOFException("Insufficient data read");
            }
            packet.write(buffer, 0, read);
            remaining -= read;
        }
        return packet.toByteArray();
    }

    private static void readFully(InputStream stream, byte[] out)
            throws IOException {
        int offset = 0;
        while (offset < out.length) {
            int read = stream.read(out, offset, out.length - offset);
            if (read == -1) {
                // Stops at end of stream; the check below turns a partial header into an
                // EOFException.
                break;
            }
            offset += read;
        }
        if (offset < out.length) {
            throw new EOFException("Insufficient data read");
        }
    }

    // Big-endian body length stored in header bytes 5..8.
    private static final int readBodyLength(byte[] data, int offset) {
        // E.g. bytes 5..8 of 00 00 01 00 give 256; a set top bit makes the length negative, which
        // readFrame rejects.
        return (data[(offset + 5)] & 0xFF) << 24 |
                (data[(offset + 6)] & 0xFF) << 16 |
                (data[(offset + 7)] & 0xFF) << 8 |
                data[(offset + 8)] & 0xFF;
    }
}
