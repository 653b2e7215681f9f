package unnamed;

/**
 * Menu entry that toggles between connect and disconnect depending on the messenger state.
 */
class ConnectItem extends MenuItem {
    private final SettingsScreen owner;

    ConnectItem(SettingsScreen owner, int id, String label, String trailingText, int iconId) {
        super(id, label, trailingText, iconId);
        this.owner = owner;
    }

    /**
     * Relabelled on every paint so the text and command follow the current connection state.
     */
    public void paint(Graphics2 g, boolean focused, StackCanvas canvas) {
        layout();
        super.paint(g, focused, canvas);
    }

    private void layout() {
        String text;
        if (App.messenger.isConnected()) {
            text = "Disconnect Talkabout now";
            setCommand(3);
        } else {
            text = "Connect to Talkabout now";
            setCommand(2);
                            }
        // The row's text line is rebuilt by setY, so a new label is laid out again to show.
        if (!text.equals(label)) { setLabel(text); setY(getY()); }
    }
}
