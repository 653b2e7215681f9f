package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordStoreException;

/**
 * Sends packet batches over a socket connection and hands each received chunk to the protocol
 * handler.
 */
public class TcpConnection implements Sender {
	private SocketConnection socket;
	private OutputStream output;
	private PacketReader reader;
	private boolean firstSend;
	private int sequence;
	private HmpProtocol handler;

	public TcpConnection(HmpProtocol handler, String host, int port,  int flags) throws IOException {
		this.handler = handler;

		// Only the first packet batch after opening is built as a first send.
		firstSend = true;

		Log.log("SOCKET: Open socket://" + host + ":" + port);
		socket = (SocketConnection)Connector.open("socket://" + host + ":" + port);
		// Reads on the socket are wrapped with a 30000 ms (30 s) timeout.
		reader = new PacketReader(new TimeoutInputStream(((InputConnection)socket).openInputStream(), 30000L));
		output = ((OutputConnection)socket).openOutputStream();
	}

	/**
	 * Closes output, reader and socket in that order, ignoring close failures, then nulls all
	 * three so later send and flush calls throw "closed" rather than touching stale streams.
	 */
	public void reset() {
		// Shut down and clear state.
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ex) {
		}
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException ex) {
		}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
		}
		socket = null;
		output = null;
		reader = null;
	}

	public void writeHeader(int h) throws IOException {
		Chunk chunk = Chunk.create(h);
		chunk.prepare();
		Log.log("C2S: " + chunk.toString());
		output.write(chunk.toBytes());
		output.flush();
	}

	/**
	 * Throws IOException if the connection was reset; a RecordStoreException from building the
	 * batch comes back as an IOException.
	 */
	public void send(int seq, OutgoingQueue outgoing) throws IOException {
		if (socket == null)
			throw new IOException("closed");

		// Construct the batch of packets to send.
		byte[] packet;
		try {
			packet = outgoing.buildPacket(handler, sequence, firstSend, seq);
		} catch (RecordStoreException rx) {
			throw new IOException("RecordStoreException: " + rx.getMessage());
		}
		// Cleared only after buildPacket returns, so a failed build leaves the next attempt still
		// marked as the first send.
		firstSend = false;

		// Send the packets.
		output.write(packet);
		output.flush();
		Session.getInstance().bytesSent += packet.length;
		Session.getInstance().bytesReceived += packet.length;
	}

	/**
	 * Handles at most one incoming chunk per call, and only when bytes are already available, then
	 * yields to other threads.
	 */
	public void flush() throws IOException {
		if (socket == null) {
			throw new IOException("Connection closed when calling com.hotxt.hmp.connection.SocketImplementation.update");
		}

		if (reader.available() > 0) {
			Chunk chunk = reader.readPacket();
			Session.getInstance().bytesSent += chunk.toBytes().length;
			Session.getInstance().bytesReceived += chunk.toBytes().length;
			try {
				// Hand the packet to the protocol handler for processing.
				handler.processPacket(chunk);
			} catch (RecordStoreException rx) {
				throw new IOException("RecordStoreException (" + rx.getMessage() + ") thrown in com.hotxt.hmp.connection.SocketImplementation.update");
			}
			Thread.yield();
		}
	}
}
