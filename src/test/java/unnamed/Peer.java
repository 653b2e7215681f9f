package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * Another account, on another phone, for the tests: it talks to the stand-in server over the
 * socket in the client's own framing (Chunk), and keeps every packet the server sends it.
 */
public class Peer {

	public final String name;
	public ObjectKey key;
	private final Socket socket;
	private final OutputStream out;
	/**
	 * Guarded by its own monitor: the reader thread appends, and await removes.
	 */
	private final Vector received = new Vector();
	/**
	 * Numbers the ack that closes each batch, from 1 upward.
	 */
	private int seq = 1;

	/** Signs the account up (when sign-up is true) and logs it in. */
	public Peer(String name, String password, boolean signUp) throws Exception {
		this.name = name;
		socket = new Socket("127.0.0.1", Phone.server.socketPort());
		out = socket.getOutputStream();
		// The reader ends on the IOException that closing the socket causes.
		Thread reader = new Thread(() -> {
			try {
				PacketReader in = new PacketReader(socket.getInputStream());
				while (true) {
					Chunk chunk = in.readPacket();
					synchronized (received) {
						received.addElement(chunk);
						received.notifyAll();
					}
				}
			} catch (IOException closed) {
			}
		});
		// A daemon thread, so it never keeps the JVM alive.
		reader.setDaemon(true);
		reader.start();
		send(Chunk.create((byte) 1, 0, 0L), Chunk.create(name, 0));
		// Sign-up and login go out only after the server's type 5 packet.
		await((byte) 5);
		if (signUp) {
			send(Chunk.login(name, password, "+447700900999", ""));
			Chunk reply = await((byte) 20);
			// A nonzero byte 3 is a refusal, with its text in field 4.
			if (reply.getByte(3) != 0) throw new AssertionError(reply.getString(4));
		}
		send(Chunk.create(name, password));
		Chunk auth = await((byte) 7);
		if (auth.getByte(3) != 0) throw new AssertionError(auth.getString(4));
		key = auth.getObjectKey(5);
	}

	/** Sends the chunks as one batch, closed as the client closes its batches. */
	public void send(Chunk... chunks) throws IOException {
		// Held for the whole batch, so batches sent from two threads never interleave.
		synchronized (out) {
			for (int i = 0; i < chunks.length; i++) out.write(chunks[i].toBytes());
			out.write(Chunk.createAck(seq++).toBytes());
			out.flush();
		}
	}

	/** Pushes an object, as the client's C2S 8 does. */
	public void push(StreamableObject object) throws IOException {
		send(Chunk.message(object));
	}

	/** Waits up to 20 s for a packet of the type, and takes it. */
	public Chunk await(byte type) throws InterruptedException {
		return await(type, null);
	}

	public interface Match {
		boolean matches(Chunk chunk);
	}

	/** Waits up to 20 s for a packet of the type that matches, and takes it. */
	public Chunk await(byte type, Match match) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		synchronized (received) {
			while (System.currentTimeMillis() < end) {
				for (int i = 0; i < received.size(); i++) {
					Chunk chunk = (Chunk) received.elementAt(i);
					// Byte 0 of a packet is its type.
					if (chunk.getByte(0) == type && (match == null || match.matches(chunk))) {
						// A taken packet is removed so no later await sees it again; non-matching
						// packets stay queued.
						received.removeElementAt(i);
						return chunk;
					}
				}
				// Wakes at least every 100 ms to recheck the deadline, even with nothing received.
				received.wait(100);
			}
		}
		throw new AssertionError(name + " got no packet " + type);
	}

	/** Waits for an object of that class pushed to this account (S2C 8). */
	public StreamableObject awaitObject(Class type) throws InterruptedException {
		return await((byte) 8, c -> type.isInstance(c.getObject(3))).getObject(3);
	}

	public void close() throws IOException {
		socket.close();
	}
}
