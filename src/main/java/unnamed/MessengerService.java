/*
 * Connects the on-device record stores to a network connection and to the user interface. The
 * constructor opens the sorted stores, seeds the help store on first use and fills the session
 * with credentials if none are saved. Local edits to contacts, transports, messages and the
 * profile are written to a store first and then sent through the connection. Inbound server events
 * update the stores, the contact manager and the live-feed entries, then report to uiListener with
 * an Integer code or an Object[] whose first element is a Byte code. Most request methods
 * serialize their arguments into a byte array and run a BackgroundWorker on a new thread. Several
 * event handlers call uiListener without a null check, so setUiListener must be called before
 * events arrive.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class MessengerService
{
	/**
	 * Holds the same object that Session.getInstance() returns; the methods here use the field and
	 * the static accessor interchangeably.
	 */
	public Session settings;
	
	/**
	 * Each store here is opened by the constructor through SortedRecordStore.create with a blank
	 * record of the stored type as its prototype.
	 */
	public SortedRecordStore contacts;
	public SortedRecordStore messages;
	public SortedRecordStore conversations;
	public SortedRecordStore messageDrafts;
	public SortedRecordStore liveFeeds;
	public SortedRecordStore help;
	
	/**
	 * Each holds one serialized object. loadProfile and loadAccount return a new object with a
	 * fresh id while the store is empty, and nothing is written until the matching save method
	 * runs.
	 */
	protected RecordStoreStorage profileStore;	
	protected RecordStoreStorage accountStore;
	
	public SortedRecordStore transports;
	
	public HmpService connection;
	/**
	 * Keys are the ObjectKeys of online contacts and every value is PRESENT_MARKER; the table's
	 * size is reported as the online-friends count.
	 */
	private Hashtable presences;	
	public ContactManager contactList;

	/**
	 * Null until startRefresh; stopRefresh dereferences it, so it must only follow a startRefresh.
	 */
	public PhonebookThread refreshThread = null;
	
	/**
	 * Null until startSync; stopSync dereferences it, so it must only follow a startSync.
	 */
	public BulkUpdateThread syncThread = null;
	
	/**
	 * Filled by onReciprocalAdd; nothing in this class takes entries out.
	 */
	public Vector reciprocalAdds = null;
	
	/**
	 * Maps a group's key to a Hashtable of recipient ObjectKey to ContactPair. ensureChatState
	 * creates the inner table, toggleSubscription edits it and notifySubscribers consumes it.
	 */
	private Hashtable chatStates;
	
	/**
	 * Static and independent of any instance. Each store is closed repeatedly and then deleted
	 * inside the catch that ends the close loop. A failure in one store is logged with its name
	 * and exception class, and the loop moves on to the next store.
	 */
	public static void deleteAllStores()
	{
		String[] list = RecordStore.listRecordStores();
		if (list != null) {
			for (int i = 0; i < list.length; ++i) {
				try {
					RecordStore active = null;
					try {
						// If the open fails, active stays null, so the first closeRecordStore
						// throws a NullPointerException and deletion is still attempted in the
						// catch.
						active = RecordStore.openRecordStore(list[i], false);
					} catch (Exception ignore) {
					}
					try {
						// close until it fails so that every open handle is released
						for (;;) active.closeRecordStore();
					} catch (Exception e) {
						RecordStore.deleteRecordStore(list[i]);
					}
				} catch (Exception e) {
					Log.log("not destroyed " + list[i] + " " + e.getClass().getName());
				}
			}
		}
	}

	/**
	 * Writes straight into the session singleton and persists it at once with Session.save().
	 */
	public void saveCredentials(String user, String pwd, boolean auto)
	{
		Session.getInstance().username = user;
		Session.getInstance().password = pwd;
		Session.getInstance().autoLogin = auto;
		Session.save();
	}

	public boolean isAutoLogin()
	{
		return Session.getInstance().autoLogin;
	}
	
	/**
	 * The stores are opened and settings assigned before ContactManager and HmpService receive
	 * this. They still get a partly built service: presences, chatStates and reciprocalAdds are
	 * null until the last lines run.
	 */
	public MessengerService(String un, String pwd)
	{
		this.contacts = SortedRecordStore.create("contacts", new ContactEntry(-1, -1, -1), true);
		this.contacts.setMode((byte) 6);
		
		this.conversations = SortedRecordStore.create("conversations", new Conversation(-1, -1, -1), true);
		this.conversations.setMode((byte) 0);		
		
		this.messages = SortedRecordStore.create("messages", new StoredMessage(-1, -1, -1), true);
		this.messages.setMode((byte) 5);
			
		this.messageDrafts = SortedRecordStore.create("messagesDrafts", new StoredMessage(-1, -1, -1), true);
			
		this.liveFeeds = SortedRecordStore.create("liveFeeds", new LiveFeedEntry(null, null, null, null, (byte) 0, 0L), true);

		this.help = SortedRecordStore.create("help", new StatusMessage(-1, -1, -1), true);
		
		// The default help entry is added only while the store is empty, so it is written once and
		// survives later launches. Its three labels match questionCount 3, and its ids are -1 to
		// -3.
		if (this.help.getCount() == 0)
		{
			StatusMessage defaultHelp = new StatusMessage(-1, -1, -1);
			defaultHelp.category = 7;
			defaultHelp.questionCount = 3;
			
			short[] ids = new short[] {-1, -2, -3};
			String[] labels = new String[] {"Do you have Internet?", "Java Settings?", "No luck ...?"};
			
			defaultHelp.questionNumbers = ids;
			defaultHelp.questions = labels;
			
			help.addRecord(defaultHelp);
		}

		this.transports = SortedRecordStore.create("transports", new StoredTransport(), true);

		this.profileStore = new RecordStoreStorage("profile");
		this.accountStore = new RecordStoreStorage("account");
		
		this.settings = Session.getInstance();
		
		// The constructor's arguments are used only when no username is saved yet; otherwise the
		// stored credentials win. A null password is stored as "", and auto-login starts off.
		if (settings.username == null || settings.username.length() == 0) {
			settings.username = un;
			settings.password = pwd == null ? "" : pwd;
			settings.autoLogin = false;		
			
			Session.save();
		}

		this.contactList = new ContactManager(this);
		this.connection = HmpService.getInstance(this);
		this.presences = new Hashtable();
		this.chatStates = new Hashtable();
		
		this.reciprocalAdds = new Vector();
	}
	
	public void disconnect()
	{
		connection.connect();
	}
	
	/**
	 * With a live session only the retry timer is reset. Otherwise it reconnects and clears the
	 * outgoing queue.
	 */
	public void refresh()
	{
		if (connection.hasSession())
		{
			connection.session.resetRetryTime();
		}
		else
		{
			connection.connect();
			OutgoingQueue.getInstance().reset();
		}
	}
	
	public void connect(ResultListener listener)
	{
		connectIfNeeded(listener, true);
	}
	
	/**
	 * With cancelPending false the method always reconnects, even when a session exists. Only the
	 * session case reports at once, with a null result, and a null listener is allowed there.
	 * Otherwise the listener is wrapped in a CallbackWrapper and registered through
	 * SearchRegistry, so it is called later.
	 */
	public void connectIfNeeded(ResultListener listener, boolean cancelPending)
	{
		if (connection.hasSession() && cancelPending)
		{
			connection.session.resetRetryTime();

			if (null != listener) listener.onResult(null);
		}
		else
		{
			connection.connect();
			OutgoingQueue.getInstance().reset();

			ResultListener innerListener = new CallbackWrapper(this, listener);
			SearchRegistry.addSearch(SearchRegistry.getOrCreate(4), innerListener, 60000L);
		}
	}
	
	/**
	 * Hiding the UI pauses the connection and showing it unpauses it.
	 */
	public void setVisibility(boolean visible)
	{
		connection.setPaused(!visible);
	}
	
	/**
	 * The request uses the session's sync interval and last sync time, so the server can send only
	 * what changed since then.
	 */
	public void reauthenticate(ResultListener listener) throws IOException
	{
		connection.requestUpdates(Session.getInstance().getSyncInterval(), Session.getInstance().lastSyncTime, listener);
	}
	
	public void authenticate(String uid, String pwd, ResultListener listener) throws IOException
	{
		connection.fetchAuth(uid, pwd, listener);
	}
	
	public ObjectKey registerAccount(String nickname, String sex, String age, String zip, ResultListener listener) throws IOException
	{
		return connection.sendLogin(nickname, sex, age, zip, listener);
	}
	
	public void flushOutgoing()
	{
		connection.disconnect();
	}
	
	/**
	 * Category 6 entries get one extra question. Both arrays are copied into arrays one longer,
	 * "Get build number." is appended with id -4, and questionCount is reset; for example, 3
	 * questions become 4 with the last id -4. questionNumbers must be at least as long as
	 * questions, since it is read by the same index. Other categories are stored unchanged.
	 */
	public void addHelpEntry(StatusMessage mess)
	{
		if (mess.category == 6)
		{
			String[] curLabels = mess.questions;
			short[] curIds = mess.questionNumbers;
			mess.questions = new String[curLabels.length + 1];
			mess.questionNumbers = new short[curLabels.length + 1];
			
			for (int i = 0; i < curLabels.length; ++i)
			{
				mess.questions[i] = curLabels[i];
				mess.questionNumbers[i] = curIds[i];
			}
			
			mess.questions[mess.questions.length - 1] = "Get build number.";
			mess.questionNumbers[mess.questionNumbers.length - 1] = -4;
			mess.questionCount = (byte) mess.questionNumbers.length;
		}
		
		help.addRecord(mess);
	}
	
	/**
	 * The new contact gets a fresh local key and points at oid through targetOid. Attributes 1 and
	 * 0 are set only for non-null arguments, and the contact is then stored and sent by
	 * saveContact.
	 */
	public ContactEntry createContact(ObjectKey oid, byte kind, String pub, String loc) throws IOException
	{
		ObjectKey pk = IdGenerator.nextId();
		ContactEntry con = new ContactEntry(pk.appId, pk.instId, pk.objectId);
		
		con.targetOid = oid;

		con.type = kind;
		
		if (null != pub) con.attributes.setProperty((byte) 1, pub);
		if (null != loc) con.attributes.setProperty((byte) 0, loc);
			
		saveContact(con);
		
		return con;
	}
	
	/**
	 * Clears flag bit 2 before storing. When the incoming record has revision 0 and a stored one
	 * exists, the stored revision is carried over. The record is written with addRecord whether or
	 * not its key is already present, and then sent to the server.
	 */
	public void saveContact(ContactEntry con) throws IOException
	{		
		con.flags &= ~2;
		
		ContactEntry oldCon = (ContactEntry) contacts.findEntry(con.key);
		
		if (null != oldCon && con.revision == 0) con.revision = oldCon.revision;
		
		contacts.addRecord(con);
		connection.sendMessage(con);
	}
	
	/**
	 * Applies a contact received from the server; it writes locally and sends nothing back. An
	 * unknown key counts as both fresh and changed and raises pendingCount. For a known key with
	 * revision 0, a different attribute 4 sets change and a different attribute 5 sets fresh. A
	 * known key with a non-zero revision is stored without a notification.
	 */
	public void updateContact(ContactEntry con)
	{
		boolean fresh = false;
		boolean change = false;
		
		ContactEntry oldCon = (ContactEntry) contacts.findEntry(con.key);
		
		if (null == oldCon)
		{
			settings.pendingCount += 1;
			fresh = true;
			change = true;
		}
		else if (con.revision == 0)
		{
			con.revision = oldCon.revision;
			
			// Both attribute strings of the incoming record must be non-null, because equals is
			// called on them.
			if (!con.attributes.getString((byte) 4).equals(oldCon.attributes.getString((byte) 4))) change = true;
			if (!con.attributes.getString((byte) 5).equals(oldCon.attributes.getString((byte) 5))) fresh = true;
		}
		
		contacts.addRecord(con);
		
		// Saves the session every time, even though only the new-contact branch changes
		// pendingCount.
		Session.save();
		
		if (fresh || change)
		{
			// Attributes 4 and 5 are read as seconds and scaled to milliseconds, and the later one
			// is kept; for example, 1700 and 1650 give 1700000.
			long timestamp = Math.max(con.attributes.getLongAttribute((byte) 5) * 1000L, con.attributes.getLongAttribute((byte) 4) * 1000L);
			
			LiveFeedEntry.addNotification(con.key, con.getDisplayName(), con.attributes.getString((byte) 4), con.attributes.getString((byte) 5), timestamp, liveFeeds);
		}	
	}
	
	/**
	 * Does nothing unless the contact was actually in the store. A failure to remove its live-feed
	 * entry is printed and does not stop the rest. The delete ack carries the contact's flags with
	 * bit 1 set, and pendingCount is lowered to undo the rise in updateContact.
	 */
	public void deleteContact(ContactEntry con) throws IOException
	{
		if (contacts.remove(con.key))
		{
			try { liveFeeds.remove(con.key); }
			catch (Exception ignore) { ignore.printStackTrace(); }
			
			byte flags = (byte) (con.flags | 1);
			
			connection.sendAck((byte) 7, con.key, flags);
			
			settings.pendingCount -= 1;
			
			Session.save();
		}
	}
	
	/**
	 * The store keeps a StoredTransport wrapper while the original Blog is sent.
	 */
	public void addTransport(Blog transport) throws IOException
	{
		StoredTransport stored = new StoredTransport(transport);
		transports.addRecord(stored);
		connection.sendMessage(transport);
	}
		
	/**
	 * The ack is sent with the subtype's bit 1 set, even if nothing was removed locally.
	 */
	public void removeTransport(Blog transport) throws IOException
	{
		transports.remove(transport.key);

		byte flags = (byte) (transport.subtype | 1);
		
		connection.sendAck((byte) 20, transport.key, flags);
	}

	/**
	 * The raw bytes are always kept in the "localProfImage" store. With upload, the image is sent
	 * under a fresh id and the profile's thumbnail is pointed at that id. Each step catches its
	 * own failure, so a failed send still updates the profile. saveProfile then sees the thumbnail
	 * change and requests a scaled copy.
	 */
	public void setProfileImage(byte[] data, boolean upload)
	{
		(new RecordStoreStorage("localProfImage")).save(data);
		
		ObjectKey pk = IdGenerator.nextId();
		ProfileImage img = new ProfileImage(pk.appId, pk.instId, pk.objectId);
		img.data = data;
		img.size = data.length;
		img.mimeType = "image/jpeg";
		
		if (upload)
		{
			try { sendPacket(img); }
			catch (Throwable e) { Log.log("*** " + e.getMessage()); e.printStackTrace(); }
			try { Profile pro = loadProfile(); pro.thumbnailOid = pk; saveProfile(pro, true); }			
			catch (Throwable e) { Log.log("*** " + e.getMessage()); e.printStackTrace(); }
		}
	}
	
	/**
	 * Hashtable rejects null values, so one shared object marks presence.
	 */
	private static final Object PRESENT_MARKER = new Object();
	
	public ResultListener uiListener;
	public String statusText;
	
	/**
	 * Re-runs contacts.load() and only logs a failure. It then sends UI code 12 and pushes the new
	 * online count; uiListener must already be set.
	 */
	public void addPresence(ObjectKey oid)
	{
		this.presences.put(oid, PRESENT_MARKER);
		
		try { this.contacts.load(); }
		catch (Exception e ) { Log.log("reindexing failed for presence update"); }
		
		this.uiListener.onResult(new Integer(12));
		
		LiveFeedEntry.updateFriendsOnline(presences.size(), liveFeeds);
	}
	
	/**
	 * Mirrors addPresence. Removing a key that is absent still reloads the store and notifies the
	 * UI.
	 */
	public void removePresence(ObjectKey oid)
	{		
		this.presences.remove(oid);
			
		try { this.contacts.load(); }
		catch (Exception e ) { Log.log("reindexing failed for presence update"); }
		
		this.uiListener.onResult(new Integer(12));
		
		LiveFeedEntry.updateFriendsOnline(presences.size(), liveFeeds);
	}
	
	/**
	 * The user's own key, built from the session ids, reports the connection state instead of the
	 * presence table; a null target is never present.
	 */
	public boolean isPresent(ObjectKey target)
	{
		if (null == target) return false;
		
		if (target.matches(new ObjectKey(settings.appId, settings.instId, settings.objectId)))
		{
			return isConnected();
		}
		else
		{
			return presences.containsKey(target);
		}
	}
	
	public AccountSettings loadAccount()
	{
		byte[] buffer = accountStore.load();
		
		if (null == buffer)
		{
			return new AccountSettings(IdGenerator.nextId());
		}
		else
		{
			// Assumes the stored bytes deserialize to an AccountSettings; the cast fails
			// otherwise.
			return (AccountSettings) StreamableObject.readObject(new DataInputStream(new ByteArrayInputStream(buffer)));
		}
	}
	
	public Profile loadProfile()
	{
		byte[] buffer = profileStore.load();
		
		if (null == buffer)
		{
			return new Profile(IdGenerator.nextId());
		}
		else
		{
			return (Profile) StreamableObject.readObject(new DataInputStream(new ByteArrayInputStream(buffer)));
		}
	}
	
	/**
	 * The local copy is written before the send, so it is kept even if sendPacket throws.
	 */
	public void saveAccount(AccountSettings ep, boolean send) throws IOException
	{
		accountStore.save(ep.toBytes());
		if (send)
		{
			sendPacket(ep);
		}
	}
	
	/**
	 * Reads the old thumbnail key before overwriting the profile, then compares it with the
	 * reloaded one. Only a change triggers a request for a 100 by 100 PNG through
	 * ProfileImageHandler. A send failure is printed and does not undo the local save.
	 */
	public void saveProfile(Profile pro, boolean send)
	{
		ObjectKey old = loadProfile().thumbnailOid;
		
		profileStore.save(pro.toBytes());
		
		if (!old.matches(loadProfile().thumbnailOid))
		{
			requestPhotoScaled(new ProfileImageHandler(this, null), loadProfile().thumbnailOid, "image/png", (short) 100, (short) 100);
		}
		
		if (send)
		{
			try { sendPacket(pro); }
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	public void startRefresh(ResultListener listener)
	{
		// Each call replaces the field, so a thread started earlier is no longer reachable from
		// here.
		refreshThread = new PhonebookThread(this, listener);
		refreshThread.start();
	}
	
	public void stopRefresh()
	{
		refreshThread.cancel();
		refreshThread = null;
	}
	
	public void startSync(ResultListener listener, SortedRecordStore store, boolean upload)
	{
		syncThread = new BulkUpdateThread(this, listener, store, upload, (byte) 0);
		syncThread.start();
	}
	
	public void stopSync()
	{
		syncThread.cancel();
		syncThread = null;
	}
	
	/**
	 * When an entry exists but is not selected, the else branch replaces it with a new selected
	 * pair.
	 */
	public void toggleSubscription(ObjectKey recipOid, ContactEntry group)
	{
		Hashtable table = (Hashtable) chatStates.get(group.key);
			
		ContactPair membership = (ContactPair) table.get(recipOid);
			
		// A selected entry is removed, so a second toggle undoes the first; a missing entry is
		// added as selected. This expects ensureChatState to have created the group's table first.
		boolean currentlyRegistered = membership != null && membership.selected;
			
		if (currentlyRegistered)
		{
			table.remove(recipOid);
		}
		else
		{
			membership = new ContactPair(this);
			membership.selected = true;
			membership.first = group.key;
			membership.second = recipOid;
			table.put(recipOid, membership);
		}
	}
	
	/**
	 * The group's table is removed before anything is sent, so the same pending toggles are never
	 * sent twice. The group is saved first, and a failure there is only printed. With no table the
	 * method stops after saving. Each recipient then gets a GroupMembership with a fresh id and
	 * memberStatus 0.
	 */
	public void notifySubscribers(ContactEntry group) throws IOException
	{
		Hashtable table = (Hashtable) chatStates.remove(group.key);
		
		try { this.saveContact(group); }
		catch (Exception e) { e.printStackTrace(); }
		
		if (null == table) return;
		
		for (Enumeration en = table.keys(); en.hasMoreElements(); ) {
			ObjectKey recipOid = (ObjectKey) en.nextElement();
			
			ObjectKey pk = IdGenerator.nextId();
			
			ContactPair membership = (ContactPair) table.get(recipOid);
			
			GroupMembership inv = new GroupMembership(pk.appId, pk.instId, pk.objectId);
			inv.groupOid = group.key;
			inv.memberOid = recipOid;
			inv.memberStatus = 0;
			
			// Pairs put by toggleSubscription are selected, so they give status 0; status 1
			// appears only for a pair that is not selected.
			if (membership.selected) {
				inv.status = 0;
			} else {
				inv.status = 1;
			}
			
			connection.sendMessage(inv);		
		}
	}
	
	/**
	 * Unlike notifySubscribers, this sends status 1 and memberStatus 2 for a single member.
	 */
	public void sendRelation(ObjectKey memberOid, ObjectKey groupOid) throws IOException
	{
		ObjectKey pk = IdGenerator.nextId();
		
		GroupMembership rel = new GroupMembership(pk.appId, pk.instId, pk.objectId);
		rel.groupOid = groupOid;
		rel.memberOid = memberOid;
		rel.status = 1;
		rel.memberStatus = 2;
		
		connection.sendMessage(rel);
	}
	
	/**
	 * Calling it again keeps the existing table, so toggles made so far are not lost.
	 */
	public void ensureChatState(ContactEntry group)
	{
		if (!chatStates.containsKey(group.key)) chatStates.put(group.key, new Hashtable());
	}
	
	public boolean isConnected()
	{
		return connection.isConnected();
	}
	
	/**
	 * Compares a contact's unread count before and after saving; a rise is passed on as the
	 * new-message flag to the live feed. Every exception, including one from uiListener, is
	 * printed and swallowed.
	 */
	public void updateContactEntry(ObjectKey oid, String subject, String body, String from, String guid, byte status, byte group) {
		try {
			int prevCount = contactList.getUnreadCount(oid);

			contactList.saveContact(oid, subject, status, from, guid, body, group);
			
			this.uiListener.onResult(new Integer(15));
			
			int count = contactList.getUnreadCount(oid);

			ImAccount rec = (ImAccount) contactList.cachedContacts.get(oid);
			
			LiveFeedEntry.updateOnline(oid, contactList.getUnreadCount(oid), count > prevCount, rec, liveFeeds);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public void onContactRemoved(String guid, ObjectKey key)
	{
		Log.log("Service.S2C_IMContactRemove(" + guid + ", " + key + "):");

		// Status 2 only shows the buddy offline (and takes it off the online count); it is then
		// dropped from the account's buddies and the lists are refreshed, as after a buddy update.
		this.contactList.saveContact(key, guid, (byte) 2, null, null, null, (byte) 0);
		// The account's table in keysByAccount maps guid to a contact key; that key is taken out
		// and removed from ContactManager.store. An account with no table there throws a
		// NullPointerException, which this method does not catch.
		ContactManager.store.remove((ObjectKey) ((Hashtable) contactList.keysByAccount.get(key)).remove(guid));
		this.uiListener.onResult(new Integer(15));
			
		ImAccount rec = (ImAccount) contactList.cachedContacts.get(key);
		
		LiveFeedEntry.updateOnline(key, contactList.getUnreadCount(key), false, rec, liveFeeds);		
	}
	
	/**
	 * As in updateContactEntry, the count taken before and after recordMessage decides whether the
	 * live-feed entry is flagged as new.
	 */
	public void onMessageAdded(String proto, ObjectKey key, String msg) {
		int prevCount = contactList.getCountFor(proto, key);
		
		this.contactList.recordMessage(proto, key, msg, false);

		this.notifyRefresh();		
		
		int count = contactList.getCountFor(proto, key);
		
		Log.log("Service.S2C_IMMessageAdd(): username=" + proto);		
		
		LiveFeedEntry.updateMessage(proto, key, count, (count > prevCount), liveFeeds);				
	}
	
	public void notifyMessageEvent(String proto, ObjectKey key) {
		this.uiListener.onResult(new Object[] {new Byte((byte) 16), proto, key});
	}
	
	/**
	 * Acts only on keys that belong to a stored transport, and its wrapped object must be an
	 * ImAccount. Code 0 marks the account connected, with state 2 and status 0, and sends UI code
	 * 14. Any other code marks it disconnected with that code as its status and sends the code and
	 * reason to the UI. In both cases the updated account replaces the one in cachedContacts.
	 */
	public void onStatusChanged(ObjectKey oid, byte code, String reason) {
		try {
			if (transports.findIndex(oid) != -1) {
				StoredTransport transport = (StoredTransport) transports.findEntry(oid);
				ImAccount rec = ((ImAccount) transport.wrapped);
				
				if (code == 0) {
					rec.connectionState = 2;
					rec.status = 0;
					
					contactList.cachedContacts.put(oid, rec);
						
					this.uiListener.onResult(new Integer(14));
				} else {
					rec.connectionState = 0;
					rec.status = code;
					
					contactList.cachedContacts.put(oid, rec);
					
					this.uiListener.onResult(new Object[] {new Byte((byte) 9), new Byte(code), reason});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void requestImage(String mimeType, short width, short height, ResultListener listener) throws IOException {
		connection.sendTimedRequest(mimeType, width, height, listener);
	}
	
	public ObjectKey searchContact(String type, String query, ResultListener worker) throws IOException
	{
		return connection.sendQuery(type, query, worker);
	}

	/**
	 * The port is sent as decimal text, for example 5222 becomes "5222", and ssl as "1" or "0".
	 * displayName must be non-null because its length is read.
	 */
	public void sendContactUpdate(ObjectKey oid, String username, String password, String displayName, String host, int port, boolean ssl) throws IOException
	{
		// An empty display name is replaced by the username in the request.
		if (displayName.length() == 0) {
			connection.addPendingEntry(oid, username, password, username, host, "" + port, ssl ? "1" : "0");
		} else {
			connection.addPendingEntry(oid, username, password, displayName, host, "" + port, ssl ? "1" : "0");
		}
	}

	public void removeRemoteContact(ObjectKey oid) throws IOException
	{
		connection.removePendingEntry(oid);
	}
	
	/**
	 * Add uses sendFlag with proto before name, while move and remove use sendStatusChange with
	 * name before proto.
	 */
	public void sendGroupAdd(ObjectKey oid, String proto, String name) throws IOException
	{
		connection.sendFlag(oid, proto, (byte) 3, name);
	}
		
	public void sendGroupMove(ObjectKey oid, String proto, String name) throws IOException
	{		
		connection.sendStatusChange(oid, name, proto, (byte) 3);
	}
	
	public void sendGroupRemove(ObjectKey oid, String proto, String name) throws IOException
	{		
		connection.sendStatusChange(oid, name, proto, (byte) 4);
	}
	
	/**
	 * Statuses 0 and 1 update the contact list silently. Any other status also goes to the UI in
	 * the same code-9 array form that onStatusChanged uses.
	 */
	public void setContactPermission(ObjectKey oid, byte status, String proto)
	{
		contactList.removeAccount(oid, status);
		
		if (status != 0 && status != 1) this.uiListener.onResult(new Object[] {new Byte((byte) 9), new Byte(status), proto});
	}
	
	/**
	 * Local-only counterpart of addTransport: nothing is sent to the server.
	 */
	public void addTransportLocal(Blog transport) {
		transports.addRecord(new StoredTransport(transport));
	}

	public void removeTransportLocal(Blog transport) {
		transports.remove(transport.key);
	}

	public void setContactNote(ObjectKey oid, String proto, byte status, String msg) {
		contactList.recordMessage(proto, oid, msg, true);
		
		notifyRefresh();		
	}

	public void setContactVisible(boolean hide, String proto, ObjectKey key) {
		contactList.onContactChanged(hide, proto, key);
	}

	public void setUiListener(ResultListener resultListener) {
		uiListener = resultListener;
	}

	/**
	 * Tolerates a missing listener. True sends code 0 and false sends code 13; receiveMessage uses
	 * it to tell a new message from other updates.
	 */
	private void notifyConnectionState(boolean b) {
		if (null != uiListener) {
			if (b) {
				uiListener.onResult(new Integer(0));
			} else {
				uiListener.onResult(new Integer(13));
			}
		}
	}

	private void notifyRefresh() {
		if (null != uiListener) uiListener.onResult(new Integer(1));
	}

	/**
	 * Sends an empty name, with the nickname in the argument slot that the group methods fill with
	 * the protocol.
	 */
	public void setRemoteStatus(boolean online, String nick, ObjectKey oid) throws IOException {
		connection.sendStatusChange(oid, "", nick, (byte) (online ? 5 : 1));
	}
	
	/**
	 * Every request method below follows this pattern: encode the arguments, start a
	 * BackgroundWorker on its own thread and return getResult() right after the start. Any
	 * exception while encoding or starting is reported through listener.onError with code 0 and
	 * the exception's class and message, and null is returned.
	 */
	public ObjectKey requestProfileData(ResultListener listener, ObjectKey oid, int priority, int timeout) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);

			oid.write(buffstream);
			byte[] data = buffer.toByteArray();
			
			Runnable worker = new BackgroundWorker(this, (byte) 6, data, priority, timeout, listener);
			new Thread(worker).start();
			
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
				
		return null;
	}
	
	/**
	 * Fields are written in a fixed order: title, body, the three bytes, the recipients, the
	 * location and the replication flag. A null title or body, or a string longer than writeUTF's
	 * 65535-byte limit, ends in onError rather than an exception to the caller.
	 */
	public ObjectKey requestMessageSend(ResultListener listener, String title, String body, byte kind, byte type, byte level, TripleRecord recips, GeoPoint location, boolean replication, int priority, int timeout)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);

			buffstream.writeUTF(title);
			buffstream.writeUTF(body);
			buffstream.writeByte(kind);
			buffstream.writeByte(type);
			buffstream.writeByte(level);
			buffstream.write(recips.toBytes());
			buffstream.write(location.toBytes());
			buffstream.writeBoolean(replication);
			
			byte[] data = buffer.toByteArray();
			
			Runnable worker = new BackgroundWorker(this, (byte) 19, data, priority, timeout, listener);
			new Thread(worker).start();
			
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
				
		return null;
	}
	
	/**
	 * Uses fixed values 0 and 1 where requestProfileData passes priority and timeout.
	 */
	public ObjectKey requestPhotoScaled(ResultListener listener, ObjectKey oid, String ext, short width, short height) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);

			oid.write(buffstream);
			buffstream.writeUTF(ext);
			buffstream.writeShort(width);
			buffstream.writeShort(height);
			
			byte[] data = buffer.toByteArray();
			
			Runnable worker = new BackgroundWorker(this, (byte) 8, data, 0, 1, listener);
			new Thread(worker).start();
			
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
				
		return null;
	}

	/**
	 * Type 1 sends the contact's targetOid and type 3 its own key; any other type sends an empty
	 * payload.
	 */
	public ObjectKey requestContactSync(ResultListener listener, ContactEntry group, int priority, int timeout)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);

			if (group.type == 1) {
				group.targetOid.write(buffstream);	
			} else if (group.type == 3) {
				group.key.write(buffstream);
			} 
			
			byte[] data = buffer.toByteArray();
			
			Runnable worker = new BackgroundWorker(this, (byte) 9, data, priority, timeout, listener);
			new Thread(worker).start();
			
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}
	
	public ObjectKey requestContactAdd(ResultListener listener, ObjectKey oid, String scheme, String pub, String guid)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);
		
			oid.write(buffstream);
			buffstream.writeUTF(scheme);
			buffstream.writeUTF(pub);
			buffstream.writeUTF(guid);
		
			byte[] data = buffer.toByteArray();
		
			Runnable worker = new BackgroundWorker(this, (byte) 16, data, 0, 1, listener);
			new Thread(worker).start();
		
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * A constant byte 1 is written between the new category and the group key.
	 */
	public ObjectKey requestSetCategory(ResultListener listener, byte newCategory, ObjectKey group)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);
		
			buffstream.writeByte(newCategory);
			buffstream.writeByte(1);

			group.write(buffstream);
		
			byte[] data = buffer.toByteArray();
		
			Runnable worker = new BackgroundWorker(this, (byte) 29, data, 0, 1, listener);
			new Thread(worker).start();
		
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}

	public ObjectKey requestSearchResults(ResultListener listener, byte category, byte subcat)
	{
		// Runs outside the try, so an exception here reaches the caller instead of onError.
		Chunk.configure(26, subcat);
		
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);
		
			buffstream.writeByte(category);
			
			byte[] data = buffer.toByteArray();
		
			Runnable worker = new BackgroundWorker(this, (byte) 26, data, 0, 100, listener);
			new Thread(worker).start();
		
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}

	public ObjectKey requestGroupList(ResultListener listener, byte subtype)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);
		
			buffstream.writeByte(subtype);
			
			byte[] data = buffer.toByteArray();
		
			Runnable worker = new BackgroundWorker(this, (byte) 25, data, 0, 1, listener);
			new Thread(worker).start();
		
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Sends a chat message with an all-zero group key through sendChatMessage.
	 */
	public void sendMessage(String title, String body, String ext, Media[] images, byte priority, Recipient[] targets, byte eventMask) throws IOException
	{
		ObjectKey oid = new ObjectKey(0, 0, 0);
		
		sendChatMessage(title, body, ext, images, priority, oid, targets, eventMask);
	}

	/**
	 * The local profile change is saved without sending and any failure is silently dropped. The
	 * server learns the new value only from the settings chunk enqueued on connection.channel.
	 * setStatusText follows the same two steps with property 5.
	 */
	public void setNickname(String title)
	{
		try {
			Profile pro = loadProfile();
			pro.status.setProperty((byte) 4, title);
			saveProfile(pro, false);
		} catch (Exception e) {
		}
		
		SettingRecord records[] = new SettingRecord[] {
			new SettingRecord((byte) 4, title, 0)
		};
		
		try {
			connection.channel.enqueue(Chunk.build((byte) 16, new ObjectKey(settings.appId, settings.instId, settings.objectId), (byte) 1, records));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStatusText(String status)
	{
		try {
			Profile pro = loadProfile();
			pro.status.setProperty((byte) 5, status);
			saveProfile(pro, false);
		} catch (Exception e) {
		}
		
		SettingRecord records[] = new SettingRecord[] {
			new SettingRecord((byte) 5, status, 0)
		};
		
		try {
			connection.channel.enqueue(Chunk.build((byte) 16, new ObjectKey(settings.appId, settings.instId, settings.objectId), (byte) 1, records));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendPacket(StreamableObject obj) throws IOException {		
		connection.sendMessage(obj);
	}
	
	/**
	 * The header and the message get separate fresh ids, and the sender is the session's own key.
	 * targets.length is cast to a byte, so 128 targets would be written as -128. After sending,
	 * the message is stored locally through receiveMessage as archived with msgCount -2. By
	 * position, title fills the sender name and ext the subject there.
	 */
	public void sendChatMessage(String title, String body, String ext, Media[] images, byte priority, ObjectKey group, Recipient[] targets, byte eventMask) throws IOException
	{		
		ObjectKey pk = IdGenerator.nextId();
		
		MessageHeader head = new MessageHeader(pk.appId, pk.instId, pk.objectId, (byte) 0, priority, settings.appId, settings.instId, settings.objectId, (byte) 2, 
												title, group.appId, group.instId, group.objectId, (byte) targets.length, targets, System.currentTimeMillis() / 1000, eventMask);
		
		ObjectKey mk = IdGenerator.nextId();
		
		Message mes = new Message(mk.appId, mk.instId, mk.objectId, head, body, ext.length(), ext, (byte) images.length, images);
		
		connection.sendMessage(mes);
		
		receiveMessage((byte) 0, title, new ObjectKey(settings.appId, settings.instId, settings.objectId), 0, ext, body, new Media[0], (byte) 0,
						mk, group, targets, (byte) 0, System.currentTimeMillis() / 1000, true, -2, -1, 0);
	}
	
	/**
	 * deleteMessage stores each key as its own value, so the contains() call in receiveMessage,
	 * which tests values, finds it.
	 */
	Hashtable ackedIds = new Hashtable();
	
	/**
	 * Synchronized so that deliveries from several threads update a message and its conversation
	 * one at a time. Protocol bit 1 deletes the message and skips the conversation. Otherwise the
	 * message is stored, its conversation is found or created and updated, and the UI is told
	 * whether this was a new unread message. Bit 0x10 marks the message locked, and ttl is stored
	 * as its revision.
	 */
	public synchronized void receiveMessage(byte protocol, String sender, ObjectKey senderId, int status, String subject, String body, Media[] media, byte type, 
											ObjectKey messageId, ObjectKey groupId, Recipient[] recipients, byte contentType, long timestamp, boolean archived, int msgCount, int unreadCount, long ttl) {

		// messages deleted locally come back once from the server and are skipped
		if (ackedIds.contains(messageId)) {
			ackedIds.remove(messageId);
			return;
		}
		
		if ((protocol & 1) > 0) {
			try {
				messages.remove(messageId);
			} catch (Exception ignore) {
			}
			
			return;
		}
		
		StoredMessage rec = new StoredMessage(-1, -1, -1);
		ContactRecord from = new ContactRecord((byte) status, senderId, sender);
		rec.sender = from;
		rec.subject = subject;
		rec.body = body;
		rec.media = media;
		rec.key = messageId;
		rec.conversation = groupId;
		rec.recipients = recipients;
		rec.contentType = contentType;
		rec.archived = archived;
		rec.status = type;
		rec.flags = protocol;
		rec.timestamp = timestamp;
		rec.locked = (protocol & 0x10) > 0;
		rec.revision = ttl;
		
		boolean added = false;
		
		try {
			// added is true only when no record with this key existed before the store, so
			// re-delivered messages do not raise a new-message signal.
			if (messages.findEntry(rec.key) == null) added = true;
			storeMessage(rec);
		} catch (Exception e) {
			Log.log("Exception thrown in com.hotxt.hmp.Service.S2C_Messaging_Receive<1> " + e.getClass().getName() + " " + e.getMessage());
			return;
		}
		
		Conversation conv = null;
		
		try {
			// Looks up the first conversation whose index-1 value equals the group key's hash; any
			// exception counts as no match.
			conv = (Conversation) conversations.getRecordInRange((byte) 1, groupId.computeHash(), groupId.computeHash(), 0);
		} catch (Exception ignore) {
		}
		
		// Only used in the log message below, to show whether an existing conversation was being
		// updated.
		boolean ext = false;
		
		if (conv != null) {
			ext = true;
			
			// msgCount works as a sentinel: -1 keeps the stored count, -2 adds one to it, and any
			// other value replaces the count. sendChatMessage passes -2.
			if (msgCount != -1 && msgCount != -2) conv.groupId = msgCount; 

			if (msgCount == -2) conv.groupId += 1;
			if (unreadCount != -1) conv.unreadCount = unreadCount;
			
			// The address is updated only for messages that are neither archived nor marked with
			// bit 4. A single recipient of type 1 or 3 becomes the address; otherwise it is the
			// sender.
			if ((protocol & 4) == 0 && !archived) {
				if (recipients.length == 1 && (recipients[0].type == 1 || recipients[0].type == 3)) {
					conv.address = new ContactRecord(recipients[0].type, recipients[0].oid, recipients[0].describe());
				} else {
					conv.address = from;
				}
			}
			
			// The summary moves to this message when it is newer and not archived, or when the
			// conversation has no owner yet.
			if ((timestamp > conv.lastSeen && !archived) || conv.owner == null || "".equals(conv.owner)) {
				conv.owner = messageId;
				conv.lastSeen = timestamp;
				conv.detail = body;
				conv.label = subject;
			}
		} else  {
			conv = new Conversation(groupId.appId, groupId.instId, groupId.objectId);
			
			if (msgCount != -1 && msgCount != -2) conv.groupId = msgCount; 

			if (msgCount == -2) conv.groupId += 1;

			// An archived message that brings the count below 2 leaves lastSeen at 0, so any later
			// unarchived message counts as newer.
			if (archived && conv.groupId < 2) {
				conv.lastSeen = 0;
			} else {
				conv.lastSeen = timestamp;
			}
			
			if (body != null && body.length() > 0) conv.detail = body; 
			if (subject != null && subject.length() > 0) conv.label = subject;

			// Archived messages and messages with bit 4 start the conversation with no unread
			// messages.
			if (archived || (protocol & 4) > 0) {
				conv.unreadCount = 0;
			} else {
				if (unreadCount != -1) conv.unreadCount = unreadCount;
			}
			
			if (recipients.length == 1 && (recipients[0].type == 1 || recipients[0].type == 3)) {
				conv.address = new ContactRecord(recipients[0].type, recipients[0].oid, recipients[0].describe());
			} else {
				conv.address = from;
			}
			
			// More than one recipient marks the conversation as a group.
			conv.online = recipients.length > 1;
			conv.owner = messageId;
			conv.favorite = false;
			conv.kind = type;
		}
		
		// Labels are cut to 85 characters; label must be non-null, including for a new
		// conversation whose subject was empty.
		if (conv.label.length() > 85) conv.label = conv.label.substring(0, 85);
		
		try {
			conversations.addRecord(conv);
		} catch (Exception e1) {
			Log.log("Exception thrown in com.hotxt.hmp.Service.S2C_Messaging_Receive<2> (" + ext + ")" + e1.getClass().getName() + " " + e1.getMessage());
		}
		
		updateUnreadBadge();
		
		// Code 0 only for a newly stored, unarchived message without bit 4; every other case,
		// including echoes from sendChatMessage, sends code 13.
		if (!archived && added && (protocol & 4) == 0) {
			notifyConnectionState(true);
		} else {
			notifyConnectionState(false);
		}
	}

	public void updateUnreadBadge() {
		LiveFeedEntry.updateNewMessages(getUnreadCount(), liveFeeds);
	}

	public int getUnreadCount() {
		// Counts messages whose index-6 value lies between 1 and Long.MAX_VALUE.
		return messages.countInRange((byte) 6, 1L, Long.MAX_VALUE);
	}
	
	/**
	 * statusText keeps the last server message for the UI to read after it gets code 5 (when code
	 * is 1) or code 6.
	 */
	public void setStatusFromServer(byte code, String message, String oid) {
		statusText = message;
		
		if (null != uiListener) {
			if (code == 1) {
				uiListener.onResult(new Integer(5));
			} else {
				uiListener.onResult(new Integer(6));
			}
		}
	}

	public void setPendingCount(int pending) {
		settings.pendingCount = pending;
		
		Session.save();
	}

	/**
	 * Like addHelpEntry, but any exception is printed instead of reaching the caller.
	 */
	public void addHelpItem(StatusMessage entry) {
		try {
			addHelpEntry(entry);				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message keys are collected first and removed afterwards, because removing inside the first
	 * loop would shift the positions that getRecordInRange reads. The server ack is sent before
	 * the conversation record is removed.
	 */
	public void removeConversation(Conversation rec) throws IOException
	{	
		long hash = rec.key.computeHash();
		int size = messages.countInRange((byte) 2, hash, hash);
		
		ObjectKey[] arr = new ObjectKey[size];
		
		for (int i = 0; i < arr.length; ++i)
		{
			StoredMessage mess = (StoredMessage) messages.getRecordInRange((byte) 2, rec.key.computeHash(), rec.key.computeHash(), i);
			
			arr[i] = mess.key;
		}
		
		for (int i = 0; i < arr.length; ++i)
		{
			messages.remove(arr[i]);
		}
		
		HmpService conn = HmpService.getInstance(this);
		
		conn.sendAck((byte) 27, rec.key, (byte) 1);
		
		conversations.remove(rec.key);
	}
	
	public void sendMessageAck(StoredMessage mess) throws IOException
	{
		connection.sendAck((byte) 2, mess.key, mess.flags);
	}
	
	public void storeMessage(StoredMessage mess)
	{
		messages.addRecord(mess);
	}
	
	public void storeDraft(StoredMessage draft)
	{
		messageDrafts.addRecord(draft);
	}
	
	public void removeDraft(StoredMessage draft) 
	{
		// Whether a draft was removed is ignored.
		if (messageDrafts.remove(draft.key)) {}
	}
	
	/**
	 * Only acts when the message was in the store. The conversation's message count drops by one,
	 * and its unread count drops only for a message that is neither archived nor marked with bit
	 * 4, matching receiveMessage. If the deleted message was the summary, the last record in the
	 * conversation's index-2 range takes its place; with none left, the old summary stays.
	 */
	public void deleteMessage(StoredMessage message) throws IOException
	{
		if (messages.remove(message.key))
		{
			try {
				if (null != message.conversation && message.conversation.isValid())
				{
					Conversation conv = (Conversation) conversations.findEntry(message.conversation);
					conv.groupId -= 1;
					if ((message.flags & 4) == 0 && !message.archived) conv.unreadCount -= 1; 
					if (conv.owner.matches(message.key))
					{
						// find latest message for conversation and reset that
						long hash = conv.key.computeHash();
						int size = messages.countInRange((byte) 2, hash, hash);
						
						StoredMessage last = size == 0 ? null : (StoredMessage) messages.getRecordInRange((byte) 2, hash, hash, size - 1);
						
						if (null != last)
						{
							conv.owner = last.key;
							conv.address = last.sender;
							conv.detail = last.body;
							conv.label = last.subject;
							
							if (conv.label.length() > 85) conv.label = conv.label.substring(0, 85);
						}
					}
					conversations.addRecord(conv);
				}
			} catch (Exception e) {
				// A failure while updating the conversation is logged by class name only, and the
				// ack below is still sent.
				Log.log(e.getClass().getName());
			}
			
			// Recorded before the ack so that receiveMessage skips the server's echo of this
			// deletion.
			ackedIds.put(message.key, message.key);
			connection.sendAck((byte) 2, message.key, (byte) 1);
			
			updateUnreadBadge();
		}
	}
	
	/**
	 * Profile property 0 wins when it is non-empty, then the username, then "NO NAME".
	 */
	public String getDisplayName()
	{
		String username = settings.username;
		
		if (null == username || username.length() == 0) username = "NO NAME";
		
		Profile profile = loadProfile();
		
		String name = profile.status.getString((byte) 0);
		
		if (null != name && name.length() > 0) return name;
		
		return username;
	}

	public void onReciprocalAdd(ContactEntry remote)
	{
		Log.log("Inbound reciprocal add: " + remote.getDisplayName());
		
		reciprocalAdds.addElement(remote);
		
		// Code 18 tells the UI to look at reciprocalAdds; uiListener must be set.
		this.uiListener.onResult(new Integer(18));
	}
	
	public ObjectKey requestStatusHistory(ResultListener listener, ObjectKey contactSync)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);
		
			contactSync.write(buffstream);
			
			byte[] data = buffer.toByteArray();
		
			Runnable worker = new BackgroundWorker(this, (byte) 23, data, 0, 1, listener);
			new Thread(worker).start();
		
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Unlike the other request methods, the worker's type comes from the caller.
	 */
	public ObjectKey requestTransport(ResultListener listener, byte queryType, ObjectKey key)
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream buffstream = new DataOutputStream(buffer);
		
			key.write(buffstream);
			
			byte[] data = buffer.toByteArray();
		
			Runnable worker = new BackgroundWorker(this, queryType, data, 0, 1, listener);
			new Thread(worker).start();
		
			return ((BackgroundWorker) worker).getResult();
		} catch (Exception e) {
			listener.onError((byte) 0, e.getClass().getName() + " " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Looks up contacts by their index-7 hash; any exception counts as not found.
	 */
	public boolean hasLocalContact(long computeHash) {
		try {
			return contacts.countInRange((byte) 7, computeHash, computeHash) > 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the first match. Any failure, including no match, is logged and rethrown as
	 * IllegalArgumentException.
	 */
	public ContactEntry getLocalContact(long computeHash) {
		try {
			return (ContactEntry) contacts.getRecordInRange((byte) 7, computeHash, computeHash, 0);
		} catch (Exception e) {
			Log.log("Service.getLocalContact(): hash = " + computeHash + ", e=" + e);
			
			e.printStackTrace();
			
			throw new IllegalArgumentException("Not a local contact.");
		}
	}

	/**
	 * Flag bit 8 marks a hidden contact. A hash with no local contact throws
	 * IllegalArgumentException instead of returning false.
	 */
	public boolean isLocalContactHidden(long contactHash) {
		if (hasLocalContact(contactHash)) {
			ContactEntry local = null;
			
			try {
				local = (ContactEntry) contacts.getRecordInRange((byte) 7, contactHash, contactHash, 0);
			} catch (Exception e) {
				throw new IllegalArgumentException("Not a local contact.");
			}
			
			if ((local.flags & 8) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			throw new IllegalArgumentException("Not a local contact.");
		}
	}
}
