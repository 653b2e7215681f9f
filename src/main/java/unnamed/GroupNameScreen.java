/*
 * Lets the user name a contact group. The text box is prefilled from the passed group, and the
 * soft keys either cancel, save an existing group, or for a new group go on to the next screen
 * carrying the name. A name shorter than three characters after trimming is refused with a popup,
 * and the screen stays open.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public class GroupNameScreen
        extends Screen
        implements ButtonLabels {
    private String groupName;
    private TapTextBox nameField;
    private ContactEntry group;

    public int getMode() {
        return 22;
    }

    public String getTitle() {
        return groupName;
    }

    /**
     * A null newData means a new group, and getRightCommand then offers command 3 instead of 1.
     */
    protected void onBuild(int type, Object newData) {
        group = (ContactEntry) newData;
        groupName = group == null ? "new contact group" : group.name;
        getContentArea().addItem(nameField = new TapTextBox(-1, 60, 0, "", "Name contact group:", "", false));
        nameField.setText(group == null ? "" : group.name);
    }

    /**
     * Command 1 is only offered when group is non-null, so the save path always writes into an
     * existing entry.
     */
    public void onCommand(int command) {
        String str = nameField.getText().trim();
        switch (command) {
            case 1:
                if (str.length() < 3) {
                    ((StackCanvas) App.canvas).pushItem(new ChoiceMenu("Your group name must have at least 3 characters", 2));
                    return;
                }
                group.name = str;
                try {
                    if (false) {
                        throw (AppException) null;
                    }
                    // Save failures are only printed; the screen is popped either way.
                    App.messenger.saveContact(group);
                } catch (IOException i) {
                    i.printStackTrace();
                } catch (AppException c) {
                    c.printStackTrace();
                }
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                return;
            case 2:
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                return;
            case 3:
                if (str.length() < 3) {
                    ((StackCanvas) App.canvas).pushItem(new ChoiceMenu("Your group name must have at least 3 characters", 2));
                    return;
                }
                // Rendering is paused while screen type 16 is pushed with the trimmed name as its
                // data.
                App.renderer.pause();
                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(16), str, 1, App.canvas);
                App.renderer.resume();
        }
    }

    public int getLeftCommand() {
        return 2;
    }

    public String getLeftLabel() {
        return "Cancel";
    }

    public int getRightCommand() {
        return group == null ? 3 : 1;
    }

    public String getRightLabel() {
        return group == null ? "Next" : "Save";
    }

    protected void onDispose(int type) {
        groupName = null;
        group = null;
    }
}
