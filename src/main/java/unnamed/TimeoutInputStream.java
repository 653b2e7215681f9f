package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reads whole length-prefixed frames, giving up if a
 * frame cannot be read completely within the given number of milliseconds.
 */
public class TimeoutInputStream extends InputStream {

	private static final int CHUNK_SIZE = 4096;

	private final long timeoutMillis;
	private InputStream source;
	private byte[] buffer;
	private int bufferPos;

	/**
	 * Create a stream that fails when a frame cannot be read completely
	 * within the given number of milliseconds.
	 * 
	 * @param in the input stream
	 * @param timeoutMillis the time allowed per frame before an IOException is thrown
	 */
	public TimeoutInputStream(InputStream in, long timeoutMillis) {
		source = in;
		this.timeoutMillis = timeoutMillis;
		buffer = new byte[0];
	}

	public void close() throws IOException {
		source.close();
		return;
	}

	public int available() throws IOException {
		return source.available();
	}

	public int read() throws IOException {
		if (bufferPos < buffer.length) {
			return buffer[bufferPos++] & 0xff;
		}
		fillBuffer();
		return buffer[bufferPos++] & 0xff;
	}

	private void fillBuffer() throws IOException {
		// This is a deadline, not a start time: the whole frame, header and content, must arrive
		// before it.
		long readStart = System.currentTimeMillis() + timeoutMillis;
		byte[] headerBuf = new byte[9];
		readFully(source, headerBuf, readStart);
		int contentSize = decodeLength(headerBuf);

		// A zero or negative length decoded from the header means the nine header bytes are the
		// whole frame.
		if (contentSize > 0) {
			if (contentSize > Integer.MAX_VALUE - headerBuf.length) {
				throw new IOException("Frame length " + contentSize + " cannot be held in a single buffer");
			}
			// grow the frame as data actually arrives rather than trusting the declared length up front
			ByteArrayOutputStream frame = new ByteArrayOutputStream(headerBuf.length + Math.min(contentSize, CHUNK_SIZE));
			frame.write(headerBuf, 0, headerBuf.length);
			byte[] chunk = new byte[Math.min(contentSize, CHUNK_SIZE)];
			int remaining = contentSize;
			while (remaining > 0) {
				int n = Math.min(remaining, chunk.length);
				// Shrinks the last chunk so readFully waits for exactly the bytes still owed, not
				// a full chunk.
				if (n < chunk.length) {
					chunk = new byte[n];
				}
				readFully(source, chunk, readStart);
				frame.write(chunk, 0, n);
				remaining -= n;
			}
			buffer = frame.toByteArray();
		} else {
			buffer = headerBuf;
		}

		bufferPos = 0;
	}

	/**
	 * Fill the byte array from the stream, retrying until it is full or the
	 * deadline has passed.
	 * 
	 * @param in the input source
	 * @param buffer the array to fill
	 * @param timeout the deadline in milliseconds since the epoch
	 * @throws IOException if the array could not be filled before the deadline
	 */
	private static void readFully(InputStream in, byte[] buffer, long timeout) throws IOException {
		int totalRead = 0;
		do {
			int read = in.read(buffer, totalRead, buffer.length - totalRead);
			// End of stream is treated as no data yet; the loop sleeps and retries until the
			// deadline instead of failing at once.
			if (read == -1) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// no action required
				}
			} else {
				totalRead += read;
			}
		} while (totalRead < buffer.length && System.currentTimeMillis() < timeout);

		if (totalRead < buffer.length) {
			throw new EOFException("Read operation timed out in com.hotxt.hmp.connection.TimeoutInputStream.read (Read " + totalRead + " of " + buffer.length + " units of data)");
		}
	}

	// big-endian content length held in header bytes 5 to 8
	private static final int decodeLength(byte[] buffer) {
		return (buffer[5] & 0xff) << 24 | (buffer[6] & 0xff) << 16 | (buffer[7] & 0xff) << 8 | buffer[8] & 0xff;
	}
}
