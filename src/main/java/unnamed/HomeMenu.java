package unnamed;

/**
 * The main menu shown once connected, offering sign up or login.
 *
 */
public class HomeMenu extends Screen implements ButtonLabels {

    protected void onDispose(int mode) {
        // do nothing
    }

    /**
     * All three panels share the same margin and width. Only the two MenuItems stay interactive.
     */
    protected void onBuild(int mode, Object data) {
        // create main menu...
        TextPanel text1 = new TextPanel(margin, 0, DeviceProfile.screenHeight - Layout.width, -1, MessageFormat.connectedMessage);
        TextPanel text2 = new TextPanel(margin, 0, DeviceProfile.screenHeight - Layout.width, -1, MessageFormat.mainPrompt);
        TextPanel help = new TextPanel(margin, 0, DeviceProfile.screenHeight - Layout.width, -1, MessageFormat.loginHelp);
        text1.setInteractive(false); text2.setInteractive(false); help.setInteractive(false);
        MenuItem item1 = new MenuItem(2, MessageFormat.signUp, "", 11);
        MenuItem item2 = new MenuItem(1, MessageFormat.loginLabel, "", 14);
        getContentArea().addItem(text1);
        getContentArea().addItem(text2);
        getContentArea().addItem(item1);
        getContentArea().addItem(item2);
        getContentArea().addItem(help);
        // Focus stops at the first and last items instead of wrapping.
        getContentArea().setWrapping(false);

    }

    /**
     * 1 opens screen 26, 2 opens screen 41, and 3 forwards selection to the content view. Other
     * values are ignored.
     */
    public void onCommand(int num) {
        switch (num) {
            case 1:
                Screen scr = ScreenFactory.createScreen(26);
                Navigator.getInstance().pushScreen(scr, 1, App.canvas);
                break;
            case 2:
                Screen scr2 = ScreenFactory.createScreen(41);
                Navigator.getInstance().pushScreen(scr2, 1, App.canvas);
                break;
            case 3:
                getContentArea().getItem().handleKey(0, 8, App.canvas);
                break;
            default:
                // invalid option
                break;
        }
    }

    /**
     * Gets the command to select for the right soft button.
     *
     * @return the right command
     */
    public int getRightCommand() {
        // The right soft key sends 3, which handleCommand passes to the content view.
        return 3;
    }

    /**
     * Gets the label to show for the right soft button.
     *
     * @return the right label
     */
    public String getRightLabel() {
        return "Select";
    }

    /**
     * Gets the command to select for the left soft button.
     *
     * @return the left command
     */
    public int getLeftCommand() {
        // -2 has no case in handleCommand, so it would fall to the default branch there.
        return -2;
    }

    /**
     * Gets the label to show for the left soft button.
     *
     * @return the left label
     */
    public String getLeftLabel() {
        return "Exit";
    }

    /**
     * Gets the title for the menu.
     *
     * @return the title
     */
    public String getTitle() {
        return MessageFormat.connected;
    }

    /**
     * Gets a unique ID representing this screen's functionality.
     *
     * @return the mode
     */
    public int getMode() {
        // Mode 14 identifies this screen.
        return 14;
    }

    public void onTopOfStack() {
        super.onTopOfStack();
    }
}
