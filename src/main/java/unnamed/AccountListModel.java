/*
 * Turns the messenger's stored transport records into the rows of the account list.
 * `getRecordCount` and `getValue` read the shared transports store on every call, so `size` and
 * `getItem` always follow the current record count. `size` adds a number of fixed rows chosen by
 * `mapSortOrder`, and `getItem` decides from the same count whether an index is a fixed row or a
 * record. `buildItem` makes each record row and registers a screen for that account.
 */
package unnamed;

public class AccountListModel implements SelectableList {

	private SortedRecordStore source;

	protected AccountListModel() {
		// The transports store is read live rather than copied, so adding or removing records
		// changes what the next `size` and `getItem` calls return.
		this.source = App.messenger.transports;
	}

	/**
	 * Gives the number of fixed rows for a record count. Zero records gives 3 (add entry, divider,
	 * hint text), one record gives 0, and two or more give 2 (the All entry and a divider).
	 */
	public static int mapSortOrder(int sortType) {
		if (sortType == 0) {
			return 3;
		}

		if (sortType == 1) {
			return 0;
		}

		return 2;
	}

	public Item2 getItem(int index) {
		int count = getRecordCount();
		Item2 listItem = null;
		int itemFlags;

		// With no records only indexes 0 to 2 have rows; any other index returns null.
		if (count == 0) {
			if (index == 0) {
				listItem = new MenuItem(10, "Add account", "", -1);
			} else if (index == 1) {
				listItem = new Divider();
			} else if (index == 2) {
				listItem = new TextPanel(0, 0, Layout.margin, -1, "Add your IM account details and start using mobile IM straight away.");
			}
		} else if (count == 1) {
			listItem = buildItem((IndexedRecord) getValue(0));
		} else {
			// With two or more records, rows 0 and 1 are fixed, so for example index 5 shows
			// record 3.
			if (index == 0) {
				int screenCode = RequestRegistry.getInstance().register(ScreenFactory.createScreen(4), null, 1);
				listItem = new MenuItem(screenCode, "All", "", 55);
				// The All row's level is the default flag plus 0x10, with 0x20 added when
				// `isAllConnected` is true and 4 otherwise.
				itemFlags = MenuScreen.DEFAULT_FLAG.intValue() | 0x10;
				if (App.messenger.contactList.isAllConnected()) {
					itemFlags |= 0x20;
				} else {
					itemFlags |= 4;
				}
				((MenuItem) listItem).setLevel(itemFlags);
			} else if (index == 1) {
				listItem = new Divider();
			} else {
				listItem = buildItem((IndexedRecord) getValue(index - 2));
			}
		}

		return listItem;
	}

	public Item2 buildItem(IndexedRecord transport) {
		ImAccount account = (ImAccount) ((StoredTransport) transport).wrapped;
		// Registers screen code 4 with this account as its context; the All row registers the same
		// screen code with null.
		int screenCode = RequestRegistry.getInstance().register(ScreenFactory.createScreen(4), account, 1);
		MenuItem item = new MenuItem(screenCode, account.networkName, "", new int[]{TabIcons.getTabIndexFor(account.iconSet, account.key), TabIcons.getTabIconFor(account)});
		// Record rows start from the default flag plus 2 and 8; online accounts add 0x20 and 0x10,
		// and the rest add 4.
		int itemFlags = MenuScreen.DEFAULT_FLAG.intValue() | 2 | 8;
		if (App.messenger.contactList.isOnline(account.key)) {
			itemFlags |= 0x20 | 0x10;
		} else {
			itemFlags |= 4;
		}

		item.setLevel(itemFlags);
		return item;
	}

	public Object getValue(int index) {
		try {
			// Looks up the record by position in index 2, within the range 1 to 1; any failure in
			// the lookup yields null instead of an exception.
			return source.getRecordInRange((byte) 2, 1L, 1L, index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Gets the total number of records in the list.
	 * 
	 * @return the total number of records
	 */
	public int getRecordCount() {
		return source.countInRange((byte) 2, 1L, 1L);
	}

	public int size() {
		int count = getRecordCount();
		// Worked example: 5 records give 5 + 2 = 7 rows, and 0 records give 0 + 3 = 3 rows.
		return count + mapSortOrder(count);
	}
}
