/*
 * Connects the messenger host to the outgoing queue. Request methods encode a Chunk and enqueue it
 * on the shared OutgoingQueue, often after registering a ResultListener in SearchRegistry under a
 * fixed slot key or a newly generated ObjectKey; the matching reply method looks up the same key,
 * clears it and calls onError or onResult. Event methods forward server data to the
 * MessengerService host, and dispatch routes synced objects by type while moving the per-type
 * revision counters kept in Session forward. One lazily created instance holds the current
 * HmpProtocol session, which connect creates and disconnect stops; addPendingEntry, resolveEntry
 * and removePendingEntry call the session directly, so connect must have run first.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Sends requests to the HMP server and dispatches its replies and events.
 */
public class HmpService {

    /**
     * Receiver of every forwarded event; the constructor also installs it as the static
     * ContactEntry.filter.
     */
    public MessengerService host;

    /**
     * Null before connect and after disconnect; isConnected, hasSession and hasPending all report
     * false while it is null.
     */
    public HmpProtocol session;
    /**
     * Taken once from OutgoingQueue.getInstance; every send method enqueues its Chunk here.
     */
    public OutgoingQueue channel;

    /**
     * Keyed by contact ObjectKey, each value a six-string array in the order username, password,
     * displayName, host, port, ssl; whether it is empty decides the session's slow delay.
     */
    public Hashtable pendingRequests;

    /**
     * While true, requestUpdates answers its callback at once without sending anything; connect
     * and disconnect reset it to false.
     */
    private boolean suspended;
    /**
     * While true, fetchAuth answers from Session.autoLogin without contacting the server; connect
     * and disconnect reset it to false.
     */
    private boolean authenticated;

    private static HmpService instance = null;

    // Singleton stuff
    protected HmpService(MessengerService host) {
        // Replaces any earlier static ContactEntry filter with this host.
        this.host = host;
        ContactEntry.filter = host;

        session = null;
        pendingRequests = new Hashtable ();

        channel = OutgoingQueue.getInstance ();

        authenticated = false;
        suspended = false;
    }

    /**
     * The host argument is used only by the first call; later calls return the existing instance
     * and ignore it.
     */
    public static HmpService getInstance(MessengerService host) {
        if (instance == null) {
            instance = new HmpService (host);
        }
        return instance;
    }

    // Status checking
    public boolean isConnected() {
        // Needs both a session and an acknowledgement from it; having called connect is not
        // enough.
        return (session == null) ? false : session.isAcked();
    }

    public boolean hasSession() {
        return (session == null) ? false : true;
    }

    /**
     * Synchronized so concurrent callers create at most one HmpProtocol. On a live session a
     * second call only resets the retry time and keeps the flags and pending state.
     */
    public synchronized void connect() {
        Log.log("HMP: connect()");
        try {
            if (session == null) {
                authenticated = false;
                suspended = false;
                session = new HmpProtocol (this, channel);
            } else {
                session.resetRetryTime ();
            }
        } catch (RuntimeException e) {
            session = null;
            throw e;
        }
    }

    public void disconnect() {
        Log.log("HMP: disconnect()");
        authenticated = false;
        suspended = false;
        if (session != null) {
            // Outstanding searches are failed with code -126 before the protocol stops, so waiting
            // listeners get an error callback; none of this runs without a session.
            SearchRegistry.failSearches ((byte) -126, "Connection closed");
            session.stop ();
            session = null;
        }
    }

    public void setPaused(boolean reduceTraffic) {
        if (null != session) {
            session.setPaused (reduceTraffic);
        }
    }

    public boolean hasPending() {
        // Reports the session's socket mode, or false when there is no session.
        return (session == null) ? false : session.isSocketMode ();
    }

    //
    // HMP requests
    //
    public void sendTimedRequest (String mimeType, short width, short height, ResultListener listener)
        throws IOException {
        // The listener goes in under slot key 1 before the chunk is queued, so the reply that
        // deliverReply handles can find it.
        SearchRegistry.addSearch (SearchRegistry.getOrCreate(1), listener, 180000L);
        channel.enqueue (Chunk.timedRequest(mimeType, width, height));
    }

    //
    // HMP replies
    //
    public void deliverReply (byte s, String errorReason, String text, ProfileImage image) {
        // Reads the listener that sendTimedRequest left under key 1. With none waiting the reply
        // is dropped; status 0 yields a two-element Vector of text then image, and any other
        // status goes to onError with the reason.
        ResultListener v = SearchRegistry.getSearchReceiver (
                SearchRegistry.getOrCreate(1));

        if (v != null) {
            // Cleared before the callback runs, so a new request that the callback registers under
            // the same key is kept.
            SearchRegistry.clearSearch (
                    SearchRegistry.getOrCreate(1));
            if (s != 0) {
                v.onError (s, errorReason);
            } else {
                Vector vv = new Vector ();
                vv.addElement (text);
                vv.addElement (image);
                v.onResult (vv);
            }
        }
    }

    // HMP events
    public void ignoreUpdate(byte status, ObjectKey key, byte type, byte flags, String text) {
        // Discards the update and ignores every argument.
        return;
    }

    public void applyStatusChange (ObjectKey from, String to, String message, byte presence) {
        // Only presence values 3 and 4 reach the host; any other value is dropped without a log.
        switch(presence) {
            case 3:
                host.notifyMessageEvent(message, from);
                break;
            case 4:
                host.onContactRemoved(message, from);
                break;
        }
    }

    public void sendStatusChange(ObjectKey to, String newStatus, String internalCode, byte presenceType) throws IOException {
        channel.enqueue (Chunk.statusChange(to, newStatus, internalCode, presenceType));
    }

    public void applyEntryUpdate(ObjectKey contact, byte presence, String name,
                            String statusName, String note, String image, byte immediateMessages) {
        // Values 1 to 7 pass the update to the host; 0, negative values and anything above 7 are
        // ignored.
        switch (presence) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                host.updateContactEntry(contact, statusName, note, name, image, presence, immediateMessages);
                break;
        }
    }

    public void applyRemoval (ObjectKey obj, byte reciprocalPermission, String contactVisibility) {
        // Drops any pending add request for the object before passing the permission on; the
        // slow-delay setting is left as it was.
        pendingRequests.remove (obj);
        host.setContactPermission(obj, reciprocalPermission, contactVisibility);
    }

    public void addPendingEntry(ObjectKey contact, String username, String password,
                            String displayName, String host, String port,
                            String ssl) throws IOException {
        Hashtable ht = pendingRequests;
        // Hashtable rejects a null key, so a null contact throws NullPointerException here, and a
        // second call for the same contact overwrites the stored details.
        ht.put(contact, new String[] {
                username,
                password,
                displayName,
                host,
                port,
                ssl
        });
        // The entry is already stored, so it stays in pendingRequests even if this call or the
        // enqueue below throws.
        session.setUseSlowDelay (true);
        channel.enqueue (Chunk.addEntry(contact, username, password, displayName,
                host, port, ssl));
    }

    public void resolveEntry(ObjectKey contact, byte permission, String screenName) {
        // Replies for contacts without a pending request are ignored entirely. A nonzero
        // permission closes the request, and slow delay stays on only while others remain.
        // Permission 0 keeps the request pending but still notifies the host.
        if (pendingRequests.containsKey(contact)) {
            if (permission != 0) {
                pendingRequests.remove(contact);
                session.setUseSlowDelay (!pendingRequests.isEmpty ());
            }
            host.onStatusChanged (contact, permission, screenName);
        }
    }

    public void removePendingEntry(ObjectKey contact) throws IOException {
        // Slow delay is recomputed before the remove chunk is queued; removing a contact that is
        // not pending changes nothing locally.
        pendingRequests.remove (contact);
        session.setUseSlowDelay (!pendingRequests.isEmpty ());
        channel.enqueue (Chunk.removeEntry(contact));
    }

    public void applyFlag(ObjectKey to, String haloText, byte haloStyle, String haloIcon) {
        // haloIcon must be non-null. An empty icon skips the message, but the visibility switch
        // below still runs.
        if (haloIcon.length() > 0) {
            host.onMessageAdded (haloText, to, haloIcon);
        }
        // Style 2 shows the contact and 3 hides it; other styles change nothing.
        switch (haloStyle) {
            case 2:
                host.setContactVisible (true, haloText, to);
                break;
            case 3:
                host.setContactVisible (false, haloText, to);
                break;
        }
    }

    public void sendFlag(ObjectKey to, String buddy, byte event, String text)
        throws IOException {
        channel.enqueue (Chunk.flag(to, buddy, event, text));
    }

    public void forwardFlag(ObjectKey from, String to, byte first, String last) {
        host.setContactNote (from, to, first, last);
    }

    public void sendResult(ObjectKey obj, byte type, String errorCode)
        throws IOException {
        channel.enqueue (Chunk.result(obj, type, errorCode));
    }

    /**
     * Both values go into the Session singleton and are persisted with a single save.
     */
    public void storeSyncState(long r, int idx) {
        Session.getInstance ().syncIndex = idx;
        Session.getInstance ().syncRevision = r;
        Session.save ();
    }

    public void fetchAuth(String username, String password, ResultListener callback)
        throws IOException {
        // Before authentication the callback waits under slot key 6 for handleAuthResult.
        // Afterwards it is answered synchronously with Byte 1 or 0 from Session.autoLogin, and
        // nothing is sent.
        if (!authenticated) {
            SearchRegistry.addSearch (
                    SearchRegistry.getOrCreate(6), callback, 180000L);
            channel.enqueue (Chunk.authenticate(username, password));
        } else {
            callback.onResult (new Byte ((byte) (Session.getInstance ().autoLogin ? 1 : 0)));
        }
    }

    public void handleAuthResult(byte replyType, String errorReason, ObjectKey objectId, byte auth)
        throws IOException {
        ResultListener v = SearchRegistry.getSearchReceiver (
                SearchRegistry.getOrCreate(6));

        // Set on any success even when no listener was waiting, so the syncs below can run for an
        // unsolicited reply.
        boolean performSync = false;

        if (v != null) {
            SearchRegistry.clearSearch (SearchRegistry.getOrCreate(6));
        }

        // A failure with no waiting listener is dropped without a log.
        if (replyType != 0) {
            if (v != null) {
                v.onError (replyType, errorReason);
            }
        } else {
            performSync = true;
            // The identity is saved only when a listener was waiting, though the sync below runs
            // on any success. Auto-login stays the phone's own ("Remember me").
            if (v != null) {
                v.onResult (new Byte (auth));
                Session.getInstance ().appId = objectId.appId;
                Session.getInstance ().instId = objectId.instId;
                Session.getInstance ().objectId = objectId.objectId;
                Session.save ();
            }
        }
        // Requests go out in the fixed order 7, 2, 20, 16. Type 5 is added only when
        // Session.needsSync is set, and because requestSync has no case for 5 it is sent with
        // revision 0 after a log line.
        if (performSync) {
            // Request a sync of each data type
            requestSync ((byte) 7, (byte) 1);
            requestSync ((byte) 2, (byte) 1);
            requestSync ((byte) 20, (byte) 1);
            requestSync ((byte) 16, (byte) 1);
            if (Session.getInstance ().needsSync) {
                requestSync ((byte) 5, (byte) 1);
            }
        }
    }

    /**
     * Unlike the fixed-slot replies, this looks the listener up by the reply's own key, as
     * returned by sendPayload, and clears that key even when nobody waits. Success yields a Vector
     * of the Integer offset followed by the record array.
     */
    public void deliverRecords (ObjectKey obj, byte dataType, byte requestType,
                                String status, int offset, int toSend,
                                StreamableObject[] dataToSend) {
        ResultListener v = SearchRegistry.getSearchReceiver (obj);

        SearchRegistry.clearSearch (obj);

        if (v == null) {
            return;
        }

        if (requestType != 0) {
            v.onError (requestType, status);
        } else {
            Vector vv = new Vector ();
            vv.addElement (new Integer (offset));
            vv.addElement (dataToSend);
            v.onResult (vv);
        }
    }

    public ObjectKey sendPayload(byte type, int offset, int length, byte[] buffer, ResultListener callback)
        throws IOException {
        // A fresh id from IdGenerator keys both the chunk and the listener. The listener is
        // registered only after the enqueue returns, so a failed enqueue leaves nothing behind.
        // The full buffer length is passed as a separate total beside offset and length.
        ObjectKey oid = IdGenerator.nextId ();

        channel.enqueue (Chunk.payload(oid, type, offset, length,
                buffer.length, buffer));

        SearchRegistry.addSearch (oid, callback, 60000L);
        return oid;
    }

    /**
     * Routes one synced object by its runtime type. Stored revisions only ever increase: an object
     * older than the stored revision still reaches the host but leaves the counter alone. Any
     * exception is logged and not propagated.
     */
    public void dispatch (StreamableObject o) {
        try {
            if (o instanceof ContactEntry) {
                // The revision is recorded before the flag checks, so deleted and reciprocal
                // contacts also advance it.
                if (o.revision > Session.getInstance ().contactRevision) {
                    Session.getInstance ().contactRevision = o.revision;
                    Session.save ();
                }
                ContactEntry c = (ContactEntry) o;
                // Bit 0x01 deletes and takes precedence over 0x10; only with neither bit set is
                // the contact updated.
                if ((c.flags & 1)  != 0) {
                    host.deleteContact (c);
                    return;
                }

                if ((c.flags & 0x10) != 0) {
                    host.onReciprocalAdd (c);
                    return;
                }

                host.updateContact (c);
            } else if (o instanceof GroupMembership) {
                GroupMembership gm = (GroupMembership) o;

                if ((gm.status & 1) == 0) {
                    return;
                }
            } else if (o instanceof ConversationRecord) {
                ConversationRecord cr = (ConversationRecord) o;
                // Session.save runs once for each message that raises the revision; for example,
                // revisions 5, 9 and 7 over a stored 4 save twice and leave 9.
                for (int i = 0; i < cr.messages.length; ++i) {
                    Message message = cr.messages[i];

                    if (message.revision > Session.getInstance ().messageRevision) {
                        Session.getInstance ().messageRevision = message.revision;
                        Session.save ();
                    }

                    // Compares the sender with the identity last saved to Session by
                    // handleAuthResult or handleSendResult.
                    boolean isMine = message.header.senderOid.matches (
                            new ObjectKey (Session.getInstance ().appId,
                                    Session.getInstance ().instId, Session.getInstance ().objectId));

                    host.receiveMessage (
                        message.header.status,
                        message.header.senderName,
                        message.header.senderOid,
                        message.header.senderType,
                        message.body,
                        message.title,
                        message.attachments,
                        message.header.replyType,
                        message.key,
                        cr.key,
                        message.header.recipients,
                        message.header.messageType,
                        message.header.timeSent,
                            isMine,
                        cr.totalMessages,
                        cr.unreadMessages,
                        message.revision
                    );
                }
            } else if (o instanceof PresenceInfo) {
                PresenceInfo pi = (PresenceInfo) o;

                // Only presence 1 adds; every other value, including 0, removes.
                if (pi.presence == 1) {
                    host.addPresence (pi.key);
                } else {
                    host.removePresence (pi.key);
                }
            } else if (o instanceof StatusMessage) {
                // The item reaches the host before the revision check, so an older status message
                // is still passed on.
                host.addHelpItem ((StatusMessage) o);
                if (((StatusMessage) o).revision > Session.getInstance ().statusRevision) {
                    Session.getInstance ().statusRevision = ((StatusMessage) o).revision;
                    Session.save ();
                }
            } else if (o instanceof Profile) {
                if (((Profile) o).revision > Session.getInstance ().profileRevision) {
                    Session.getInstance ().profileRevision = o.revision;
                    Session.save ();
                }
                host.saveProfile ((Profile) o, false);
            } else if (o instanceof Blog) {
                // Subtype bit 0x01 removes the local transport; without it the transport is added.
                if ((((Blog) o).subtype & 1) != 0) {
                    host.removeTransportLocal ((Blog) o);
                } else {
                    host.addTransportLocal ((Blog) o);
                }
                if (((Blog) o).revision > Session.getInstance ().blogRevision) {
                    Session.getInstance ().blogRevision = ((Blog) o).revision;
                    Session.save ();
                }
            } else if (o instanceof AccountSettings) {
                if (o.revision > Session.getInstance ().accountRevision) {
                    Session.getInstance ().accountRevision = o.revision;
                    Session.save ();
                }

                host.saveAccount ((AccountSettings) o, false);
            } else {
                Log.log ("Received unhandled object " + o);
            }
        } catch (Exception e) {
            Log.log ("Exception in com.hotxt.hmp.HmpService " + e.getClass ().getName () +
                                   " " + e.getMessage ());
        }
    }

    public void sendMessage(StreamableObject obj) throws IOException {
        channel.enqueue (Chunk.message(obj));
    }

    /**
     * Without suspension the listener waits under slot key 4, which forwardConnect reads. The
     * timeout argument is 180000 when Session.keepAlive is set and 9999999 when it is not.
     */
    public void requestUpdates(int count, long revision, ResultListener callback)
        throws IOException {
        if (suspended) {
            // Fake the result
            callback.onResult (new Byte ((byte) 0));
        } else {
            long to = 180000L;
            if (!Session.getInstance ().keepAlive) {
                to = 9999999L;
            }
            SearchRegistry.addSearch (
                    SearchRegistry.getOrCreate(4), callback, to);
            channel.enqueue(Chunk.updates(count, revision));
        }
    }

    //
    // HMP replies
    //
    public void forwardConnect(byte ackType, String version, long serverId, int status, byte flags) {
        // Answers the listener left by requestUpdates. Everything below, including the IdGenerator
        // counter and the session fields, changes only when a listener was waiting.
        ResultListener v = SearchRegistry.getSearchReceiver (
                SearchRegistry.getOrCreate(4));
        if (v != null) {
            SearchRegistry.clearSearch (SearchRegistry.getOrCreate(4));
            if (ackType != 0) {
                v.onError (ackType, version);
            } else {
                // Because && binds tighter than ||, this is true for bit 1, or for bit 4 under
                // legacy auth, or for bit 8 otherwise; for example, flags 8 without legacyAuth
                // gives true, and flags 4 without legacyAuth gives false.
                Session.getInstance ().authenticated = (flags & 1) > 0 ||
                                                             Session.getInstance ().legacyAuth &&
                                                             (flags & 4) > 0 ||
                                                             !Session.getInstance ().legacyAuth &&
                                                             (flags & 8) > 0;

                System.out.println ("AUTH is " + Session.getInstance ().authenticated);

                // When authenticated and the queue has a listener, that listener gets onError with
                // code 2, and v receives no callback at all.
                if (Session.getInstance ().authenticated && channel.listener != null) {
                    channel.listener.onError ((byte) 2, null);
                } else {
                    v.onResult (new Byte (flags));
                }
            }

            // The status value replaces IdGenerator.counter and is also stored as sessionId, with
            // lastSeen in whole seconds; Session is not saved here.
            IdGenerator.counter = status;

            Session.getInstance ().sessionId = status;
            Session.getInstance ().lastSeen = (int) (System.currentTimeMillis () / 1000);
        }
    }

    /**
     * Waits under slot key 38 and returns that same key, which handleSendResult reads.
     */
    public ObjectKey sendLogin(String locale, String clientName, String clientVersion,
                               String clientCapabilities, ResultListener callback)
        throws IOException {
        SearchRegistry.addSearch (
                SearchRegistry.getOrCreate(38), callback, 180000L);
        channel.enqueue (Chunk.login(locale, clientName, clientVersion, clientCapabilities));
        return SearchRegistry.getOrCreate(38);
    }

    /**
     * On success the callback gets null and only then is the object's identity saved to Session;
     * an error leaves the stored identity unchanged.
     */
    public void handleSendResult (byte requestType, String status, ObjectKey obj) {
        ResultListener v = SearchRegistry.getSearchReceiver (
                SearchRegistry.getOrCreate(38));
        if (v != null) {
            SearchRegistry.clearSearch (SearchRegistry.getOrCreate(38));
            if (requestType != 0) {
                v.onError (requestType, status);
            } else {
                v.onResult (null);
                Session.getInstance ().appId = obj.appId;
                Session.getInstance ().instId = obj.instId;
                Session.getInstance ().objectId = obj.objectId;
                Session.save ();
            }
        }
    }

    //
    // HMP events
    //
    public void ignoreEvent(byte type, ObjectKey key, int count, byte flags) {}

    public void sendAck(byte ackType, ObjectKey to, byte objectType) throws IOException {
        // The long field of the ack is always 0.
        channel.enqueue (Chunk.ack(ackType, to, 0L, objectType));
    }

    /**
     * Picks the stored revision for the type, with 2 and 27 sharing the message revision. Any
     * unlisted type is sent with revision 0 after a log line.
     */
    public void requestSync(byte infoType, byte syncType) throws IOException {
        long revision = 0L;
        switch (infoType) {
        case 1:
            revision = Session.getInstance ().accountRevision;
            break;
        case 2:
        case 27:
            revision = Session.getInstance ().messageRevision;
            break;
        case 7:
            revision = Session.getInstance ().contactRevision;
            break;
        case 15:
            revision = Session.getInstance ().statusRevision;
            break;
        case 16:
            revision = Session.getInstance ().profileRevision;
            break;
        case 20:
            revision = Session.getInstance ().blogRevision;
            break;
        default:
            Log.log ("Syncing on type " + infoType + " without revision level");
        }
        channel.enqueue (Chunk.sync(infoType, syncType, revision));
    }

    public void forwardError (byte ackType, String info, String remoteUri) {
        host.setStatusFromServer (ackType, info, remoteUri);
    }

    /**
     * Uses slot key 3, which is returned to the caller and read by completeRequest.
     */
    public ObjectKey sendQuery(String code, String encoding, ResultListener callback)
        throws IOException {
        SearchRegistry.addSearch (
                SearchRegistry.getOrCreate(3), callback, 180000L);
        channel.enqueue (Chunk.query(code, encoding));
        return SearchRegistry.getOrCreate(3);
    }

    /**
     * Success passes null, so the listener learns only that the request completed.
     */
    public void completeRequest (byte requestType, String status) {
        ResultListener v = SearchRegistry.getSearchReceiver (
                SearchRegistry.getOrCreate(3));

        if (v != null) {
            SearchRegistry.clearSearch (SearchRegistry.getOrCreate(3));
            if (requestType != 0) {
                v.onError (requestType, status);
            } else {
                v.onResult(null);
            }
        }
    }

    //
    // HMP events
    //
    public void setStatusLevel(int status) {
        host.setPendingCount(status);
    }
}
