package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of contacts with check boxes. Can be filtered; the keys of
 * the selected contacts are collected as listeners.
 */
public class GroupMemberList extends BaseRecordStore {
	
	private SearchBox filter;
	private Vector listeners = new Vector();
	private int feedType;
	
	/**
	 * @param type value given to every check box of the list.
	 */
	protected GroupMemberList(final RecordIndex view, int type) {
		super(view);
		this.feedType = type;
	}
	
	/**
	 * An empty filter text lists the same range as having no filter at all.
	 */
	public Item2 getItem(final int index) {
		try {
			if (null == this.filter) {
				// The range on index 2 starts at 1, so a record whose index-2 key is 0 or less is
				// never listed.
				return load(super.store.getRecordInRange((byte) 2, 
														  1L, Long.MAX_VALUE, index));
			} else {
				// The filter must be a TapTextBox. Any other SearchBox throws on this cast, and
				// the catch then returns null.
				final String value = ((TapTextBox) this.filter).getText();
				if ( null == value || 0 == value.length() ) {
					return load(super.store.getRecordInRange((byte) 2, 
							  1L, Long.MAX_VALUE, index));					
				}
				// Keys from the text up to the text plus "z" cover the entries that start with it.
				final long lowerKey = IndexedRecord.parseBase36(value);
				// 'z' upper-cases to the top digit weight, 36, in the slot after the text. A text
				// of 11 or more characters makes both bounds equal, because parseBase36 reads only
				// 11 characters.
				final long upperKey = IndexedRecord.parseBase36(value+"z");
				return load(super.store.getRecordInRange((byte) 2, 
						  lowerKey, upperKey, index));
			}
		} catch (final Exception e) {
			return null;
		}
	}
	
	public int size() {
		try {
			if (null == this.filter) {
				return super.store.countInRange((byte) 2, 1L, Long.MAX_VALUE );
			} else {
				final String filterValue = ((TapTextBox) this.filter).getText();
				if ( null == filterValue || 0 == filterValue.length() ) {
					return super.store.countInRange((byte) 2, 1L, Long.MAX_VALUE );
				} else {
					final long lower = IndexedRecord.parseBase36(filterValue);
					final long upper = IndexedRecord.parseBase36(filterValue+"z");
					return super.store.countInRange((byte) 2,
							 lower, upper);
				}
			}
		} catch (final Exception e) {
			// On any failure, including a filter that is not a TapTextBox, the count comes from
			// the base class instead.
			return super.size();
		}
	}

	public Item2 load(final IndexedRecord item) {
		// Only ContactEntry records can be shown. Any other record type throws here, and getItem
		// turns that into null.
		final ContactEntry c = (ContactEntry) item;
		
		String itemName = c.getDisplayName();
		// Icon 14 when the contact is present, 15 otherwise.
		final CheckBoxItem chb = new CheckBoxItem( App.messenger.isPresent(c.key) ? 14 : 15,
										   itemName);
		// The box is checked when the contact's key is among the listeners, so checks survive item
		// reloads.
		chb.setChecked(listeners.contains(c.key));
		chb.setValue(feedType);
		return chb;
	}
	
	/**
	 * Set the filter which only allows contacts whose key lies between
	 * the filter value and the filter value followed by "z". Null means not filtering.
	 */
	public void setFilter(final SearchBox filter) {
		this.filter = filter;
	}
	
	/**
	 * Adds the key to the listeners, or takes it out when it is already there (its box unticked).
	 */
	public void addListener(final ObjectKey key) {
		// Vector compares by equals, so ObjectKey equality decides whether this adds or removes.
		if (!listeners.removeElement(key)) {
			listeners.addElement(key);
		}
	}
	
	/**
	 * Retrieves an enumeration of the listeners' keys.
	 */
	public Enumeration getListeners() {
		return listeners.elements();
	}

	/**
	 * Returns a contact as an object.
	 */
	public Object getValue(final int index) {
		try {
			if (null == this.filter) {
				// These are the same ranges as in getItem and size, so one index picks the same
				// record in all three.
				return super.store.getRecordInRange((byte) 2, 1L, Long.MAX_VALUE, index);
			} else {
				final String value = ((TapTextBox) this.filter).getText();
				if ( null == value || 0 == value.length() ) {
					return super.store.getRecordInRange((byte) 2, 1L, Long.MAX_VALUE, index);
				}
				final long lowerKey = IndexedRecord.parseBase36(value);
				final long upperKey = IndexedRecord.parseBase36(value+"z");
				return super.store.getRecordInRange((byte) 2, 
						  lowerKey, upperKey, index);
			}
		} catch (final Exception e) {
			return null;
		}
	}

}
