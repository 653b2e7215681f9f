package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The saved state of the client: who the user is, the credentials, how far each kind of object
 * has been synced, and how the server is reached. One instance, loaded from the record store
 * "session" on first use and written back by save().
 *
 * The server's hosts and ports default to the MIDlet's application properties Socket-Host,
 * Socket-Ports, Http-Host and Http-Ports (ports comma-separated).
 */
public class Session {

	private static Session instance;

	/**
	 * Every save replaces the whole record in the "session" record store.
	 */
	private static final RecordStoreStorage storage = new RecordStoreStorage("session");

	// identity given by the server, and the counter behind the ids made here
	public int appId;
	public int instId;
	public long objectId;
	public int objectCounter;

	// credentials
	public String username = "";
	public String password = "";
	public boolean autoLogin;
	public boolean saveOnExit;
	public boolean needsLogin = true;
	public String phone = "";
	public boolean signedUp;
	public String sessionKey;
	public String sessionSecret;

	// the connection
	public volatile boolean ready;
	public int sessionId;
	public int lastSeen;
	public boolean authenticated;
	public boolean legacyAuth;
	public boolean keepAlive = true;
	public boolean needsSync = true;
	public boolean needsCode;

	// the revision each kind of object is synced to
	public long accountRevision;
	public long messageRevision;
	public long contactRevision;
	public long statusRevision;
	public long profileRevision;
	public long blogRevision;
	public long syncRevision;
	public int syncIndex;
	public long lastSyncTime;
	public int pendingCount;

	// where the server is
	public String socketHost;
	public short[] socketPorts;
	public String httpHost;
	public short[] httpPorts;
	public boolean customServers;
	public String customSocketHost;
	public short[] customSocketPorts;
	public String customHttpHost;
	public short[] customHttpPorts;
	public int lastPortIndex;
	public boolean hasLastPort;
	public boolean socketModeFlag = true;
	public int fastRetrySeconds = 10;
	public int slowRetrySeconds = 30;
	public int socketRetrySeconds = 60;
	public byte httpModeFlag = 30;
	public int retryLimit = 2;
	public int timeoutMs = 0;
	public byte[] backoffMinutes = {1, 2, 5, 10};

	// traffic counters
	public long bytesSent;
	public long bytesReceived;

	// alerts: vibrateMode 0 off, 3 on
	public int vibrateMode = 3;
	/**
	 * 0 to 100; SettingsScreen saves 0, 50 or 100.
	 */
	public int toneVolume = 100;

	// privacy: presence, profile, discovery, msisdn, as PrivacySettings sends them (0 just me,
	// 1 friends, 2 everyone); seen and found by everyone, the phone number kept to oneself
	public byte[] privacy = {2, 2, 2, 0};

	/**
	 * Only the first call reads storage. A failed read leaves the fields read so far, and defaults
	 * for the rest.
	 */
	public static synchronized Session getInstance() {
		if (instance == null) {
			instance = new Session();
			instance.load();
		}
		return instance;
	}

	private Session() {
		socketHost = property("Socket-Host", "127.0.0.1");
		socketPorts = ports(property("Socket-Ports", ""));
		httpHost = property("Http-Host", "127.0.0.1");
		httpPorts = ports(property("Http-Ports", ""));
		// The custom settings share the default host strings and port arrays until load() replaces
		// them.
		customSocketHost = socketHost;
		customSocketPorts = socketPorts;
		customHttpHost = httpHost;
		customHttpPorts = httpPorts;
	}

	private static String property(String name, String fallback) {
		// Before App.midlet is set, every property falls back to its default.
		String value = App.midlet == null ? null : App.midlet.getAppProperty(name);
		return value == null ? fallback : value.trim();
	}

	/**
	 * Empty entries are skipped, so "80, 8080,,443" gives {80, 8080, 443} and "" gives an empty
	 * array. A non-number throws NumberFormatException. The short cast wraps values above 32767;
	 * for example, 65535 becomes -1.
	 */
	private static short[] ports(String list) {
		java.util.Vector found = new java.util.Vector();
		int start = 0;
		while (start < list.length()) {
			int end = list.indexOf(',', start);
			if (end < 0) end = list.length();
			String port = list.substring(start, end).trim();
			if (port.length() > 0) found.addElement(port);
			start = end + 1;
		}
		short[] result = new short[found.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (short) Integer.parseInt((String) found.elementAt(i));
		}
		return result;
	}

	public String getLoginName() {
		return username;
	}

	public int getSessionId() {
		return sessionId;
	}

	/** True once the protocol has made its first attempt to open the link. */
	public boolean isReady() {
		return ready;
	}

	/** The client's hello, sent before the credentials. */
	public Chunk createHandshake() {
		// The version falls back to "" when the property is missing.
		return new Chunk((byte) 24).add(property("MIDlet-Version", ""));
	}

	public int getSyncInterval() {
		return syncIndex;
	}

	/**
	 * The write order must match load() field for field. Only the fields written here persist; the
	 * retry settings, session key and connection state start from their defaults on every run.
	 * Failures are logged, not thrown.
	 */
	public static synchronized void save() {
		Session s = getInstance();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(s.appId);
			out.writeInt(s.instId);
			out.writeLong(s.objectId);
			out.writeInt(s.objectCounter);
			out.writeUTF(s.username == null ? "" : s.username);
			out.writeUTF(s.password == null ? "" : s.password);
			out.writeBoolean(s.autoLogin);
			out.writeBoolean(s.saveOnExit);
			out.writeBoolean(s.needsLogin);
			out.writeUTF(s.phone == null ? "" : s.phone);
			out.writeLong(s.accountRevision);
			out.writeLong(s.messageRevision);
			out.writeLong(s.contactRevision);
			out.writeLong(s.statusRevision);
			out.writeLong(s.profileRevision);
			out.writeLong(s.blogRevision);
			out.writeLong(s.syncRevision);
			out.writeInt(s.syncIndex);
			out.writeInt(s.pendingCount);
			out.writeBoolean(s.customServers);
			out.writeUTF(s.customSocketHost);
			writePorts(out, s.customSocketPorts);
			out.writeUTF(s.customHttpHost);
			writePorts(out, s.customHttpPorts);
			out.writeInt(s.lastPortIndex);
			out.writeBoolean(s.hasLastPort);
			out.writeBoolean(s.socketModeFlag);
			out.writeLong(s.bytesSent);
			out.writeLong(s.bytesReceived);
			out.writeInt(s.vibrateMode);
			out.writeInt(s.toneVolume);
			// Writes exactly privacy.length bytes, with no length prefix; load() reads the same
			// number back.
			out.write(s.privacy);
			storage.save(bytes.toByteArray());
		} catch (Exception e) {
			Log.log("session not saved " + e);
		}
	}

	/**
	 * With no record, the constructor defaults stay. A record that ends early throws, which is
	 * caught, so the fields after that point keep their defaults.
	 */
	private void load() {
		byte[] data = storage.load();
		if (data == null) return;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			appId = in.readInt();
			instId = in.readInt();
			objectId = in.readLong();
			objectCounter = in.readInt();
			username = in.readUTF();
			password = in.readUTF();
			autoLogin = in.readBoolean();
			saveOnExit = in.readBoolean();
			needsLogin = in.readBoolean();
			phone = in.readUTF();
			accountRevision = in.readLong();
			messageRevision = in.readLong();
			contactRevision = in.readLong();
			statusRevision = in.readLong();
			profileRevision = in.readLong();
			blogRevision = in.readLong();
			syncRevision = in.readLong();
			syncIndex = in.readInt();
			pendingCount = in.readInt();
			customServers = in.readBoolean();
			customSocketHost = in.readUTF();
			customSocketPorts = readPorts(in);
			customHttpHost = in.readUTF();
			customHttpPorts = readPorts(in);
			lastPortIndex = in.readInt();
			hasLastPort = in.readBoolean();
			socketModeFlag = in.readBoolean();
			bytesSent = in.readLong();
			bytesReceived = in.readLong();
			vibrateMode = in.readInt();
			toneVolume = in.readInt();
			in.readFully(privacy);
		} catch (Exception e) {
			Log.log("session not loaded " + e);
		}
	}

	private static void writePorts(DataOutputStream out, short[] ports) throws java.io.IOException {
		// The count is one byte and readPorts reads it signed, so a list must hold at most 127
		// ports to read back.
		out.writeByte(ports.length);
		for (int i = 0; i < ports.length; i++) out.writeShort(ports[i]);
	}

	private static short[] readPorts(DataInputStream in) throws java.io.IOException {
		short[] ports = new short[in.readByte()];
		for (int i = 0; i < ports.length; i++) ports[i] = in.readShort();
		return ports;
	}
}
