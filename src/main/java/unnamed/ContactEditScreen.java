/*
 * onBuild decides from the parameter's type whether a contact is being edited or created, then
 * lays out a header item and name, phone and email text boxes filled from the contact's name and
 * attributes 0x02 and 0x03. Saving runs validate, copies the three fields back into the contact
 * and saves it through App.messenger. A new contact then gets an invite dialog, whose two commands
 * send or skip an Invitation and pop back through the Navigator, while an edited contact just pops
 * one screen. The isNewContact flag set in onBuild drives the title, the mode and the path taken
 * after saving.
 */
package unnamed;

/**
 * One screen edits an existing ContactEntry or creates a new contact, whichever the parameter says.
 */
public class ContactEditScreen extends Screen implements ButtonLabels {
       

    public int getMode() {
        return (this.isNewContact) ? 11 : 23;
    }
    public String getTitle() {
        return (this.isNewContact) ? "enter details" : "edit contact";
    }
    protected void onBuild(int offset, Object parameter) {
        if (parameter instanceof ContactEntry) {
            this.isNewContact = false;
            this.contact = (ContactEntry)parameter;
            // The header row appears only when attribute 0x01 has a value, drawn with the
            // contact's tab icon.
            if (contact.attributes.hasValue((byte)0x01)) {
                super.getContentArea().addItem(
                    new MenuItem(
                        contact.attributes.getString((byte)0x01), "", TabIcons.getTabIndexFor(contact))
                );
            }
        }
        else {
            this.isNewContact = true;
            // The new entry stays empty until save fills its name and attributes from the fields.
            this.contact = new ContactEntry(-1, -1, (long)-1);
            super.getContentArea().addItem(
                new MenuItem("Add contact details:", "", -1)
            );
        }
        super.getContentArea().addItem(this.nameField =
                new TapTextBox(12, 50, 0, "Enter name", null, null, false)
            );
        // The name field is filled only when the stored name is neither null nor empty.
        if (contact.name != null && !contact.name.equals("")) {
            nameField.setText(contact.name);
        }
        super.getContentArea().addItem(this.phoneField =
                new TapTextBox(6, 13, 3, "Enter mobile number", null, MessageFormat.phoneHint, false)
            );
        if (contact.attributes.hasValue((byte)0x02)) {
            phoneField.setText(contact.attributes.getString((byte)0x02));
        }
        // The "+" hint points to the leading '+' that validate requires of any phone number.
        phoneField.setHint("+");
        super.getContentArea().addItem(
            this.emailField = new TapTextBox(
                5, 100, 1, "Enter email address", null, null, false
            )
        );
        if (contact.attributes.hasValue((byte)0x03)) {
            emailField.setText(contact.attributes.getString((byte)0x03));
        }
        
        super.getContentArea().move(false);
    }
    /**
     * The checks run in order and each later failure overwrites the earlier message, so only the
     * last failing check is reported; e.g. a bad email together with phone "+123" shows only the
     * phone message. Null means every check passed.
     */
    private String validate() {
        String error = null;

        if (emailField != null && emailField.getText().length() != 0 && emailField.getText().indexOf('@') < 0)
            error = "Your email address seems to be wrong. Check that you entered it correctly.";
        if (phoneField != null && phoneField.getText().length() != 0) {
            // A phone number needs a leading '+' and at least 6 characters, e.g. "+44123" passes
            // and "+4412" fails.
            if (phoneField.getText().charAt(0) != '+' || phoneField.getText().length() < 6) {
                error = "Your phone number seems to be wrong. Check that you entered it correctly. Remember it must be in international format.";
            }
        }

        // This check reads the stored contact.name, not the name field, so a name typed on a new
        // contact does not count here.
        if ((contact.name == null || contact.name.length() == 0) && (phoneField.getText().length() == 0) && (emailField.getText().length() == 0) && contact.type != 2) {
            error = "You need to set at least a phone number or email address for a contact!";
        }

        return error;
    }
    public void onCommand(int code) {
        switch (code) {
            case SAVE_COMMAND:  {
                try {
                    String error;
                    if ((error = this.validate()) == null) {
                        contact.name = nameField.getText();
                        // Empty fields are still written, so clearing a field stores an empty
                        // string.
                        contact.attributes.setProperty((byte)0x0002, phoneField.getText());
                        contact.attributes.setProperty((byte)0x0003, emailField.getText());
                        App.messenger.saveContact(contact);
                        if (isNewContact) {
                            // Invite new user?
                            this.dialog = new ChoiceMenu(contact.getDisplayName() + " has been added to your contacts.  Invite them to join you on Trutap?", 1);
                            this.dialog.addItem("OK", INVITE_OK_COMMAND);
                            this.dialog.addItem("No thanks", INVITE_CANCEL_COMMAND);
                            ((StackCanvas)App.canvas).pushItem(this.dialog);
                        }
                        else {
                            Navigator.getInstance().pop(1);
                            Navigator.getInstance().updateTop(App.canvas);
                        }
                    }
                    else {
                        MessengerMidlet.showInfo(error);
                    }
                }
                catch (Exception e) {
                    // Any exception during validation or saving is only logged, and the screen
                    // stays as it is.
                    Log.log("Exception thrown in EditContactScreen.command " + e.getClass().getName() + " " + e.getMessage());
                }
                break;
            }
            case CANCEL_COMMAND: {
                // Cancel pops two navigator entries, where saving an edit pops one.
                Navigator.getInstance().pop(2);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            }
            case INVITE_OK_COMMAND: {
                // The invitation names the saved contact's key as its one invitee. A send failure
                // is ignored and the confirmation is still shown.
                Invitation invitation = new Invitation(0, 0, 0);
                invitation.inviteeCount = (short)1;
                ObjectKey[] keys = new ObjectKey[1];
                keys[0] = ((BaseObject)contact).key;
                invitation.invitees = keys;
                try {
                    App.messenger.sendPacket(invitation);
                } catch (Exception e) {
                    // Well, that didn't work... never mind eh?
                }
                ((StackCanvas)App.canvas).removeItem(dialog);
                // The follow-up dialog is pushed only after the pops and updateTop, so it sits
                // over the screen that is now on top.
                dialog = new ChoiceMenu(contact.getDisplayName() + " has been invited to Trutap.  Look out for them!", 3);
                Navigator.getInstance().pop(1);
                // The second pop runs only while more than one entry remains, so the navigator
                // always keeps at least one screen.
                if(Navigator.getInstance().size() > 1) {
                    Navigator.getInstance().pop(1);
                }
                Navigator.getInstance().updateTop(App.canvas);
                ((StackCanvas)App.canvas).pushItem(dialog);
                break;
            }
            case INVITE_CANCEL_COMMAND: {
                ((StackCanvas)App.canvas).removeItem(dialog);
                Navigator.getInstance().pop(1);
                if(Navigator.getInstance().size() > 1) {
                    Navigator.getInstance().pop(1);
                }
                Navigator.getInstance().updateTop(App.canvas);
                break;
            }
        }
    }
    /**
     * The left soft key cancels and the right soft key saves.
     */
    public int getLeftCommand() {
        return ContactEditScreen.CANCEL_COMMAND;
    }
    public String getLeftLabel() {
        return "Cancel";
    }
    public int getRightCommand() {
        return ContactEditScreen.SAVE_COMMAND;
    }
    public String getRightLabel() {
        return "Save";
    }

    protected void onDispose(int index) {
                            contact = null;
                            emailField = null;
                            nameField = null;
                            phoneField = null;
                        }

    // Constants
    private static final int SAVE_COMMAND = 11;
    /**
     * Codes must be unique for onCommand's switch. 13 and 14 come from the invite dialog.
     */
    private static final int CANCEL_COMMAND = 12;
    private static final int INVITE_OK_COMMAND = 13;
    private static final int INVITE_CANCEL_COMMAND = 14;

    // Fields
    private ContactEntry contact;
    private TapTextBox nameField;
    private TapTextBox phoneField;
    private TapTextBox emailField;
    // Dialogs
    private ChoiceMenu dialog;
    // Data
    private boolean isNewContact;
    
}
