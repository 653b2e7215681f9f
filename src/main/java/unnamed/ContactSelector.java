/*
 * Lists contact records as check-box items and keeps a set of toggled contact keys that decides
 * each box's state. Outside filtering mode a toggled key inverts the record's stored 0x40 flag on
 * screen; in filtering mode every untoggled contact shows checked. applyPending writes the shown
 * state back into differing records and clears the selection. size and getValue limit records to a
 * key range built from the optional search box text, so item indexes are positions inside that
 * range.
 */
package unnamed;

import java.util.Vector;

public class ContactSelector extends BaseRecordStore {

	private boolean filtering = false;
	/**
	 * toggleSelection adds a key when absent and removes it when present, so two toggles restore
	 * the original state.
	 */
	private Vector selected = new Vector();
	private SearchBox searchField;
	private byte searchType = 0;

	protected ContactSelector(RecordIndex storeName) {
		super(storeName);
	}

	public Item2 load(IndexedRecord record) {
		ContactEntry contact = (ContactEntry) record;
		CheckBoxItem item = new CheckBoxItem(-1, contact.name + "  ("
				+ contact.attributes.getString((byte) 2) + ")");
		// The box shows matchesFilter rather than the raw flag, so pending toggles are visible
		// before applyPending stores them.
		item.setChecked(matchesFilter(contact));
		item.setValue(19);
		item.setSelectionMode(MenuScreen.DEFAULT_FLAG.intValue() | 2);
		return item;
	}

	public int getCount() {
		// In filtering mode 50 records with 3 toggled keys give 47; otherwise only the toggled
		// keys are counted.
		if (filtering) {
			return super.store.getCount() - selected.size();
		}
		return selected.size();
	}

	public void setFiltering(boolean flag) {
		filtering = flag;

		selected.removeAllElements();
	}

	public void toggleSelection(ContactEntry contact) {
		ObjectKey key = contact.key;
		if (selected.contains(key)) {
			selected.removeElement(key);
		} else {
			selected.addElement(key);
		}
	}

	public boolean matchesFilter(ContactEntry contact) {
		if (filtering) {
			if (!selected.contains(contact.key)) {
				return true;
			}
			return false;
		}

		// Example: a contact with the 0x40 bit and no toggle returns true, and toggling it makes
		// it return false.
		boolean deleted = (64 == (contact.flags & 0x40));

		if (selected.contains(contact.key)) {
			return !deleted;
		}
		return deleted;
	}

	public void applyPending() {
		try {
			// Records are visited from the last index down; a failed write is printed and the loop
			// moves on.
			for (int i = super.store.getCount() - 1; i >= 0; i--) {
				ContactEntry contact = (ContactEntry) super.store.getRecordAt(i);

				boolean deleted = (64 == (contact.flags & 0x40));
				// Only contacts whose shown state differs from the stored flag are written, with the
				// flag flipped to the shown state.
				if (deleted != matchesFilter(contact)) {
					contact.flags ^= 0x40;
					try {
						((SortedRecordStore) getStore()).addRecord(contact);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Reached only if the loop did not throw.
			setFiltering(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Item2 getItem(int index) {
		if (size() == 0)
			return null;
		return load((IndexedRecord) getValue(index));
	}


	public Object getValue(int index) {
		try {
			// These bounds must match size(), so an index below size() addresses the same range.
			if (null != searchField) {
				String filter = ((TapTextBox) searchField).getText();
				if (null != filter && 0 != filter.length()) {
					// Records whose key lies between the filter text and the filter text followed by "z".
					long low = IndexedRecord.parseBase36(filter);
					long high = IndexedRecord.parseBase36(filter + "z");
					return super.store.getRecordInRange(searchType, low, high, index);
				}
			}
			// With no search text the range runs from 1 to Long.MAX_VALUE.
			return super.store.getRecordInRange(searchType, 1, Long.MAX_VALUE, index);
		} catch (Exception e) {
			Log.log("PhonebookButtonFactory.getRawObject(" + index + ") caught exception " + e);
			e.printStackTrace();
		}
		return null;
	}

	public void setSearch(SearchBox searchField, byte searchType) {
		this.searchField = searchField;
		this.searchType = searchType;
	}
	
	public int size() {
		if (null != searchField) {
			String filter = ((TapTextBox) searchField).getText();
			if (null != filter && 0 != filter.length()) {
				long low = IndexedRecord.parseBase36(filter);
				long high = IndexedRecord.parseBase36(filter + "z");
				return super.store.countInRange(searchType, low, high);
			}
		}
		return super.store.countInRange(searchType, 1, Long.MAX_VALUE);
	}



}
