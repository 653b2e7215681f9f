package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * The IM networks and services the server offers (query 26). Choosing one opens its set-up
 * screen: an ImTransport opens ImSetupScreen (22), a ServiceDescriptor opens AccountEditScreen
 * (3). The data, when given, is a Vector of Byte category and Byte sub-category (13 IM networks,
 * 28 services) and asks for that list only; without data both lists are shown.
 */
public class TransportsScreen extends Screen implements ResultListener {

    private final String title;

    /** Shown until the first list arrives. */
    private TextPanel loading;

    public TransportsScreen(String title) {
        this.title = title;
    }

    public int getMode() {
        // The same 94 is passed to every row built in onResult.
        return 94;
    }

    public String getTitle() {
        return title;
    }

    protected void onBuild(int mode, Object data) {
        loading = new TextPanel(0, 0, Layout.margin, -1, "Getting the list...");
        loading.setInteractive(false);
        getContentArea().addItem(loading);
        if (data instanceof Vector) {
            Vector params = (Vector) data;
            // Both elements must be Byte objects; anything else in the Vector throws
            // ClassCastException here.
            App.messenger.requestSearchResults(this, ((Byte) params.elementAt(0)).byteValue(),
                    ((Byte) params.elementAt(1)).byteValue());
        } else {
            // Two requests, so onResult runs once per reply. Each reply appends its rows after the
            // rows already shown, in the order the replies arrive.
            App.messenger.requestSearchResults(this, (byte) 1, (byte) 13);
            App.messenger.requestSearchResults(this, (byte) 1, (byte) 28);
        }
    }

    /**
     * One row per offer; each row's command is registered with the set-up screen and the offer as
     * its data, so selecting it opens that screen.
     */
    public void onResult(Object result) {
        // The reply must be a Vector that holds the offers array at index 1.
        StreamableObject[] offers = (StreamableObject[]) ((Vector) result).elementAt(1);
        ScrollingObjectPlane area = getContentArea();
        if (area == null) {
            // closed before the reply came
            return;
        }
        // Only the first reply removes the panel. dropLoading then nulls it, so the second reply
        // and any error skip the removal.
        dropLoading(area);
        for (int i = 0; i < offers.length; i++) {
            int screenId;
            String name;
            if (offers[i] instanceof ImTransport) {
                screenId = 22;
                name = ((ImTransport) offers[i]).name;
            } else if (offers[i] instanceof ServiceDescriptor) {
                screenId = 3;
                name = ((ServiceDescriptor) offers[i]).name;
            } else {
                // Offers of any other type get no row.
                continue;
            }
            // The command id that register returns is the one the row sends when it is chosen.
            area.addItem(new MenuItem(RequestRegistry.getInstance().register(
                    ScreenFactory.createScreen(screenId), offers[i], 1), name, "", 94));
        }
        ((Canvas) App.canvas).repaint();
    }

    public void onError(byte status, String message) {
        ScrollingObjectPlane area = getContentArea();
        if (area != null) {
            dropLoading(area);
        }
        // Shown even when the screen has already closed, and once for each request that fails.
        MessengerMidlet.showInfo("There was a problem getting the list, give it another try later.");
    }

    private void dropLoading(ScrollingObjectPlane area) {
        if (loading != null) {
            area.removeItem(loading);
            // removing the row in focus leaves the focus before the first row
            area.clampFocus();
            loading = null;
        }
    }

    public void onCommand(int command) {
    }

    protected void onDispose(int mode) {
        loading = null;
    }
}
