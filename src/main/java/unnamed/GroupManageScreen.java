/*
 * Shows the members of one contact group and a popup menu of group actions. onBuild must receive
 * the group, registers a request id for screen 16 with it, and sets a ContactGroupScreen as the
 * store of the content area. onTopOfStack installs the command list and, on every visit after the
 * first, reloads the members. onCommand either changes membership and reloads in place or opens
 * another screen with the group, and onDispose drops what onBuild built.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public class GroupManageScreen extends Screen {
    private ContactGroupScreen memberList;
    private ContactEntry group;
    private Vector commands;
    int visitCount = 0;

    @Override
    public int getMode() {
        return 22;
    }

    @Override
    public String getTitle() {
        return group == null ? "" : group.getDisplayName();
    }

    @Override
    protected void onBuild(int mode, Object data) {
        // Any data that is not a ContactEntry is rejected, since every command here needs the group.
        if (!(data instanceof ContactEntry))
            throw new IllegalArgumentException("GroupManageScreen requires a group contact as parameter!");

        group = (ContactEntry) data;
        // The registered id is passed to the member list and reused as the id of the first command
        // entry.
        final int id = RequestRegistry.getInstance().register(
                ScreenFactory.createScreen(16), group, 1);
        memberList = new ContactGroupScreen(getContentArea(), group, id, 1, 5);
        getContentArea().setStore(memberList, 15);
        visitCount = 0; // reset counter to only reload if we return to this screen

        commands = new Vector();
        commands.addElement(new Object[]{new Integer(id), "Add contacts", new Integer(32)});
        commands.addElement(new Object[]{new Integer(1), "Delete", new Integer(2)});
        commands.addElement(new Object[]{new Integer(2), "Rename", new Integer(4)});
        commands.addElement(new Object[]{new Integer(3), "New message", new Integer(8)});
        commands.addElement(new Object[]{new Integer(4), "Add contacts", new Integer(16)});
        commands.addElement(MenuScreen.SEPARATOR);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        // Post-increment: the first call sees 0 and skips the reload because onBuild has just set
        // the store; the second and later calls reset focus, drop stale rows and reload.
        if (visitCount++ > 0) {
            getContentArea().setFocus(0);
            getContentArea().removeStale(-1);
            memberList.reset();
            getContentArea().reload();
        }
        Screen.bottomBar.popup.setItems(commands);
    }

    public void onCommand(int cmd) {
        switch (cmd) {
            case 1:
                // Reads the contact under the focus and sends a relation between it and the group;
                // a failed send is only printed, and the list is reloaded either way.
                ObjectKey contactId = ((ContactRecord) getContentArea().store.getValue(
                        getContentArea().getFocus())).contactId;
                try {
                    App.messenger.sendRelation(contactId, group.key);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                getContentArea().setFocus(0);
                getContentArea().removeStale(-1);
                memberList.reset();
                getContentArea().reload();
                break;
            case 2:
                // Rendering is paused for the push and resumed after it; cases 2 and 4 differ only
                // in the screen created, 32 or 16.
                App.renderer.pause();
                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(32), group,
                        1, App.canvas);
                App.renderer.resume();
                break;
            case 3: {
                createDialog(group);
                break;
            }
            case 4:
                App.renderer.pause();
                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(16), group,
                        1, App.canvas);
                App.renderer.resume();
                break;
            case 5: {
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            }
        }
    }

    protected void onDispose(int reason) {
        memberList = null;
        group = null;
        commands.removeAllElements();
        commands = null;
    }

}
