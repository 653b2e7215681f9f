package unnamed;

import java.io.IOException;

/**
 * Used to update your status.
 * There are two edit boxes, status and location (140 characters each),
 * followed by a title and the recent updates of the live feed.
 */
public class StatusComposer extends BaseRecordStore {
	
	/**
	 * Message id given to the status editbox.
	 */
	private final int statusValue;
	
	/**
	 * Message id given to the location editbox.
	 */
	private final int locationValue;
	
	private final int icon;
	
	public final TapTextBox statusField;
	
	public final TapTextBox locationField;

	/**
	 * Creates the editboxes, but does not set their values.
	 * @param view
	 * @param statusField
	 * @param locationField
	 * @param icon
	 */
	public StatusComposer(final RecordIndex view,
			final int statusField, final int locationField, final int icon) {	
		super(view);
		statusValue = statusField;
		locationValue = locationField;
		// statuses can be 140 chars in size
		this.statusField = new TapTextBox(15, 140, 0, "What are you doing?", null, null, false);
		this.statusField.setMessageId(statusValue);
		if (DeviceProfile.deviceType == 0) {
			this.statusField.setTitle("Your friends will see this update in their live feed");
		} else {
			this.statusField.setTickerText("Your friends will see this update in their live feed");
		}
		this.locationField = new TapTextBox(13, 140, 0,
				"Where are you now?", null, null, false);
		this.locationField.setMessageId(locationValue);
		this.icon = icon;
	}

	/**
	 * Indexes 0 to 2 are the two edit boxes and the title, so index 3 maps to record 0 of store 5.
	 */
	public Object getValue(int index) {
		try {
			return super.store.getRecord((byte) 5, index - 3);
		} catch (final Exception e) {
			return null;
		}
	}
	
	/**
	 * The number of items in the recent updates store, plus three
	 * spaces for the two editboxes and a title spot.
	 */
	public int size() {
		return super.store.getCount() + 3;
	}
	
	public Item2 getItem(final int index) {
		final boolean online = App.messenger.isConnected();
		switch (index) {
		case 0:
			// The box style follows the online state each time the item is fetched.
			this.statusField.setBoxStyle(online ? 14 : 15);
			// The profile's stored status text replaces whatever is in the box on every fetch; an
			// IOException leaves the box as it is.
			try {
				final Profile p = App.messenger.loadProfile();
				if (p.status.hasValue((byte) 4)) {
					this.statusField.setText(p.status.getString((byte) 4));
				}
			} catch (final Exception e) {	}
			return this.statusField;
		case 1:
			try {
				final Profile p = App.messenger.loadProfile();
				if (p.status.hasValue((byte) 5)) {
					this.locationField.setText(p.status.getString((byte) 5));
				}
			} catch (final Exception e) {	}
			return this.locationField;
		case 2:
			String statusString;
			if (!online) {
			    statusString = "You are offline";
			} else if (LiveFeedEntry.canNotify()) {
				statusString = "Connecting live feed...";
			} else {
			    statusString = "What's happening now";				
			}
			final TextItem statusItem = new TextItem(statusString, 
											   		 Layout.halfWidth, 0, AppFont.SMALL_PLAIN, 0x696969);
			statusItem.setWidth(Layout.margin);
			statusItem.setCentered(true);
			return statusItem;
		default: 
			// Throws a ClassCastException if the store record is not a LiveFeedEntry.
			return load((LiveFeedEntry) getValue(index));
		}
	}

	public Item2 load(final IndexedRecord item) {
		final LiveFeedEntry update = (LiveFeedEntry) item;
		
		String detail = "";
		// Only these feed types append a shortened detail to the prefix; the rest show the prefix
		// alone.
		if (update.type == 1 || 
			update.type == 2 ||
			update.type == 3 ||
			update.type == -1 ) {
			detail = TimeFormat.formatTimestamp(update.time);
		}
		
		final MenuItem menuUpdateItem = new MenuItem(icon, update.title, update.text + detail,
											   iconForFeed(update));
		menuUpdateItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue());
		if (update.type == -1) {
			menuUpdateItem.setSecondaryIconId(57);
		}
		return menuUpdateItem;
	}
	
	/**
	 * Any type not listed here throws IllegalArgumentException, which the list does not catch.
	 */
	private int iconForFeed(final LiveFeedEntry cr) {
		int retVal = 0;
		switch (cr.type) {
		case -4: {
			retVal = 44; 
			break;
		}
		case -2: 
		case -1 : {
			final ImAccount se = (ImAccount) App.messenger.contactList.cachedContacts.get(cr.target);
			// A key with no stored entry gets icon 0.
			if (null == se) {
				retVal = 0;
				break;
			}
			retVal = TabIcons.getTabIndexFor(se.iconSet, cr.target);
			break;
		}
		case 1:
		case 2:
		case 3: {
			if (App.messenger.isPresent(cr.key)) {
				retVal = 14; 
			} else {
				retVal = 15;
			}
			break;
		}
		case -3 : {
			retVal = 49;
			break;
		}
		default: {
			throw new IllegalArgumentException("Unknown feed type " + cr.type);
		}
		}
		
		return retVal;
	}
}
