/*
 * Shows one page of search results for the ItemRecord passed to onBuild. onBuild and the next and
 * previous commands each send the query with an offset of pageIndex * pageSize and a limit of
 * pageSize. The messenger answers through onResult, which rebuilds the list, or onError, which
 * closes the screen. Results are kept in the results array, and commands 13 and 14 index it with
 * the focus minus one because row 0 is the range header.
 */
package unnamed;

import java.util.Vector;

public class SearchResultsScreen extends Screen implements ResultListener {

    private ItemRecord query;
    /**
     * Zero-based page number, moved by commands 10 and 11 before each new request.
     */
    private int pageIndex = 0;
    private int pageSize = 15;
    /**
     * Total match count from the latest reply; it holds the maximum int until the first reply
     * arrives.
     */
    private int totalCount = Integer.MAX_VALUE;
    private Vector menuItems;
    private StreamableObject[] results;

    public int getMode() {
        return 1;
    }

    protected void onDispose(final int mode) {
        this.menuItems = null;
        this.query = null;
    }

    public String getTitle() {
        return "Search results";
    }

    protected void onBuild(final int mode, final Object data) {
        pageIndex = 0;
        pageSize = 15;
        totalCount = Integer.MAX_VALUE;
        query = (ItemRecord) data;
        // Page 0 is requested at once. The 15 passed with the wait is the same id as the command
        // that closes this screen.
        bottomBar.requestInputAt(App.messenger.requestMessageSend(this, query.title, query.description,
                query.kind, query.level, query.priority, query.attachment,
                query.geoLocation, query.enabled,
                pageIndex * pageSize, pageSize), 15);
        menuItems = new Vector();
        menuItems.addElement(new Object[]{new Integer(12), "New search", MenuScreen.DEFAULT_FLAG});
        menuItems.addElement(new Object[]{new Integer(13), "View profile", new Integer(2)});
        menuItems.addElement(new Object[]{new Integer(14), "Add contact", new Integer(4)});
        menuItems.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        if (menuItems != null) {
            bottomBar.popup.setItems(menuItems);
        }
    }

    public void onStackPop() {
        // Re-runs layout on each SearchTextItem in the list; other item types are left alone.
        final Vector items = getContentArea().getItems();
        for (int i = 0; i < items.size(); i++) {
            Item2 item = (Item2) items.elementAt(i);
            if (item instanceof SearchTextItem) {
                ((SearchTextItem) item).layout();
            }
        }
    }

    public void onCommand(final int commandId) {
        switch (commandId) {
            case 10: {
                // next page:
                pageIndex++;
                // The page moves before the request is sent, so onResult computes its range from
                // the new page.
                bottomBar.requestInput(App.messenger.requestMessageSend(this, query.title, query.description,
                        query.kind, query.level, query.priority, query.attachment,
                        query.geoLocation, query.enabled,
                        pageIndex * pageSize, pageSize));
                break;
            }
            case 11: {
                // previous page:
                pageIndex--;
                bottomBar.requestInput(App.messenger.requestMessageSend(this, query.title, query.description,
                        query.kind, query.level, query.priority, query.attachment,
                        query.geoLocation, query.enabled,
                        pageIndex * pageSize, pageSize));
                break;
            }
            case 12: {
                // new search:
                Navigator.getInstance().pop(1);
                ((SearchScreen) Navigator.getInstance().getTop().getScreen()).rebuild();
                Navigator.getInstance().updateTop(App.canvas);
                break;
            }
            case 13: {
                // Focus minus one maps a row to its result, e.g. focus 3 gives results[2].
                sendMessage(((SearchResult) results[getContentArea().getFocus() - 1]).accountKey);
                break;
            }
            case 14: {
                try {
                    final SearchResult contact = ((SearchResult) results[getContentArea().getFocus() - 1]);
                    App.messenger.createContact(contact.accountKey, contact.kind, contact.names.getString((byte) 1), null);
                    MessengerMidlet.showError("Contact added");
                } catch (Exception e) {
                    MessengerMidlet.showInfo("Adding that contact failed for some reason. Sorry!");
                    break;
                }
                break;
            }
            case 15: {
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            }
        }
    }

    public void onError(final byte status, final String message) {
        // On failure the screen pops itself and ends the wait; a fixed message is shown in place
        // of the messenger's.
        Navigator.getInstance().pop(1);
        Navigator.getInstance().updateTop(App.canvas);
        bottomBar.endWait();
        MessengerMidlet.showInfo("Something went wrong there, please try again.");
    }

    public void onResult(final Object result) {
        bottomBar.endWait();
        // Focus and scroll offset are reset before clearing, so the new page starts at its top.
        getContentArea().setFocus(0);
        getContentArea().syncOffset();
        getContentArea().clear();
        final Vector resultVector = ((Vector) result);
        totalCount = ((Integer) resultVector.elementAt(0)).intValue();
        results = (StreamableObject[]) resultVector.elementAt(1);
        if (results.length > 0) {
            final int start = pageIndex * pageSize + 1;
            // Range example: page 1, size 15 and total 40 give start 16 and end 30; page 2 gives
            // 31 to 40 because end is capped at the total.
            final int end = (totalCount < ((pageIndex + 1) * pageSize)) ? totalCount : (pageIndex + 1) * pageSize;
            contentArea.addItem(new TextPanel(Layout.halfWidth, 0, Layout.margin, -1,
                    start + " - " + end + " of " + totalCount));
            for (int i = 0; i < results.length; i++) {
                SearchResult result2 = (SearchResult) results[i];
                String name = result2.names.getString((byte) 1);
                String status = result2.names.getString((byte) 0);
                final ObjectKey photoKey = result2.photoKey;
                final ObjectKey accountKey = result2.accountKey;
                // A missing or empty status is shown as an empty string, and a non-empty country
                // name is added after the name in brackets.
                if (status == null || "".equals(status)) {
                    status = "";
                }
                if (result2.country != null && !"".equals(result2.country.name)) {
                    name += " (" + result2.country.name + ")";
                }
                MenuItem item = new SearchTextItem(13, status, name, accountKey, photoKey, query.visible);
                // Each row gets the default flag plus 4 and 2, the same flags that the Add contact
                // and View profile menu entries carry.
                item.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 4 | 2);
                contentArea.addItem(item);
            }
            // Row 0 is the range header, so focus starts on the first result.
            contentArea.setFocus(1);
        } else {
            contentArea.addItem(new TextPanel(Layout.halfWidth, 0, Layout.margin, -1,
                    "Sorry, no results for that search.\n\nSelect some different categories and we'll try and do better."));
        }
        // Next appears while matches remain past this page, e.g. page 1 of 40 ends at 30 and shows
        // it, page 2 ends at 45 and does not. Previous appears from page 1 on.
        if ((pageIndex + 1) * pageSize < totalCount) {
            contentArea.addItem(new MenuItem(10, "next", null, 37));
        }
        if (pageIndex > 0) {
            contentArea.addItem(new MenuItem(11, "previous", null, 38));
        }
    }
}
