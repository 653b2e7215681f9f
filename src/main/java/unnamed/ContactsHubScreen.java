/*
 * Builds a fixed contacts menu whose rows carry command ids, plus a popup list that onTopOfStack
 * installs on the bottom bar each time the screen returns to the top. onCommand maps each id to a
 * screen from ScreenFactory and pushes it on the Navigator.
 */
package unnamed;

import java.util.Vector;

public class ContactsHubScreen extends Screen{
    private Vector items;
    
    public int getMode() {
        return 19;
    }

    public String getTitle() {
        return "contacts";
    }

    protected void onBuild(int commandId, Object commandData) {
        getContentArea().addItem(new MenuItem(11, "add contacts", "", 11));
        getContentArea().addItem(new MenuItem(12, "my details", "", 12));
        getContentArea().addItem(new Divider());
        getContentArea().addItem(new MenuItem(13, "all", "", 19));
        getContentArea().addItem(new MenuItem(15, "online", "", 14));
        getContentArea().addItem(new MenuItem(16, "friends", "", 21));
        getContentArea().addItem(new MenuItem(17, "contact groups", "", 22));
        // Popup entries are {Integer command, label, flag} arrays, and onCommand handles their ids
        // 20 and 21.
        items = new Vector();
        items.addElement(new Object[]{new Integer(20),"View",MenuScreen.DEFAULT_FLAG});
        items.addElement(new Object[]{new Integer(21),"Add contact group",MenuScreen.DEFAULT_FLAG});
        items.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        // Skips the popup when items is null, as it is after onDispose.
        if (items != null) {
            bottomBar.popup.setItems(items);
        }
    }

    public void onCommand(int command) {
        switch (command) {
            case 11:
                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(1), null, 1, App.canvas);
                break;
            case 20:
                // View sends action 8 with code 0 to the focused row; for a MenuItem that
                // dispatches the row's own command, so it acts like selecting that row.
                getContentArea().getItem().handleKey(0, 8, App.canvas);
                break;
            case 13:
                Navigator.getInstance().pushScreen(ScreenFactory.createScreen(2), 1, App.canvas);
                break;
            case 12:
                Navigator.getInstance().pushScreen(ScreenFactory.createScreen(31), 1, App.canvas);
                break;
            case 17:
                Navigator.getInstance().pushScreen(ScreenFactory.createScreen(9), 1, App.canvas);
                break;
            case 16:
                Navigator.getInstance().pushScreen(ScreenFactory.createScreen(14), 1, App.canvas);
                break;
            case 21:
                // Same screen id as case 17, but pushed with null command data.
                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(9), null, 1, App.canvas);
                break;
            case 15:
                Navigator.getInstance().pushScreen(ScreenFactory.createScreen(33), 1, App.canvas);
                break;
            default:
                break;
        }
    }

    protected void onDispose(int type) {
        this.items.removeAllElements();
        this.items = null;
    }
    
}
