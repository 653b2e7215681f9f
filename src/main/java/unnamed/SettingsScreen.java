package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Settings, screen 39 (the ring menu's Settings): the new-message alert (tone and vibration),
 * privacy, and the connection. Alerts and privacy are kept by Save (command 4); the connection
 * items act at once: connect (2) or disconnect (3) now, and the HTTP or socket choice.
 */
public class SettingsScreen extends Screen implements ResultListener {

    private static final String[] TONES = {"Off", "Quiet", "Loud"};
    /** Session.toneVolume for each entry of TONES. */
    private static final int[] VOLUMES = {0, 50, 100};
    private static final String[] AUDIENCES = {"Just me", "Friends", "Everyone"};
    /** Questions for PrivacySettings presence, profile, discovery and msisdn, in that order. */
    private static final String[] PRIVACY_QUESTIONS = {"Who can see when I'm online?",
            "Who can see my profile?", "Who can find me?", "Who can see my phone number?"};

    private Vector items;
    private TapTextBox toneField;
    private CheckBoxItem vibrateField;
    private TapTextBox[] privacyFields;

    public int getMode() {
        return 94;
    }

    public String getTitle() {
        return "settings";
    }

    protected void onBuild(int mode, Object data) {
        Session session = Session.getInstance();

        addHeading("New message alert");
        getContentArea().addItem(toneField = new TapTextBox(TONES, -1, "Tone"));
        int tone = 0;
        // Picks the first volume at least as large as the saved one, so 30 shows Quiet and
        // anything above 50 shows Loud.
        while (tone < VOLUMES.length - 1 && VOLUMES[tone] < session.toneVolume) {
            tone++;
        }
        toneField.setPopupResult(tone);
        getContentArea().addItem(vibrateField = new CheckBoxItem("Vibrate"));
        // Any vibrateMode above 0 shows as checked; Save writes back only 0 or 3.
        vibrateField.setChecked(session.vibrateMode > 0);

        getContentArea().addItem(new Divider());
        privacyFields = new TapTextBox[PRIVACY_QUESTIONS.length];
        for (int i = 0; i < privacyFields.length; i++) {
            addHeading(PRIVACY_QUESTIONS[i]);
            getContentArea().addItem(privacyFields[i] = new TapTextBox(AUDIENCES, -1, PRIVACY_QUESTIONS[i]));
            // The saved byte is used directly as the popup index, so each value must be 0, 1 or 2.
            privacyFields[i].setPopupResult(session.privacy[i]);
        }
        // Tapping Save issues command 4, handled in onCommand.
        getContentArea().addItem(new MenuItem(4, "Save", "", 7));

        getContentArea().addItem(new Divider());
        addHeading("Connection");
        getContentArea().addItem(new ConnectItem(this, 2, "", "", 94));
        SocketSwitchChoice connection = new SocketSwitchChoice(this, new String[] {"HTTP", "Socket"}, -1, "Connection");
        getContentArea().addItem(connection);
        // true selects index 1, "Socket"; false selects "HTTP".
        connection.setPopupResult(session.socketModeFlag ? 1 : 0);

        // The soft-key popup list; it is installed in onTopOfStack, not here.
        items = new Vector();
        items.addElement(new Object[] {new Integer(4), "Save", MenuScreen.DEFAULT_FLAG});
        items.addElement(MenuScreen.SEPARATOR);
    }

    private void addHeading(String text) {
        TextPanel heading = new TextPanel(0, 0, Layout.margin, -1, text);
        heading.setFont(AppFont.SMALL_BOLD);
        getContentArea().addItem(heading);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        // Installed again on every return to the top. items is null after onDispose until onBuild
        // runs again.
        bottomBar.popup.setItems(items);
    }

    public void onCommand(int command) {
        switch (command) {
            case 2:
                App.messenger.connect(this);
                ((Canvas) App.canvas).repaint();
                break;
            case 3:
                App.messenger.connection.disconnect();
                ((Canvas) App.canvas).repaint();
                break;
            case 4: {
                Session session = Session.getInstance();
                // The popup index selects from VOLUMES, so Quiet saves 50.
                session.toneVolume = VOLUMES[toneField.getPopupResult()];
                session.vibrateMode = vibrateField.isChecked() ? 3 : 0;
                for (int i = 0; i < privacyFields.length; i++) {
                    session.privacy[i] = (byte) privacyFields[i].getPopupResult();
                }
                // Saved before sending, so the local choices are kept even when the send below
                // fails.
                Session.save();
                // The settings object is keyed by the user's own appId, instId and objectId.
                PrivacySettings privacy = new PrivacySettings(new ObjectKey(session.appId, session.instId, session.objectId));
                privacy.presence = session.privacy[0];
                privacy.profile = session.privacy[1];
                privacy.discovery = session.privacy[2];
                privacy.msisdn = session.privacy[3];
                try {
                    App.messenger.sendPacket(privacy);
                } catch (Exception e) {
                    MessengerMidlet.showInfo("Your settings are saved, but your privacy choices could not be sent. Give it another try later.");
                    // Returning here skips the "Settings saved." message.
                    return;
                }
                MessengerMidlet.showError("Settings saved.");
                break;
            }
        }
    }

    /** The link opens again in the chosen mode (a new protocol reads Session.socketModeFlag). */
    private void setSocketMode(boolean socket) {
        Session.getInstance().socketModeFlag = socket;
        Session.save();
        // Disconnecting before connecting makes the new link read the flag that was just saved.
        App.messenger.connection.disconnect();
        App.messenger.connect(this);
    }

    /** Connection choice 0: stay on HTTP, dropping any switch to socket. */
    static void discardChanges(SettingsScreen owner) {
        owner.setSocketMode(false);
    }

    /** Any other connection choice: switch to socket; the protocol falls back to HTTP if it fails. */
    static void saveChanges(SettingsScreen owner) {
        owner.setSocketMode(true);
    }

    /** Connect now: the link is up. */
    public void onResult(Object result) {
        ((Canvas) App.canvas).repaint();
    }

    public void onError(byte status, String message) {
        // The status code is ignored; only the message is shown.
        MessengerMidlet.showInfo("Could not connect: " + message);
    }

    protected void onDispose(int mode) {
        // Drops the references; onBuild creates the fields again.
        items = null;
        toneField = null;
        vibrateField = null;
        privacyFields = null;
    }
}
