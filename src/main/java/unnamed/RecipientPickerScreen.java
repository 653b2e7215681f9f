/*
 * Lets the user tick recipients from the messenger's contacts, in a list backed by
 * RecipientCheckList that starts from the Hashtable passed as command data. Done saves the
 * selection and pops the screen, while Cancel pops without saving. Command 2 toggles the focused
 * row, and search text changes reset focus and reload the list.
 */
package unnamed;

import java.util.Hashtable;

public class RecipientPickerScreen extends Screen implements TextChangeListener,ButtonLabels{
    private RecipientCheckList contactPicker;

    protected void onDispose(int type) {
        this.contactPicker = null;
    }

    public int getMode() {
        return 11;
    }

    public String getTitle() {
        return "add contacts";
    }

    protected void onBuild(int commandId, Object commandData) {
        this.contactPicker = new RecipientCheckList(App.messenger.contacts, (Hashtable) commandData, 2);
        getContentArea().setStore(this.contactPicker, 15);
        this.contactPicker.setFilter(sideBar);
    }

    public void onTopOfStack() {
        super.onTopOfStack();
        getContentArea().reload();
    }
   
    public void onCommand(int command) {
        switch (command) {
            case 0:
                this.contactPicker.saveSelection();
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            case 1:
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            case 2:
                // The focus position doubles as the index into the check list.
                ContactEntry recipient = (ContactEntry) this.contactPicker.getValue(getContentArea().getFocus());
                this.contactPicker.toggleSelection(recipient);
                break;
            default:
                break;
        }
    }

    public void onTextChanged(SearchBox box, String before, String after) {
        try {
            ScrollingObjectPlane list = getContentArea();
            // Focus goes to 0 before reloading so it cannot point past the end of a shorter
            // filtered list.
            list.setFocus(0);
            list.reload();
            list.syncOffset();
        } catch (Throwable e) {
            // Any throwable is logged and swallowed, so a failing refresh does not abort the text
            // change.
            Log.log("RecipientsScreen.textChanged(): Hmm.. Are you using a 6280? Caught throwable " + e.getClass().getName() + ", " + e.getMessage());
        }
    }

    public int getLeftCommand() {
        return 1;
    }

    public String getLeftLabel() {
        return "Cancel";
    }

    public int getRightCommand() {
        return 0;
    }

    public String getRightLabel() {
        return "Done";
    }
    
}
