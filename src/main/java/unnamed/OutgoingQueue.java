/*
 * Keeps outgoing chunks in order, optionally backed by persistent records, and builds each upload
 * packet from them. The state field decides what a packet carries: states 0 and 1 carry a login
 * chunk, 2 and 3 a handshake plus credentials, and 4 queued data. buildPacket calls flush first,
 * which advances the state or, in state 4, drops the entries sent in the previous packet.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class OutgoingQueue {
    public static boolean persistent = true;
    private static OutgoingQueue instance;
    private Vector entries;
    private int sentCount;
    private int state;
    public ResultListener listener;

    public static OutgoingQueue getInstance() {
        if (instance == null) {
            instance = new OutgoingQueue();
        }
        return instance;
    }

    /**
     * With persistence on, saved records are reloaded; a store failure just starts an empty queue.
     */
    public OutgoingQueue() {
        if (persistent) {
            try {
                entries = PersistentQueueRecord.loadAll();
            } catch (RecordStoreException e) {
                entries = new Vector();
            }
        } else {
            entries = new Vector();
        }
        state = 4;
    }

    public void reset() {
        state = 0;
    }

    public void enqueue(Chunk chunk)
            throws IOException {
        Log.log("Queue Add: " + chunk.toString());
        // Chunk types 6 and 4 are not queued; they only switch to handshake state 2 or login state
        // 0.
        switch (chunk.getTypeCode(0)) {
            case 6:
                state = 2;
                return;
            case 4:
                state = 0;
                return;
        }
        PersistentQueueRecord record;
        try {
            // A RecordStoreException from the record is turned into an IOException to fit this
            // method's throws clause.
            record = new PersistentQueueRecord(chunk.toBytes(), isCriticalPacket(chunk));
        } catch (RecordStoreException e) {
            throw new IOException("RecordStoreException: " + e.getMessage());
        }
        entries.addElement(record);
    }

    public void flush() throws RecordStoreException {
        if ((state == 0) || (state == 2)) {
            Log.log("Queue MARK");
            return;
        }
        // After a login packet, a ready session moves on to the handshake; otherwise the queue
        // goes straight to data.
        if (state == 1) {
            Session session = Session.getInstance();
            if (session.isReady()) {
                state = 2;
                Log.log("Queue MARK");
                return;
            }
            state = 4;
            Log.log("Queue MARK");
            return;
        }
        if (state == 3) {
            state = 4;
            Log.log("Queue MARK");
            return;
        }
        // In state 4, the first sentCount entries are those dequeued for the previous packet; they
        // leave the list before their records are deleted.
        Vector removed = new Vector();
        for (int i = 0; i < sentCount; i++) {
            removed.addElement(entries.elementAt(0));
            entries.removeElementAt(0);
        }
        sentCount = 0;
        for (int i = 0; i < removed.size(); i++) {
            PersistentQueueRecord record = (PersistentQueueRecord) removed.elementAt(i);
            record.remove();
        }
        Log.log("Queue MARK");
    }

    /**
     * Resetting sentCount means the next flush deletes nothing, so the dequeued entries are sent
     * again; a pending login or credential send steps back one state and is repeated.
     */
    public void acknowledge() {
        sentCount = 0;
        if (state == 1) {
            state = 0;
            return;
        }
        if (state == 3) {
            state = 2;
        }
    }

    private Chunk dequeue()
            throws IOException, RecordStoreException {
        // Reads at sentCount without removing anything, so entries stay in place until flush drops
        // them.
        if (sentCount >= entries.size()) {
            return null;
        }
        PersistentQueueRecord record = (PersistentQueueRecord) entries.elementAt(sentCount++);
        Chunk chunk = Chunk.fromBytes(record.getData());

        Log.log("Queue Get: " + chunk.toString());
        return chunk;
    }

    public void clear() {
        state = 4;
        entries.removeAllElements();
        sentCount = 0;
        try {
            PersistentQueueRecord.deleteStore();
        } catch (RecordStoreException e) {
        }
        Log.log("Queue CLEAR");
    }

    public boolean isEmpty() {
        // A queue with no entries still counts as busy until it is back in state 4.
        return (state == 4) && (entries.isEmpty());
    }

    /**
     * Types 8 and 10 are flagged critical, but only while persistence is on.
     */
    private static boolean isCriticalPacket(Chunk chunk)
            throws EOFException {
        if (!persistent) {
            return false;
        }
        switch (chunk.getTypeCode(0)) {
            case 8:
                return true;
            case 10:
                return true;
        }
        return false;
    }

    public byte[] buildPacket(HmpProtocol proto, int maxChunks, boolean includeHeader, int seq)
            throws IOException, RecordStoreException {
        flush();
        int count = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (includeHeader) {
            Chunk header = proto.buildPacket();
            out.write(header.toBytes());
            Log.log("C2S: " + header.toString());
            // maxChunks counts every chunk, so the header and the closing ack each take one; e.g.
            // 5 with a header leaves 3 data chunks, and a budget of zero or less puts no cap on
            // the loop.
            maxChunks--;
        }
        maxChunks--;
        if ((state == 0) || (state == 1)) {
            Chunk login = Chunk.create(Session.getInstance().getLoginName(), Session.getInstance().sessionId);

            login.prepare();
            out.write(login.toBytes());
            Log.log("C2S: " + login.toString());
            state = 1;
        } else if ((state == 2) || (state == 3)) {
            if (listener != null) {
                SearchRegistry.addSearch(SearchRegistry.getOrCreate(6), listener, 180000L);

                listener = null;
            }
            Chunk hello = Session.getInstance().createHandshake();
            Chunk auth = Chunk.create(Session.getInstance().username, Session.getInstance().password);

            hello.prepare();
            auth.prepare();
            out.write(hello.toBytes());
            out.write(auth.toBytes());
            Log.log("C2S: " + hello.toString());
            Log.log("C2S: " + auth.toString());
            state = 3;
        } else {
            Chunk data;
            while (((maxChunks <= 0) || (count < maxChunks)) && ((data = dequeue()) != null)) {
                data.prepare();
                out.write(data.toBytes());
                Log.log("C2S: " + data.toString());
                count++;
            }
        }
        // Every packet ends with an ack for seq, whatever the state.
        Chunk closer = Chunk.createAck(seq);
        closer.prepare();
        out.write(closer.toBytes());
        Log.log("C2S: " + closer.toString());
        return out.toByteArray();
    }
}
