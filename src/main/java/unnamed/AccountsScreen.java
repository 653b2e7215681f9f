/*
 * Shows one menu row for each stored transport whose `typeCode` is 1, each registered to screen
 * code 0 with its account as context. Select passes a select action to the focused row, and Back
 * pops this screen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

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

		// The count is taken once before the loop, and records are read by position up to that
		// count.
		itemCount = App.messenger.transports.getCount();
		try {
			if (false) {
				throw new IOException();
			}

			for (int i = 0; i < itemCount; i++) {
				StoredTransport connection = (StoredTransport) App.messenger.transports.getRecordAt(i);

				// Only type 1 transports wrap an `ImAccount`; all other types are skipped.
				if (connection.typeCode == 1) {
					ImAccount record = (ImAccount) connection.wrapped;
					screenCode = RequestRegistry.getInstance().register(ScreenFactory.createScreen(0), record, 1);
					item = new MenuItem(screenCode, record.networkName, "", TabIcons.getTabPosition(record.iconSet));
					getContentArea().addItem(item);
				}
			}
		} catch (IOException e) {
			// A failure stops the loop, but the rows already added stay on the screen.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCommand(int i) {
		switch (i) {
			case 10:
				// Select is forwarded as action 8 to the focused row, the same action a row
				// receives from its own key handling.
				getContentArea().getItem().handleKey(0, 8, App.canvas);
				break;
			case 11:
				// Back removes one level and redraws whatever screen is now on top.
				Navigator.getInstance().pop(1);
				Navigator.getInstance().updateTop(App.canvas);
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
