/*
 * Builds the user's own details page. It shows a summary list from the stored profile, and menu
 * entries for viewing the profile, login status, SMS and e-mail (the last two only when the
 * account settings hold them). It also adds one entry per stored Blog and one for Add Service.
 * Each entry carries an item id that onCommand switches on, plus a level flag that the popup
 * command list reuses. accounts and firstAccountIndex, both filled by addAccountItems, let command
 * 7 turn the focused row back into its Blog. If the profile or settings fail to load, onBuild
 * stops before adding anything.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class MyDetailsScreen extends Screen {

    private Vector commands;
    private Profile profile;
    private AccountSettings settings;
    Vector accounts;
    int firstAccountIndex;

    public int getMode() {
        return 12;
    }

    public String getTitle() {
        return "my details";
    }

    protected void onBuild(final int mode, final Object data) {

        final Session session = Session.getInstance();
        final ScrollingObjectPlane contentArea = getContentArea();

        // build profile:
        try {
            profile = App.messenger.loadProfile();
            settings = App.messenger.loadAccount();
        } catch (Exception e) {
            e.printStackTrace();
            MessengerMidlet.showInfo("Oops, an error occured!");
            return;
        }
        Vector rows = new Vector(5);
        rows.addElement(new ListItem(new Integer(14)));
        rows.addElement(new ListItem(profile.getDisplayName(), AppFont.SMALL_BOLD));
        // Profile status values 4 and 5 are shown only when present; value 5 is preceded by a
        // second ListItem built from a number.
        if (profile.status.hasValue((byte)4)) {
            rows.addElement(new ListItem(profile.status.getString((byte) 4)));
        }
        if (profile.status.hasValue((byte)5)) {
            rows.addElement(new ListItem(new Integer(13)));
            rows.addElement(new ListItem(profile.status.getString((byte) 5)));
        }

        if (rows.size() > 0) {
            final RowList mainList = new RowList(rows, true, true);
            contentArea.addItem(mainList);
        }

        // end of main list
        contentArea.addItem(new Divider());

        // view full profile:
        addMenuItem(contentArea, 3, 2, 12, "View Profile");

        // status:
        final int cid;
        // The status entry's command is chosen once, at build time, from the connection state: 14
        // when connected, 15 otherwise.
        if (App.messenger.isConnected()) {
            cid = 14;
        } else {
            cid = 15;
        }
        addMenuItem(contentArea, 4, 8, cid, session.getLoginName());

        // new sms:
        if (settings.settings.hasValue((byte)2)) {
            addMenuItem(contentArea, 5, 16, 6, settings.settings.getString((byte) 2));
        }

        // new email:
        if (settings.settings.hasValue((byte)3)) {
            addMenuItem(contentArea, 6, 32, 5, settings.settings.getString((byte) 3));
        }

        // list local accounts:
        addAccountItems();
        contentArea.addItem(new Divider());

        addMenuItem(contentArea, 1, 128, 95, "Add Service");

        // application menu:
        commands = new Vector();
        // Popup entries are {command id, label, level flag}. Their flags match the menu rows by
        // value: 2 View Profile, 128 Add Service, 16 SMS, 32 e-mail, 8 status and 4 the account
        // rows.
        commands.addElement(new Object[]{new Integer(3), "View Profile", new Integer(2)});
        commands.addElement(new Object[]{new Integer(1), "Select", new Integer(128)});
        commands.addElement(new Object[]{new Integer(5), "New SMS", new Integer(16)});
        commands.addElement(new Object[]{new Integer(6), "New Email", new Integer(32)});
        commands.addElement(new Object[]{new Integer(4), "Send message", new Integer(8)});
        commands.addElement(new Object[]{new Integer(7), "New message", new Integer(4)});
        commands.addElement(MenuScreen.SEPARATOR);
        commands.addElement(new Object[]{new Integer(2), "Edit services", new Integer(4)});
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        bottomBar.popup.setItems(commands);
    }

    private void addMenuItem(final ScrollingObjectPlane contentArea2, final int itemId, final int flag,
            final int commandId, final String label) {
        // The item id is the first constructor argument and the command the last; the level is the
        // given flag ORed with the default flag.
        final MenuItem item = new MenuItem(itemId, label, "", commandId);
        item.setLevel(flag | MenuScreen.DEFAULT_FLAG.intValue());
        contentArea2.addItem(item);
    }

    private void addAccountItems() {
        accounts = new Vector();
        // Records where the Blog rows start, as the row count before any are added.
        firstAccountIndex = getContentArea().size();

        final RecordIndex records = App.messenger.transports;
        final int count = records.getCount();
        // Only records wrapping a Blog add both a vector entry and a row, in the same order, so
        // row firstAccountIndex + n holds accounts[n]. Example: with eight rows above, the third
        // Blog is row 10. A record that throws while being read is skipped.
        for (int i = 0; i < count; i++) {
            try {
                final StoredTransport stored = (StoredTransport) records.getRecordAt(i);
                if (stored.wrapped instanceof Blog) {
                    final Blog blog = (Blog) stored.wrapped;
                    accounts.addElement(blog);
                    final String label = blog.describe();
                    addMenuItem(contentArea, 7, 4, 94, label);
                }
            } catch (Exception e) {
            }
        }
    }

    public void onCommand(final int commandId) {
        switch (commandId) {
            case 1:
                Navigator.getInstance().pushScreen(new TransportsScreen("Add Services"), 1, App.canvas);
                break;
            case 3: {
                // Opens a message to the user's own object key, taken from the messenger settings.
                sendMessage(new ObjectKey(App.messenger.settings.appId,
                    App.messenger.settings.instId, App.messenger.settings.objectId));
                break;
            }
            case 4: {
                // Commands 4, 5 and 6 start a conversation with the user's own session, using
                // kinds 1, 2 and 4 respectively.
                sendRequest((byte) 1);
                break;
            }
            case 5: {
                sendRequest((byte) 2);
                break;
            }
            case 6: {
                sendRequest((byte) 4);
                break;
            }
            case 7: {
                // edit the selected account:
                createDialog((ContactEntry) null).addBlogPost((Blog) accounts.elementAt(getContentArea().getFocus() - firstAccountIndex));
                break;
            }
            case 2: {
                // open services screen:
                Navigator.getInstance().pushScreen(ScreenFactory.createScreen(25), 1, App.canvas);
                break;
            }
        }
    }

    private void sendRequest(final byte kind) {

        // compose a message:
        final Session session = Session.getInstance();
        // The recipient's ids are the current session's; the shown name comes from the profile
        // loaded in onBuild.
        final Recipient destination = new Recipient((byte) 0, session.appId, session.instId, session.objectId, kind, (byte) 0);
        destination.setDisplayName(profile.getDisplayName());

        // initiate a conversation:
        createDialog((ContactEntry) null).addEnvelopes(new Recipient[]{destination}, null);
    }

    /**
     * commands is null if onBuild returned early.
     */
    protected void onDispose(final int mode) {
        if (commands != null) {
            commands.removeAllElements();
        }
        commands = null;
        profile = null;
        settings = null;
    }
}
