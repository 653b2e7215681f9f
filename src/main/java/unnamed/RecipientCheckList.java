/*
 * Supplies checkbox rows for contacts read from a record index, optionally narrowed by the text in
 * a search box. It edits a private copy of the caller's selection table, keyed by contact key with
 * AddressFlags values. toggleSelection adds or removes entries in that copy, and saveSelection
 * writes it back into the caller's table. Rows get an icon type from the contact's type, presence
 * and attributes, and contacts with more than one address open a detail screen instead of being
 * directly selectable.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class RecipientCheckList extends BaseRecordStore {
	
	private SearchBox filter;
	private int mode;
	/**
	 * The working copy the rows and toggles read and change.
	 */
	private Hashtable selection = new Hashtable();
	/**
	 * The caller's table, changed only in saveSelection.
	 */
	private Hashtable selectionOut;

	protected RecipientCheckList(RecordIndex s, Hashtable selection, int flags){
		super(s);
		//make a copy to store until the user saves
		Enumeration em = selection.keys();
		while(em.hasMoreElements()){
			ObjectKey u = (ObjectKey)em.nextElement();
			// Copies entry by entry, so toggling before a save leaves the caller's table
			// untouched.
			this.selection.put(u, selection.get(u));
		}
		selectionOut = selection;
		mode = flags;
	}
	
	public Item2 getItem(int idx){
		try{
			if(filter == null)
				return load(super.store.getRecordInRange(
					(byte)0, 1, Long.MAX_VALUE, idx));
			String query = ((TapTextBox)filter).getText();
			if(query == null || query.length() == 0)
				return load(super.store.getRecordInRange((byte)0,1,Long.MAX_VALUE,idx));
			// The query text and the query with "z" appended are parsed as base-36 numbers and
			// used as the lower and upper ends of the range.
			long start = IndexedRecord.parseBase36(query);
			long end = IndexedRecord.parseBase36(query +"z");
			return load(super.store.getRecordInRange(
					(byte)0, start, end, idx));
		}catch(Exception e){
			
		}
		// Any exception while reading or loading a record gives null.
		return null;
	}
	
	public int getItemType(ContactEntry c){
		int type = 0;
		switch(c.type){
			case 0:
			case 2:
				{
					// Presence only affects type-2 contacts: live gives 14, otherwise 15.
					boolean live = App.messenger.isPresent(c.key);
					String jabberUser = c.attributes.getString((byte) 2);
					String msnUser = c.attributes.getString((byte) 3);
					if(c.type == 2){
						if(live) type = 14;
						else type = 15;
					}else if(jabberUser != null && jabberUser.length() > 0){
						type = 6;
					}else if(msnUser != null && msnUser.length() > 0){
						type = 5;
					}
					// Bit 8, the bit ProfileScreen sets to block, overrides everything above with
					// 18.
					if((c.flags & 8) > 0) type = 18;
				}
				break;
			default:
				type = TabIcons.getTabIndexFor(c);
				break;
		}
		return type;
	}
	

	public Item2 load(IndexedRecord ge){
		ContactEntry c = (ContactEntry)ge;
		String displayName = c.getDisplayName();
		
		int type = this.getItemType(c);
		CheckBoxItem item = new CheckBoxItem(type,displayName);
		// The checkbox value comes from the flags given to the constructor.
		item.setValue(mode);
		
		// A contact with several addresses gets an info icon that opens screen 35 with the contact
		// and the working selection, and it is not made selectable.
		if(this.countLinks(c) > 1 ){
			item.setInfoIconState(RequestRegistry.getInstance().register(ScreenFactory.createScreen(35),
					new Object[]{ c, selection },1));
		}
		else 
			item.setSelectable(true);
		
		// A selected row is checked and shows extra icons for address flags 4 and 8.
		if(selection.containsKey(c.key)){
			item.setChecked(true);
			AddressFlags flags = (AddressFlags)selection.get(c.key);
			if(flags.hasFlag(4)){
				item.addIcon(5);
			}
			if(flags.hasFlag(8)){
				item.addIcon(6);
			}
		}
	
		return item;
	
	}
	
	private int countLinks(ContactEntry contact){
		int c = 1;//always add the object key
		// Type 0 counts only its attributes, type 2 counts its key plus its attributes, and any
		// other type counts 1. For example, type 0 with both attributes gives 2, and type 2 with
		// both gives 3.
		if(contact.type == 0){
			c--;
			if(contact.attributes.hasValue((byte) 3)){
				c++;
			}
			if(contact.attributes.hasValue((byte) 2)){
				c++;
			}
		}
		if(contact.type == 2){
			if(contact.attributes.hasValue((byte) 3)){
				c++;
			}
			if(contact.attributes.hasValue((byte) 2)){
				c++;
			}
		}
		return c;
	}
	
	public void setFilter(SearchBox s){
		filter = s;
	}
	
	public static int getItemFlags(ContactEntry contact){
		// Types 1 and 3 give 2, type 2 gives 1, 7 gives 16 and 8 gives 32. Other types give 8 for
		// a Jabber name, otherwise 4 for an MSN name, otherwise 1.
		switch(contact.type){
			case 1:
			case 3:
				return 2;
			case 2:
				return 1;
			case 7:
				return 16;
			case 8:
				return 32;
			default:
				if(contact.attributes.hasValue((byte) 2)) 
					return 8;
				else if(contact.attributes.hasValue((byte) 3))
					return 4;
				else 
					return 1;
		
		}

	}
	
	public void toggleSelection(ContactEntry contact){
		int flags = RecipientCheckList.getItemFlags(contact);
		// A new entry stores the display name and the flags worked out above; toggling again
		// removes it.
		if(!selection.containsKey(contact.key)){
			AddressFlags item = new AddressFlags();
			item.label = contact.getDisplayName();
			item.flags = flags;
			selection.put(contact.key, item);
		}else{
			selection.remove(contact.key);
		}
	}

	public Object getValue(int idx){
		// Uses the same lookup as getItem but returns the raw record instead of a row.
		try{
			if(filter == null)
				return super.store.getRecordInRange(
					(byte)0, 1, Long.MAX_VALUE, idx);
			String query = ((TapTextBox)filter).getText();
			if(query == null || query.length() == 0)
				return super.store.getRecordInRange((byte)0,1,Long.MAX_VALUE,idx);
			long start = IndexedRecord.parseBase36(query);
			long end = IndexedRecord.parseBase36(query +"z");
			return super.store.getRecordInRange(
					(byte)0, start, end, idx);
		}catch(Exception e){
			
		}
		return null;
	}
	
	//copies selections back into the original hashtable
	public void saveSelection(){
		Enumeration em = selection.keys();
		// Clearing first means keys the user unchecked disappear from the caller's table.
		this.selectionOut.clear();
		while(em.hasMoreElements()){
			ObjectKey o = (ObjectKey)em.nextElement();
			this.selectionOut.put(o, selection.get(o));
		}
	}
}
