/*
 * Shows three fixed folder entries, inbox, drafts and sent, with a popup menu offering New message
 * and Select. Drafts and sent are the same screen type, 29, registered with the data 1 or 2; inbox
 * uses screen 10 with no data. The popup items are built in onBuild and handed to the bottom bar
 * each time the screen comes to the top, so onBuild has to run before onTopOfStack.
 */
package unnamed;

import java.util.Vector;

public class FoldersScreen extends Screen {

    private Vector items;

    public int getMode() {
        return 35;
    }

    public String getTitle() {
        return "folders";
    }

    protected void onBuild(final int mode, final Object data) {

        getContentArea().addItem(new MenuItem(
                RequestRegistry.getInstance().register(
                        ScreenFactory.createScreen(10),
                        1),
                "inbox",
                "",
                32));

        getContentArea().addItem(new MenuItem(
                RequestRegistry.getInstance().register(
                        ScreenFactory.createScreen(29),
                        new Integer(1),
                        1),
                "drafts",
                "",
                33));

        getContentArea().addItem(new MenuItem(
                RequestRegistry.getInstance().register(
                        ScreenFactory.createScreen(29),
                        new Integer(2),
                        1),
                "sent",
                "",
                34));

        items = new Vector();
        items.addElement(new Object[]{new Integer(2), "New message", MenuScreen.DEFAULT_FLAG});
        items.addElement(new Object[]{new Integer(1), "Select", MenuScreen.DEFAULT_FLAG});
        items.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        bottomBar.popup.setItems(items);
    }

    public void onCommand(final int commandId) {
        switch (commandId) {
            case 1: {
                // Select hands the focused entry a fixed key event, so choosing it from the popup
                // acts on that entry.
                getContentArea().getItem().handleKey(-1, 8, App.canvas);
                break;
            }
            case 2: {
                createDialog((ContactEntry) null);
                break;
            }
        }
    }

    protected void onDispose(int mode) {
        // Empties the vector before dropping it; onTopOfStack passed this same vector to the
        // popup.
        items.removeAllElements();
        items = null;
    }
}
