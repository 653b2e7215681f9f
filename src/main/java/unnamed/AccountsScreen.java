package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * Lists the stored transports of type 1 as menu items, each opening screen 0 with its record.
 */
public class AccountsScreen extends Screen implements ButtonLabels {

	public int getMode() {
		return 0x33;
	}

	public String getTitle() {
		return "Accounts";
	}

	protected void onBuild(int screenMode, Object context) {
		int itemCount;
		int screenCode;
		MenuItem item;

		itemCount = App.messenger.store.getCount();
		try {
			if (false) {
				throw new IOException();
			}

			for (int i = 0; i < itemCount; i++) {
				StoredTransport connection = (StoredTransport) App.messenger.store.getItem(i);

				// Only type 1 entries carry an AccountRecord; other types are skipped.
				if (connection.type == 1) {
					StoredEntry record = (StoredEntry) connection.wrapped;
					screenCode = ConnectionRegistry2.getInstance().registerWithData(ScreenFactory.createScreen(0), record, 1);
					item = new MenuItem(screenCode, record.footer, "", TabIcons.getTabPosition(record.sizeBytes));
					getContentArea().add(item);
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onCommand(int i) {
		switch (i) {
			case 10:
				// Select forwards an activate press to the highlighted menu item.
				getContentArea().getMenu().handleKey(0, 8, App.canvas);
				break;
			case 11:
				Navigator2.getInstance().show(1);
				Navigator2.getInstance().show(App.canvas);
				break;
		}
	}

	protected void onDispose(int resultFlag) {
	}

	public int getLeftCommand() {
		return 11;
	}

	public String getLeftLabel() {
		return "Back";
	}

	public int getRightCommand() {
		return 10;
	}

	public String getRightLabel() {
		return "Select";
	}
}
