/*
 * Shows details of one stored message: a sender row, a timestamp row, a divider and one row per
 * recipient, plus a popup of actions. onBuild takes the message as its data and fills the content
 * area. onCommand maps the focused row back to the sender or a recipient to add it as a contact,
 * open its profile or start a new message. onTopOfStack installs the commands and onDispose drops
 * the references.
 */
package unnamed;

import java.util.Vector;

public class MessageDetailsScreen extends Screen {
    StoredMessage userInfo;
    Vector commands;

    public int getMode() {return 49;}

    public String getTitle() {return "details";}

    public void onCommand(int cmd) {
        int idx = getContentArea().getFocus();
        switch (cmd) {
            case 10:
                ObjectKey oid;
                byte type;
                String name;
                // Row 0 is the sender; rows 1 and 2 are the time and divider added in onBuild, so
                // recipient rows start at 3 and row 5 maps to recipients[2].
                switch (idx) {
                    case 0:
                        oid = userInfo.sender.contactId;
                        type = userInfo.sender.contactType;
                        name = userInfo.sender.displayName;
                        break;
                    default:
                        Recipient recipient = userInfo.recipients[idx - 3];
                        oid = recipient.oid;
                        type = recipient.type;
                        name = recipient.getDisplayLabel();
                        break;
                }
                try {
                    App.messenger.createContact(oid, type, null, name);
                    MessengerMidlet.showError("Contact added");
                } catch (Exception e) {
                    MessengerMidlet.showInfo("Adding that contact failed for some reason. Sorry!");
                }
                break;

            case 11: {
                // Forwards a synthetic key event (0, 8) to the focused row's own handler rather
                // than opening a screen here.
                getContentArea().getItem().handleKey(0, 8, App.canvas);
                break;
            }
            case 12: {
                Recipient recipient;
                switch (idx) {
                    case 0:
                        // The sender has no Recipient object, so one is built from its contact
                        // type and key parts, with both trailing bytes zero, and given the
                        // sender's name.
                        recipient = new Recipient(userInfo.sender.contactType, userInfo.sender.contactId.appId, userInfo.sender.contactId.instId, userInfo.sender.contactId.objectId, (byte) 0, (byte) 0);
                        recipient.setDisplayName(userInfo.sender.displayName);
                        break;
                    default:
                        recipient = userInfo.recipients[idx - 3];
                        break;
                }

                // A compose dialog is opened with no group and addressed to the single chosen
                // recipient.
                MessageCompose dialog = createDialog((ContactEntry) null);
                dialog.addEnvelopes(new Recipient[]{recipient}, null);
            }
            break;
        }
    }

    protected void onDispose(int reason) {
        userInfo = null;
        commands = null;
    }

    protected void onBuild(int mode, Object data) {
        final ScrollingObjectPlane plane = getContentArea();
        userInfo = (StoredMessage) data;

        final int id =
                RequestRegistry.getInstance().register(ScreenFactory.createScreen(44),
                        userInfo.sender.contactId, 1);

        final MenuItem userItem = new MenuItem(id, userInfo.sender.describe(), null, 38);
        userItem.setSecondaryIconId(TabIcons.getTabIndexFor(userInfo.sender));
        userItem.setLevel(MenuScreen.DEFAULT_FLAG.intValue());

        // Construct timestamp string
        long time = ((long) (userInfo.timestamp)) * 1000L;
        // The time formatted here is the stored seconds times 1000, cast to long first so large
        // values don't overflow int, e.g. 3,000,000 s gives 3,000,000,000 ms, past the int limit
        // of 2,147,483,647.
        final String date = TimeFormat.formatDayMonth(time);
        final String timeLabel = date + ", " + TimeFormat.formatTimeOrDate(time, true);
        final MenuItem timeItem = new MenuItem(timeLabel, null, -1);
        timeItem.setSecondaryIconId(20);

        plane.addItem(userItem);
        plane.addItem(timeItem);
        plane.addItem(new Divider());

        int len = userInfo.recipients.length;
        for (int i = 0; i < len; i++) {
            plane.addItem(buildContactItem(userInfo.recipients[i]));
        }
        commands = new Vector(4);
        commands.addElement(new Object[]{new Integer(10), "Add to contacts", new Integer(MenuScreen.DEFAULT_FLAG.intValue() | 2)});
        commands.addElement(new Object[]{new Integer(11), "View profile", MenuScreen.DEFAULT_FLAG});
        commands.addElement(new Object[]{new Integer(12), "New message", new Integer(MenuScreen.DEFAULT_FLAG.intValue() | 2)});
        commands.addElement(MenuScreen.SEPARATOR);
    }

    private MenuItem buildContactItem(Recipient slot) {
        MenuItem ci;
        int style;
        // For archived messages, a recipient whose deliveryMethod has bit 2 or bit 4 set becomes a
        // plain style-2 row with no registered request, e.g. 6 or 4 qualifies and 1 does not;
        // other rows register a request for screen 44 with the recipient key.
        if (userInfo.archived && ((slot.deliveryMethod & 4) > 0 ||
                (slot.deliveryMethod & 2) > 0)) {
            style = 2;
            ci = new MenuItem(slot.getDisplayLabel(), null, 37);
        } else {
            style = MenuScreen.DEFAULT_FLAG.intValue();
            int id = RequestRegistry.getInstance().register(ScreenFactory.createScreen(44),
                    slot.oid, 1);
            ci = new MenuItem(id, slot.getDisplayLabel(), null, 37);

        }
        ci.setLevel(style);
        ci.setSecondaryIconId(TabIcons.getTabIndexFor(slot));

        return ci;
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        bottomBar.popup.setItems(commands);
    }
}
