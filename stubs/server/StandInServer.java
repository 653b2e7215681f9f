/*
 * Stand-in for the messaging server the MIDlet talks to, which can't be had. It speaks the
 * client's own framing (unnamed.Chunk) on a socket port and on an HTTP port (POST /), and does the
 * work in memory: accounts, sign-up and log-in, sync by revision, and the objects the client
 * pushes. Start: java server.StandInServer [socketPort httpPort] (defaults 7070 7080), on
 * 127.0.0.1.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.Chunk;
import unnamed.ObjectKey;
import unnamed.PacketReader;
import unnamed.StreamableObject;

public class StandInServer {

	/** One client connection: what it is bound to, and what waits to be sent on it. */
	static class Link {
		long id;
		Accounts.Account user;
		OutputStream socket;
		/** Reached over HTTP, where the link stays online while it polls. */
		boolean http;
		long lastSeen = System.currentTimeMillis();
		final List<Chunk> outbox = new ArrayList<Chunk>();
	}

	final Accounts accounts = new Accounts(this);

	private final Map<Long, Link> links = new HashMap<Long, Link>();
	/** From the clock, so a link of an earlier run is unknown to this one (and gets 18). */
	private long nextLinkId = System.currentTimeMillis();
	private int nextSeed = 1;

	/** Prints each packet, when the system property "server.log" is set. */
	static final boolean log = System.getProperty("server.log") != null;

	/**
	 * The newest client version (system property "server.latest"): an older client is told of it
	 * in its hello (S2C 35, code 1: it may upgrade). Clients older than "server.required" must
	 * upgrade (code 2: the client drops the link). The notice carries "server.upgrade.url".
	 */
	public String latestVersion = System.getProperty("server.latest");
	public String requiredVersion = System.getProperty("server.required");
	public String upgradeUrl = System.getProperty("server.upgrade.url", "http://127.0.0.1/messenger.jad");

	private ServerSocket socketListener;
	private HttpServer httpListener;

	public static void main(String[] args) throws IOException {
		int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 7080;
		new StandInServer().start(socketPort, httpPort);
		System.out.println("stand-in server on 127.0.0.1: socket " + socketPort + ", http " + httpPort);
	}

	/** A port of 0 takes any free port; a negative one leaves that transport off. */
	public void start(int socketPort, int httpPort) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		if (socketPort >= 0) {
			socketListener = new ServerSocket(socketPort, 50, loopback);
			Thread accept = new Thread(this::acceptSockets, "stand-in socket");
			accept.setDaemon(true);
			accept.start();
		}
		if (httpPort >= 0) {
			httpListener = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
			httpListener.createContext("/", this::serveHttp);
			httpListener.start();
		}
	}

	public void stop() {
		try {
			if (socketListener != null) socketListener.close();
		} catch (IOException ignored) {
		}
		if (httpListener != null) httpListener.stop(0);
		synchronized (this) {
			for (Link link : links.values()) closeSocket(link);
		}
	}

	public int socketPort() {
		return socketListener.getLocalPort();
	}

	public int httpPort() {
		return httpListener.getAddress().getPort();
	}

	// ---------------------------------------------------------------- transports

	private void acceptSockets() {
		while (!socketListener.isClosed()) {
			try {
				Socket socket = socketListener.accept();
				Thread reader = new Thread(() -> readSocket(socket), "stand-in link");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readSocket(Socket socket) {
		Link link = null;
		try {
			OutputStream out = socket.getOutputStream();
			PacketReader reader = new PacketReader(socket.getInputStream());
			while (true) {
				Chunk chunk = reader.readPacket();
				synchronized (this) {
					if (chunk.getByte(0) == 1) {
						link = attach(chunk.getLong(4), out);
						if (link == null) continue;
					} else if (link == null) {
						link = attach(0, out);
					}
					link.lastSeen = System.currentTimeMillis();
					handle(link, chunk);
				}
			}
		} catch (IOException e) {
			// the client closed the link
		} finally {
			synchronized (this) {
				if (link != null && link.socket != null) {
					link.socket = null;
					if (link.user != null && link.user.link == link) accounts.wentOffline(link.user);
				}
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		byte[] response;
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
			response = serveBatch(bytes.toByteArray());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, response.length == 0 ? -1 : response.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response);
		}
	}

	/** One HTTP request: the batch, and in answer whatever waits for that link. */
	private synchronized byte[] serveBatch(byte[] batch) throws IOException {
		PacketReader reader = new PacketReader(new ByteArrayInputStream(batch));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		Link link = null;
		int read = 0;
		while (read < batch.length) {
			Chunk chunk = reader.readPacket();
			read += chunk.toBytes().length;
			if (chunk.getByte(0) == 1) {
				link = attach(chunk.getLong(4), null);
				if (link == null) {
					answer.write(endSession().toBytes());
					return answer.toByteArray();
				}
			} else if (link == null) {
				link = attach(0, null);
			}
			link.http = true;
			link.lastSeen = System.currentTimeMillis();
			handle(link, chunk);
		}
		if (link != null) {
			for (Chunk chunk : link.outbox) answer.write(chunk.toBytes());
			link.outbox.clear();
		}
		return answer.toByteArray();
	}

	/**
	 * The link a header names; 0 starts a new one. A link this server doesn't know is told to
	 * start again (18), and null is returned.
	 */
	private Link attach(long id, OutputStream socket) {
		Link link;
		if (id == 0) {
			link = new Link();
		} else {
			link = links.get(id);
			if (link == null) {
				if (log) System.out.println("S2C (unknown link " + id + "): 18");
				if (socket != null) write(socket, endSession());
				return null;
			}
		}
		if (socket != null) link.socket = socket;
		return link;
	}

	private static Chunk endSession() {
		return new Chunk((byte) 18).add((byte) 0).add(new ObjectKey(0, 0, 0)).add((byte) 0).add((byte) 0).add("");
	}

	/** Sends now on a socket link, or keeps it for the link's next HTTP request. */
	synchronized void send(Link link, Chunk chunk) {
		if (log) System.out.println("S2C " + link.id + ": " + chunk);
		if (link.socket != null && write(link.socket, chunk)) return;
		link.outbox.add(chunk);
	}

	private boolean write(OutputStream out, Chunk chunk) {
		try {
			synchronized (out) {
				out.write(chunk.toBytes());
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void closeSocket(Link link) {
		try {
			if (link.socket != null) link.socket.close();
		} catch (IOException ignored) {
		}
	}

	/** Whether the account of that name is logged in now. */
	public synchronized boolean isOnline(String name) {
		Accounts.Account account = accounts.find(name);
		return account != null && account.link != null && account.link.user == account && isOnline(account.link);
	}

	/** A link is online while its socket is open, or while it polls over HTTP. */
	synchronized boolean isOnline(Link link) {
		return link != null && (link.socket != null || link.http && System.currentTimeMillis() - link.lastSeen < 120000L);
	}

	// ---------------------------------------------------------------- requests

	private void handle(Link link, Chunk chunk) {
		if (log) System.out.println("C2S " + link.id + ": " + chunk);
		switch (chunk.getByte(0)) {
		case 4: // connect
			if (link.id == 0) {
				link.id = nextLinkId++;
				links.put(link.id, link);
			}
			send(link, new Chunk((byte) 5).add((byte) 0).add("").add(link.id).add(nextSeed++).add((byte) 0));
			break;
		case 6: // credentials
			accounts.logIn(link, chunk.getString(3), chunk.getString(4));
			break;
		case 19: // closer of a batch, or a poll
			send(link, new Chunk((byte) 19).add(chunk.getInt(3)));
			break;
		case 24: // hello: [3] the client's version
			String version = chunk.getString(3);
			if (older(version, requiredVersion)) {
				send(link, new Chunk((byte) 35).add((byte) 2).add(upgradeUrl).add(requiredVersion));
			} else if (older(version, latestVersion)) {
				send(link, new Chunk((byte) 35).add((byte) 1).add(upgradeUrl).add(latestVersion));
			}
			break;
		case 38: // sign-up
			accounts.signUp(link, chunk.getString(3), chunk.getString(4), chunk.getString(5));
			break;
		default:
			if (link.user != null) accounts.handle(link, chunk);
			break;
		}
	}

	/** Whether a dotted version comes before another (none given: no). */
	static boolean older(String version, String than) {
		if (than == null || than.length() == 0) return false;
		String[] a = version.split("\\."), b = than.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
			if (x != y) return x < y;
		}
		return false;
	}

	private static int number(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * An object built from its parts, read back through the client's own StreamableObject, for
	 * the classes the server makes but that have no constructor for it.
	 */
	static StreamableObject object(int type, ObjectKey key, long revision, byte[] body) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(type);
			key.write(out);
			out.writeLong(revision);
			out.writeInt(body.length);
			out.write(body);
			return StreamableObject.readObject(new java.io.DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
