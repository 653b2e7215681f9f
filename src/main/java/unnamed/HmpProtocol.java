/*
 * Runs a background thread that keeps one link to the server open, sends the outgoing queue, polls
 * for replies and dispatches each received chunk by its first byte. The constructor copies hosts,
 * ports, delays and retry limits from the Session singleton and starts the thread last. Each pass
 * of run() reopens a closed link once retryAt allows it, treats a missed acknowledgement as a
 * failure, and otherwise waits for the reply to a pending sequence number, polls, or sends the
 * queue. Errors close the link and go to handleFailure. Before any link has worked, it steps
 * through socket ports, then HTTP ports; after one has, it steps through backoffMinutes.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStoreException;

public class HmpProtocol implements Runnable {

	/**
	 * A failure moves things on only when failureCount exceeds this, so retryLimit + 1 failures
	 * are needed; with 2, the third failure advances.
	 */
	private int retryLimit;

	/**
	 * Cleared by stop() and by fatal or exhausted failures; run() and reopenIfDue end their loops
	 * when it is false.
	 */
	private volatile boolean running;

	/**
	 * Set by an acknowledgement of the pending sequence and cleared by closeConnection; isAcked
	 * reports it.
	 */
	private volatile boolean marked;

	// Failures since the last reset; compared against retryLimit before
	// moving on to the next port or back-off step
	private int failureCount;

	/**
	 * Minutes to wait before reopening, indexed by backoffIndex and multiplied by 60000 in
	 * handleFailure.
	 */
	private byte[] backoffMinutes;

	/**
	 * -1 means no wait; it only advances up to the last entry of backoffMinutes, and any received
	 * packet resets it to -1.
	 */
	private int backoffIndex;

	/**
	 * reopenIfDue opens nothing before this time in ms; 0 allows an open at once.
	 */
	private volatile long retryAt;

	private boolean socketMode;

	private int timeout;

	private String socketHost;

	private short[] socketPorts;

	/**
	 * -1 means use defaultPortIndex; set to -1 once a packet arrives on a stepped port.
	 */
	private int socketPortIndex;

	private String httpHost;

	private short[] httpPorts;

	private int httpPortIndex;

	/**
	 * Port index that last worked, from Session.lastPortIndex, updated by the first packet of this
	 * instance.
	 */
	private int defaultPortIndex;

	private byte httpMode;

	private long fastRetryDelay;

	private long slowRetryDelay;

	private long socketRetryDelay;

	/**
	 * Picks slowRetryDelay over fastRetryDelay, but only in HTTP mode.
	 */
	private boolean useSlowDelay;

	/**
	 * Set by packet type 5, zeroed by type 18, and carried in every chunk from buildPacket.
	 */
	private long connectionId;

	/**
	 * Both sendRequest and pollServer use up one number.
	 */
	private int nextSeq;

	/**
	 * Sequence number of the send awaiting acknowledgement; 0 means none, and while it is non-zero
	 * sendRequest does nothing.
	 */
	private int pendingSeq;

	/**
	 * run() gives up on the acknowledgement after this time: 60 s after the send, moved to 240 s
	 * after the first packet that arrives while waiting.
	 */
	private long ackDeadline;

	/**
	 * Makes that 240 s extension happen only once per send.
	 */
	private boolean ackTimerSet;

	/**
	 * clearWait (packet 21) zeroes this so the next poll is not delayed.
	 */
	private long nextPollTime;

	/**
	 * Null while closed, which makes run() try to reopen.
	 */
	private Sender connection;

	protected OutgoingQueue session;

	private HmpService controller;

	/**
	 * Lets notifyStatus forward only the first status other than 1.
	 */
	private boolean statusSent;

	/**
	 * Set by the first received packet and never cleared here; it chooses between port stepping
	 * and timed back-off in handleFailure.
	 */
	private boolean connected;
	
	/**
	 * While set, run() only polls on the retry delay and sleeps 3 s a pass, never sending the
	 * queue.
	 */
	private boolean paused;

	/**
	 * With Session.hasLastPort both port indices start at -1, so the first open uses
	 * defaultPortIndex. Delays are kept in ms: 30 retry seconds become 30000. The thread starts
	 * after every field is set.
	 */
	public HmpProtocol(HmpService controller, OutgoingQueue session) {
		super();

		this.controller = controller;

		Session server = Session.getInstance();
		if(server.customServers){
			this.httpHost = server.customHttpHost;
			this.httpPorts = server.customHttpPorts;
			this.socketHost = server.customSocketHost;
			this.socketPorts = server.customSocketPorts;
		}else{
			this.httpHost = server.httpHost;
			this.httpPorts = server.httpPorts;
			this.socketHost = server.socketHost;
			this.socketPorts = server.socketPorts;
		}

		this.defaultPortIndex = server.lastPortIndex;
		
		this.socketPortIndex = server.hasLastPort ? -1 : 0;
		this.httpPortIndex = server.hasLastPort ? -1 : 0;
		this.backoffIndex = -1;

		this.fastRetryDelay = server.fastRetrySeconds * 1000;
		this.slowRetryDelay = server.slowRetrySeconds * 1000;
		this.httpMode = server.httpModeFlag;

		this.socketMode = server.socketModeFlag;
		this.socketRetryDelay = server.socketRetrySeconds * 1000;
		this.retryLimit = server.retryLimit;
		this.timeout = server.timeoutMs;
		this.backoffMinutes = server.backoffMinutes;

		this.connected = false;
		this.running = true;
		this.marked = false;
		this.failureCount = 0;
		this.nextSeq = 1;
		this.pendingSeq = 0;

		this.connection = null;
		this.session = session;
		this.statusSent = false;

		this.connectionId = 0;

		Thread protocolThread = new Thread(this);
		protocolThread.setPriority(Thread.MAX_PRIORITY);
		protocolThread.start();
	}

	/**
	 * Searches hear of the error only after a link has worked once: -124 for
	 * ConnectionNotFoundException, -126 with the class name otherwise. A SecurityException also
	 * fails searches with -125, clears them all, reports 4 to the UI and stops the protocol; any
	 * other error takes the non-fatal path.
	 */
	private void onError(Throwable t) {

		t.printStackTrace();

		if (this.connected) {
			if (t instanceof ConnectionNotFoundException) {
				SearchRegistry.failSearches((byte) -124, null);
			} else {
				SearchRegistry.failSearches((byte) -126, t.getClass()
						.getName());
			}
		}

		if (t instanceof SecurityException) {
			SearchRegistry.failSearches((byte) -125, null);
			SearchRegistry.clearAllSearches();
			this.controller.host.uiListener.onResult(new Integer(4));
			handleFailure(t, true);
		} else {
			onFailure(t);
		}
	}

	/**
	 * True when the outgoing queue is empty; run() then polls instead of sending.
	 */
	private synchronized boolean hasActiveSession() {
		return session.isEmpty();
	}

	/**
	 * Synchronized like sendRequest, so a chunk is not added while the queue is being sent.
	 */
	public synchronized void sendPacket(Chunk chunk) throws IOException {
		session.enqueue(chunk);
	}

	/**
	 * The chunk carries connectionId, which is 0 before packet 5 and after packet 18.
	 */
	public Chunk buildPacket() throws IOException {
		return Chunk.create((byte) 1,
				Session.getInstance().getSessionId(), this.connectionId);
	}

	private void onFailure(Throwable t) {
		handleFailure(t, false);
	}

	/**
	 * The link is always closed first. A fatal failure disconnects the controller and ends the
	 * thread.
	 */
	private void handleFailure(Throwable t, boolean fatal) {

		closeConnection();

		if (fatal) {
			this.controller.disconnect();
			running = false;
		} else {

			Log.log("PRO: failure(sockets: " + isSocketMode() + ", failures: "
					+ failureCount + ", connected: " + connected + ")");

			if (connected) {

				failureCount++;

				// Back-off of last resort.
				if (failureCount > retryLimit) {

					if (backoffIndex < backoffMinutes.length - 1) {
						backoffIndex++;
					}

					failureCount = 0;
				}

				// Back-off index 0 with a value of 5 gives retryAt = now + 300000 ms; at -1
				// retryAt is 0 and the reopen is immediate.
				retryAt = backoffIndex == -1 ? 0 : System.currentTimeMillis()
						+ backoffMinutes[backoffIndex] * 1000 * 60;

			} else {

				// No wait is set here, so reopenIfDue retries the same port at once until the
				// count passes retryLimit.
				failureCount++;

				if (failureCount > retryLimit) {

					failureCount = 0;

					if (isSocketMode()) {

						// From -1, the remembered port, this moves to index 0; past the last
						// socket port it falls back to HTTP port 0.
						socketPortIndex++;

						if (socketPortIndex >= socketPorts.length) {
							socketMode = false;
							socketPortIndex = 0;
						}

					} else {

						httpPortIndex++;

						if (httpPortIndex >= httpPorts.length) {
							// Every HTTP port has failed: a missing connection is reported to
							// searches, the controller is disconnected and the thread stops.
							if (t instanceof ConnectionNotFoundException) {
								Log.log("Failing -- connection not found");
								SearchRegistry
										.failSearches((byte) -124,
												null);
								t.printStackTrace();
							}
							this.controller.disconnect();
							running = false;
							httpPortIndex = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns as soon as retryAt lies ahead, so run() keeps expiring searches during a back-off.
	 * Each failed open goes through onError, which may move retryAt or the port.
	 */
	private void reopenIfDue() {

		while (connection == null && running) {

			if (retryAt > System.currentTimeMillis()) {
				return;
			}

			Log.log("PRO: reopen()");

			try {
				openConnection();
			} catch (Throwable t) {
				onError(t);
			}
		}
	}

	/**
	 * An index of -1 means defaultPortIndex. Session.ready is set in finally, so it becomes true
	 * after the first attempt even when that throws; InitialConnectionScreen.run waits on it.
	 */
	private synchronized void openConnection() throws IOException {
		try {

			if (isSocketMode()) {
				Log.log("PRO: open() : socket");
				this.connection = new TcpConnection(
						this, socketHost,
						(socketPortIndex != -1) ? socketPorts[socketPortIndex]
								: socketPorts[defaultPortIndex], timeout);
			} else {
				Log.log("PRO: open() : HTTP");
				this.connection = new HttpTransport(
						this, httpHost,
						(httpPortIndex != -1) ? httpPorts[httpPortIndex]
								: httpPorts[defaultPortIndex], timeout, httpMode);
			}
		} finally {

			Session.getInstance().ready = true;

		}
	}

	/**
	 * Clearing pendingSeq, the ack deadline and marked makes the next link start with no send
	 * pending. All live feed entries are dropped too.
	 */
	private synchronized void closeConnection() {

		if (connection == null) {
			return;
		}

		Log.log("PRO: internalClose()");

		connection.reset();
		connection = null;
		pendingSeq = 0;
		ackDeadline = 0L;
		ackTimerSet = false;
		marked = false;

		LiveFeedEntry.removeAll(controller.host.liveFeeds);
	}

	/**
	 * Queues a chunk for each cached contact with a non-zero connectionState, using the title when
	 * displayName is null. An IOException for one entry is logged and the rest are still queued.
	 */
	private void resendPending() {

		Enumeration elements = controller.host.contactList.cachedContacts
				.elements();

		while (elements.hasMoreElements()) {

			ImAccount entry = (ImAccount) elements.nextElement();

			if (entry.connectionState != 0) {
				try {
					sendPacket(Chunk.create(entry.key, entry.title,
							entry.password,
							entry.displayName != null ? entry.displayName
									: entry.title, "", "", ""));
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	public void stop() {
		running = false;
		closeConnection();
	}

	/**
	 * Sends the whole queue under nextSeq and allows 60 s for its acknowledgement; with nextSeq 4,
	 * pendingSeq becomes 4 and nextSeq 5.
	 */
	private synchronized void sendRequest() throws IOException {

		if (pendingSeq > 0) {
			return;
		}

		Log.log("PRO: send()");

		session.acknowledge();

		connection.send(nextSeq, session);

		pendingSeq = nextSeq;
		ackDeadline = System.currentTimeMillis() + 60000L;
		ackTimerSet = false;

		nextSeq++;
	}

	/**
	 * Only a header is written; pendingSeq stays 0, so no acknowledgement is awaited.
	 */
	private void pollServer() throws IOException {

		Log.log("PRO: poll()");

		connection.writeHeader(nextSeq++);
	}

	private final void receiveData() throws IOException {
		connection.flush();
	}

	/**
	 * Lets the next reopenIfDue open at once, ending any back-off.
	 */
	public void resetRetryTime() {
		retryAt = 0L;
	}

	/**
	 * Any packet ends back-off. Every Throwable, including a record store failure rethrown by
	 * onAck, is caught and logged here, so nothing reaches the caller.
	 */
	public void processPacket(Chunk chunk) throws RecordStoreException {

		byte packetType = (byte) -1;

		try {

			Log.log("S2C: " + chunk.toString());

			backoffIndex = -1;

			if (!connected) {

				// An index of -1 means the default port worked and is kept. Otherwise the index
				// becomes the default and both indices go to -1; socket index 2 saves
				// lastPortIndex 2.
				int activePort = this.socketMode ? this.socketPortIndex
						: this.httpPortIndex;

				if (activePort == -1) {
					activePort = defaultPortIndex;
				} else {
					defaultPortIndex = activePort;
					this.httpPortIndex = -1;
					this.socketPortIndex = -1;
				}

				Session.getInstance().lastPortIndex = activePort;
				Session.getInstance().socketModeFlag = socketMode;
				Session.getInstance().hasLastPort = true;
				Session.save();

				connected = true;

			}

			if (this.pendingSeq > 0 && !ackTimerSet) {
				this.ackDeadline = System.currentTimeMillis()
						+ 240000L;
				this.ackTimerSet = true;
			}

			// Type 19 is handled here and again below; the second onAck does nothing, since the
			// first one cleared pendingSeq or did not match.
			byte command = chunk.getByte(0);

			switch (command) {
			case 19:
				onAck(chunk.getInt(3));
				break;
			default:
				break;
			}

			// packetType is kept for the log in the catch block; unlisted types are ignored.
			switch (packetType = chunk.getByte(0)) {

			case 2:
				controller.deliverReply(chunk.getByte(3), chunk.getString(4), chunk.getString(5), (ProfileImage) chunk.getObject(6));
				break;
			case 5:
				forwardConnect(chunk.getByte(3), chunk.getString(4),
						chunk.getLong(5), chunk.getInt(6), chunk.getByte(7));
				break;
			case 7:
				controller.handleAuthResult(chunk.getByte(3), chunk.getString(4), chunk.getObjectKey(5), chunk.getByte(6)); 
				break;
			case 8:
				controller.dispatch(chunk.getObject(3));
				break;
			case 10:
				controller.ignoreEvent(chunk.getByte(3), chunk.getObjectKey(4), chunk.getInt(5), chunk.getByte(6));
				break;
			case 12:
				controller.deliverRecords(chunk.getObjectKey(3), chunk.getByte(4), chunk.getByte(5), chunk.getString(6), chunk.getInt(7),
						chunk.getInt(8), chunk.getStreamables(10));
				break;
			case 14:
				controller.applyRemoval(chunk.getObjectKey(3), chunk.getByte(4), chunk.getString(5));
				break;
			case 16:
				controller.resolveEntry(chunk.getObjectKey(3), chunk.getByte(4), chunk.getString(5));
				break;
			case 17:
				controller.storeSyncState(chunk.getLong(3), chunk.getInt(4));
				break;
			case 18:
				finishSession(chunk.getByte(3), chunk.getObjectKey(4), chunk.getByte(5), chunk.getByte(6), chunk.getString(7));
				break;
			case 19:
				onAck(chunk.getInt(3));
				break;
			case 20:
				controller.handleSendResult(chunk.getByte(3), chunk.getString(4), chunk.getObjectKey(5));
				break;
			case 21:
				clearWait();
				break;
			case 30:
				controller.applyEntryUpdate(chunk.getObjectKey(3), chunk.getByte(4), chunk.getString(5), chunk.getString(6), chunk.getString(7), chunk.getString(8), chunk.getByte(9));
				break;
			case 31:
				controller.applyFlag(chunk.getObjectKey(3), chunk.getString(4), chunk.getByte(5), chunk.getString(6));
				break;
			case 32:
				controller.forwardFlag(chunk.getObjectKey(3), chunk.getString(4), chunk.getByte(5), chunk.getString(6));
				break;
			case 33:
				controller.applyStatusChange(chunk.getObjectKey(3), chunk.getString(4), chunk.getString(5), chunk.getByte(6));
				break;
			case 35:
				notifyStatus(chunk.getByte(3), chunk.getString(4),
						chunk.getString(5));
				break;
			case 36:
				this.controller.completeRequest(chunk.getByte(3), chunk.getString(4));
				break;
			case 42:
				controller.setStatusLevel(chunk.getInt(3));
				break;
			}

		} catch (Throwable t) {

			Log.log("Exception thrown during com.hotxt.hmp.Protocol.processPacket "
					+ t.getClass().getName() + " " + t.getMessage());
			
			Log.log("Packet type: " + packetType + "");
		}
	}

	/**
	 * Only the outstanding sequence counts, so a stale or repeated ack is ignored. A failed
	 * session.flush is logged and rethrown, while marked stays set.
	 */
	private void onAck(int seq) throws RecordStoreException {

		if (pendingSeq > 0 && seq == pendingSeq) {

			marked = true;
			failureCount = 0;
			pendingSeq = 0;
			ackDeadline = 0L;

			try {

				session.flush();

				Log.log("PRO: mark() : worked");

			} catch (RecordStoreException rsE) {

				Log.log("PRO: mark() : failed " + rsE.getMessage());

				throw rsE;

			}
		}
	}

	/**
	 * Kept so later buildPacket calls carry this id.
	 */
	private void forwardConnect(byte status, String err, long connectionId,
			int flags, byte experience) {
		this.connectionId = connectionId;
		controller
				.forwardConnect(status, err, connectionId, flags, experience);
	}

	/**
	 * The link is closed before resendPending, so the re-queued chunks go out on a fresh link with
	 * no send pending.
	 */
	private void finishSession(byte flags, ObjectKey objectRef,
			byte entrySource, byte showPreview, String authorName) {

		this.connectionId = 0L;

		closeConnection();
		resendPending();
		
		controller.ignoreUpdate(flags, objectRef, entrySource, showPreview, authorName);

		controller.host.connectIfNeeded((ResultListener) null, false);

	}

	private void clearWait() {
		this.nextPollTime = 0;
	}

	/**
	 * Code 1 is always forwarded, any other only if nothing has been yet: codes 3, 1, 3 forward 3
	 * and 1, then drop the second 3.
	 */
	private void notifyStatus(byte statusCode, String primary, String meta) {

		if (statusCode == 1 || !statusSent) {

			statusSent = true;

			controller.forwardError(statusCode, primary, meta);

		}
	}

	public void run() {

		long time;

		nextPollTime = 0L;

		while (running) {

			time = System.currentTimeMillis();

			SearchRegistry.expireSearches();

			if (connection == null) {
				reopenIfDue();
			} else if (pendingSeq > 0 && time > ackDeadline) {
				Log.log("PRO: ACK Timeout");
				onFailure(null);
			} else {

				try {

					if (this.paused) {

						if (time > nextPollTime) {
							pollServer();
							nextPollTime = time + getRetryDelay();
						}
						
						try {
							Thread.sleep(3000);
						} catch (InterruptedException ie) {}
						
						continue;

					}

					if (pendingSeq > 0) {
						receiveData();
					} else if (hasActiveSession() && isAcked()) {
						if (time > nextPollTime) {
							pollServer();
							nextPollTime = time + getRetryDelay();
						} else {
							receiveData();
						}
					} else {
						sendRequest();
						nextPollTime = time + getRetryDelay();
					}

				} catch (Throwable t) {

					Log
							.log("PRO: Problem in run loop of Protocol "
									+ t.getClass().getName() + " "
									+ t.getMessage());

					onError(t);
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
	}

	public void setPaused(boolean state) {
		this.paused = state;
	}
	
	/**
	 * In HTTP mode, with useSlowDelay false and 30 fast retry seconds, polls come 30000 ms apart.
	 */
	private long getRetryDelay() {
		return socketMode ? socketRetryDelay : (useSlowDelay ? slowRetryDelay
				: fastRetryDelay);
	}

	public boolean isAcked() {
		return this.marked;
	}

	public final boolean isSocketMode() {
		return socketMode;
	}

	public void setUseSlowDelay(boolean state) {
		this.useSlowDelay = state;
	}

	/**
	 * Takes effect at the next openConnection; an open link keeps its transport.
	 */
	public void setSocketMode(boolean socketMode) {
		
		this.socketMode = socketMode;
		
	}
}
