/*
 * Walks a contact list on a background thread, giving every contact the chosen type and saving,
 * with bit 0x40 cleared, those that had that bit set, or all of them when applyToAll holds. The
 * list is then deleted and, unless cancel() was called, the saved keys reach the listener as an
 * array.
 */
package unnamed;

import java.util.Vector;

/**
 * Sets the type of each contact in a list and saves those
 * flagged for update (or all of them), then reports the
 * keys of the saved contacts.
 */
class BulkUpdateThread extends Thread{
	private SortedRecordStore list;
	private boolean cancelled;
	private boolean applyToAll;
	private byte updateType;
	private ResultListener callback;
	private final MessengerService owner;
  
	public BulkUpdateThread(MessengerService owner, 
			ResultListener listener,
			SortedRecordStore contacts,
    		boolean all)
    {
		this.owner = owner;
    	this.cancelled = false;
    	// Default type 2; the five-argument constructor replaces it after delegating here.
    	updateType = 2;
    	callback = listener;
    	list = contacts;
    	applyToAll = all;
    }
	
	public BulkUpdateThread(MessengerService owner,
			ResultListener listener,
			SortedRecordStore contactList,
			boolean updateAll,
			byte updateType){
		this(owner, listener, contactList, updateAll);
		this.updateType = updateType;
	}
	public void run(){
		Vector updated = new Vector();
		ContactEntry contact;
		int count = list.getCount();
    	
		for(int i =0;!this.cancelled && i<count;i++){
			try {
				contact = (ContactEntry)list.getRecordAt(i);
				contact.type = updateType;
				if(applyToAll || (contact.flags & 0x40) == 64){
					contact.flags &= ~0x40;
					owner.saveContact(contact);
					updated.addElement(contact.key);
				}
			} catch (Exception e) {
				// A contact that fails is logged and skipped, and the loop moves on.
				e.printStackTrace();
			}
			
			try{
				Thread.sleep(10);
			}catch(Exception e){}
		}
    	
		list.delete();
    	
		if(!this.cancelled){	
			ObjectKey[] compiled = new ObjectKey[updated.size()];
			updated.copyInto(compiled);
			callback.onResult(compiled);
		}
		// Runs on cancel too, clearing the owner's handle to this thread.
		owner.syncThread = null;
	}
	
	public void cancel(){
		cancelled = true;
	}
};
