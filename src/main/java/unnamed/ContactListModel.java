package unnamed;

/**
 * The contacts store listed by one of its name indexes (0 all, 2 friends, 5 groups, 8 online),
 * narrowed to the names that start with the search box text when one is set. A contact row opens
 * the contact card and a group row the group's manage screen.
 */
public class ContactListModel extends BaseRecordStore {

	private byte contactType = 0;
	private int groupIcon = -1;
	private String emptyMessage = null;
	private SearchBox provider = null;

	public ContactListModel(RecordIndex contacts) {
		super(contacts);
	}

	/** Chooses the index to list: 0 all, 2 friends, 5 groups, 8 online. */
	public void setContactType(byte type) {
		contactType = type;
	}

	public void setGroupIcon(int icon) {
		groupIcon = icon;
	}

	/** Sets the hint shown as the only row while the list is empty. */
	public void setEmptyMessage(String message) {
		emptyMessage = message;
	}

	public void setProvider(SearchBox box) {
		provider = box;
	}

	/** The search text, or null when there is none. */
	private String filterText() {
		String text = provider == null ? null : provider.getText();
		return text == null || text.length() == 0 ? null : text;
	}

	private int count() {
		String text = filterText();
		if (text == null) {
			// The lower bound of 1 leaves out records whose value is 0. ContactEntry gives 0 to
			// contacts that don't belong in a filtered index.
			return store.countInRange(contactType, 1L, Long.MAX_VALUE);
		}
		// The range starts at the search text's value instead of 1, so the filter replaces the
		// lower bound.
		return store.countInRange(contactType, IndexedRecord.parseBase36(text), IndexedRecord.parseBase36(text + "z"));
	}

	public Object getValue(int index) {
		try {
			String text = filterText();
			if (text == null) {
				return store.getRecordInRange(contactType, 1L, Long.MAX_VALUE, index);
			}
			return store.getRecordInRange(contactType, IndexedRecord.parseBase36(text),
					IndexedRecord.parseBase36(text + "z"), index);
		} catch (Exception e) {
			// Any store failure gives a null value, and getItem turns that into a null row.
			return null;
		}
	}

	public int size() {
		int count = count();
		// With a hint set, an empty list reports one row: count 0 gives size 1.
		return count == 0 && emptyMessage != null ? 1 : count;
	}

	public Item2 getItem(int index) {
		// Uses the same condition as size, so row 0 is the hint exactly when size counted it.
		if (emptyMessage != null && count() == 0) {
			return index == 0 ? new EmptyRow(emptyMessage) : null;
		}
		Object value = getValue(index);
		return value == null ? null : load((IndexedRecord) value);
	}

	/**
	 * The level holds the menu bits of the contact screens: 2048 add contacts, 2 edit, 4 message,
	 * 16384 SMS, 8192 email, 8 view profile, 16 block, 32 unblock, 64 delete; and of the groups
	 * screen: 1024 add group, 128 manage, 4 message, 256 rename, 512 delete.
	 */
	public Item2 load(IndexedRecord record) {
		ContactEntry c = (ContactEntry) record;
		// Types 1 and 3 are the same group types that index 5 lists.
		boolean group = c.type == 1 || c.type == 3;
		// Screen 15 is the group manage screen and 7 the contact card, in the numbering of
		// DirectScreenFactory.
		int command = RequestRegistry.getInstance().register(ScreenFactory.createScreen(group ? 15 : 7), c, 1);
		MenuItem item = new MenuItem(command, c.getDisplayName(), "", group ? groupIcon : TabIcons.getTabIndexFor(c));
		int level = MenuScreen.DEFAULT_FLAG.intValue() | 2048 | 4;
		if (group) {
			level |= 1024 | 128 | 256 | 512;
		} else {
			level |= 2 | 64;
			// A contact saved from the edit screen keeps an empty number or address.
			if (filled(c, (byte) 2)) {
				level |= 16384;
			}
			if (filled(c, (byte) 3)) {
				level |= 8192;
			}
			// Only app users have a profile and can be blocked; flag bit 8 marks a blocked one.
			if (c.type == 2) {
				// Exactly one of block (16) or unblock (32) is offered, depending on flag bit 8.
				level |= 8 | ((c.flags & 8) == 0 ? 16 : 32);
			}
		}
		item.setLevel(level);
		return item;
	}

	/**
	 * A null or empty value both count as absent.
	 */
	private static boolean filled(ContactEntry c, byte attribute) {
		String value = c.attributes.getString(attribute);
		return value != null && value.length() > 0;
	}

	/** The empty-list hint; its level shows the "add contact group" entry (4096). */
	private static class EmptyRow extends TextPanel implements Countable {
		EmptyRow(String text) {
			super(0, 0, Layout.margin, -1, text);
		}

		public int getCount() {
			return MenuScreen.DEFAULT_FLAG.intValue() | 4096;
		}
	}
}
