/*
 * Screen for adding, editing, removing or viewing one blog account of a service, driven by the
 * ServiceDescriptor passed to onBuild. The descriptor's configuration chooses the layout: exactly
 * 0x40 gives the add/remove layout, exactly 0x20 the info layout, and any other value is read as a
 * bit mask where 0x01, 0x02, 0x04, 0x08 and 0x10 each add one text field (URL, username, password,
 * e-mail, name). onBuild must run before loadAccount, which fills those fields from a stored Blog.
 * Saving either runs command 11 directly, or first has the messenger check the credentials
 * (command 12), whose answer reaches onResult and then runs command 11.
 */
package unnamed;

import java.util.Vector;

public class AccountEditScreen extends Screen implements ResultListener, ButtonLabels {

    /**
     * Shown as the screen title; onBuild replaces it with the descriptor's name.
     */
    String title = "unknown";

    /**
     * Descriptor from onBuild; its configuration picks the layout and its key is passed to the
     * Blog constructor when saving.
     */
    ServiceDescriptor request;
    /**
     * Reply to the credential check, set only by onResult. When present it supplies the saved
     * account's name and settings 17 and 16.
     */
    TextPacket template;
    /**
     * Blog being edited, set by loadAccount; null when creating a new account, in which case
     * saving draws a fresh key.
     */
    Blog account;
    /**
     * Each field exists only if its configuration bit was set in onBuild; saving treats a null
     * field as absent.
     */
    TapTextBox urlField;
    TapTextBox usernameField;
    TapTextBox passwordField;
    TapTextBox emailField;
    TapTextBox nameField;

    /**
     * Labels and commands for the two soft keys. The getters serve them crosswise: the left pair
     * is returned for the right key and the right pair for the left key, so in the default layout
     * Cancel sits on the left and Save on the right.
     */
    String leftLabel;
    String rightLabel;
    int leftCommandId;
    int rightCommandId;

    /**
     * Clears every object reference and keeps only the int command ids, so onBuild must run again
     * before the screen is reused.
     */
    protected void onDispose(int mode) {
        this.urlField = null;
        this.usernameField = null;
        this.passwordField = null;
        this.emailField = null;
        this.nameField = null;
        this.title = null;
        this.request = null;
        this.template = null;
        this.account = null;
        this.leftLabel = null;
        this.rightLabel = null;
    }

    public int getMode() {
        return 94;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Fills the fields built in onBuild from a stored account. It must follow onBuild with the
     * same configuration, because it only touches the fields whose bits are set.
     */
    public void loadAccount(Blog account) {

        this.account = account;

        switch (request.configuration) {

            // Only the left label and command change here, turning Add into Remove; the Cancel
            // label and command set by onBuild stay.
            case 0x40: {
                // remove button:
                leftLabel = "Remove";
                this.leftCommandId = 14;
                break;
            }
            case 0x20: {
                // info blog:
                Log.log("WARNING: tried to edit an info blog???");
                break;
            }
            default: {
                // if url is needed:
                if ((request.configuration & 0x0001) > 0) {
                    this.urlField.setText(this.account.settings.getString((byte) 14));
                }
                // if username is needed:
                if ((request.configuration & 0x0002) > 0) {
                    this.usernameField.setText(this.account.settings.getString((byte) 1));
                }
                // if password is needed:
                if ((request.configuration & 0x0004) > 0) {
                    this.passwordField.setText(this.account.settings.getString((byte) 15));
                }
                // if email is needed:
                if ((request.configuration & 0x0008) > 0) {
                    emailField.setText(this.account.settings.getString((byte) 3));
                    // A blank e-mail, after trimming, falls back to setting 16, which saving fills
                    // from the reply's nickname or the e-mail text.
                    if (emailField.getText().trim().length() == 0) {
                        emailField.setText(this.account.settings.getString((byte) 16));
                    }
                }
                // if name is needed:
                if ((request.configuration & 0x0010) > 0) {
                    this.nameField.setText(this.account.blogName);
                }
            }
        }
    }

    /**
     * Clears the account and reply left from any earlier build, then lays out text and fields from
     * the descriptor. Example: configuration 0x0A adds username and e-mail fields, and because
     * username is a credential the save command becomes 12.
     */
    protected void onBuild(int mode, Object data) {

        account = null;
        template = null;
        request = (ServiceDescriptor) data;
        title = request.name;

        switch (request.configuration) {

            case 0x40: {
                // add button:
                leftLabel = "Add";
                rightLabel = "Cancel";
                this.leftCommandId = 13;
                this.rightCommandId = 15;
                ChatTextFormatter.wrapText(request.inputText, Layout.margin, getContentArea());
                ChatTextFormatter.wrapText(request.inputHelp, Layout.margin, getContentArea());
                break;
            }
            case 0x20: {
                // info blog:
                leftLabel = "OK";
                rightLabel = null;
                this.leftCommandId = 15;
                this.rightCommandId = 15;
                ChatTextFormatter.wrapText(request.inputText, Layout.margin, getContentArea());
                ChatTextFormatter.wrapText(request.inputHelp, Layout.margin, getContentArea());
                break;
            }
            default: {
                leftLabel = "Save";
                rightLabel = "Cancel";
                this.leftCommandId = 10;
                this.rightCommandId = 15;
                ChatTextFormatter.wrapText(request.inputText, Layout.margin, getContentArea());
                // Any of the URL, username or password bits switches the save command from 10 to
                // 12, so those details are checked through the messenger before saving; e-mail and
                // name alone save directly with 10.
                if ((request.configuration & 0x0001) > 0) {
                    urlField = new TapTextBox(94, 80, 0, "URL", "", "", false);
                    urlField.setHint("http://");
                    getContentArea().addItem(urlField);
                    this.leftCommandId = 12;
                }
                if ((request.configuration & 0x0002) > 0) {
                    usernameField = new TapTextBox(24, 80, 0, "Username", "", "", false);
                    getContentArea().addItem(usernameField);
                    this.leftCommandId = 12;
                }
                if ((request.configuration & 0x0004) > 0) {
                    passwordField = new TapTextBox(10, 80, 0x10000, "Password", "", "", false);
                    getContentArea().addItem(passwordField);
                    this.leftCommandId = 12;
                }
                if ((request.configuration & 0x0008) > 0) {
                    emailField = new TapTextBox(5, 80, 0, "E-Mail", "", "", false);
                    getContentArea().addItem(emailField);
                }
                if ((request.configuration & 0x0010) > 0) {
                    nameField = new TapTextBox(24, 80, 0, "Name", "", "", false);
                    getContentArea().addItem(nameField);
                }
                // The help text goes after the fields, while the input text was placed before
                // them.
                ChatTextFormatter.wrapText(request.inputHelp, Layout.margin, getContentArea());
                break;
            }
        }
    }

    /**
     * Commands fall through: 13 (Add) clears promptPost and drops into 10 (Save), whose
     * blank-field checks then drop into 11, the step that builds and stores the Blog. A failed
     * check breaks out before reaching 11. onResult also runs 11 directly once the credential
     * check has answered.
     */
    public void onCommand(int commandId) {

        // cleared when adding, which skips the offer to post:
        int promptPost = 1;

        switch (commandId) {

            case 13:
                promptPost = 0;
            case 10: {

                // A field the layout never built is not checked.
                if (emailField != null && emailField.getText().length() == 0) {
                    MessengerMidlet.showInfo("Your email is blank.");
                    break;
                }

                if (nameField != null && nameField.getText().length() == 0) {
                    MessengerMidlet.showInfo("Your name is blank.");
                    break;
                }
            }
            case 11: {

                // Ends the wait that command 12 started through requestInput.
                bottomBar.endWait();

                final String startMessage;
                // The name of the new Blog comes from, in order, the reply's sessionId, the name
                // field, then the service name. Example: with no reply and the name field holding
                // Work, the Blog is called Work; with both empty it takes request.name.
                if (template != null && template.sessionId.length() != 0) {
                    startMessage = template.sessionId;
                } else if (nameField != null && nameField.getText().length() != 0) {
                    startMessage = nameField.getText();
                } else {
                    startMessage = request.name;
                }

                final ObjectKey accountID;
                // Editing reuses the existing key, so addTransport receives the same ids; a new
                // account gets the next generated id.
                if (account != null) {
                    accountID = ((BaseObject) account).key;
                } else {
                    accountID = IdGenerator.nextId();
                }

                final Blog newAccount = new Blog(
                        accountID.appId,
                        accountID.instId,
                        accountID.objectId,
                        ((BaseObject) request).key,
                        new ObjectKey(0, 0, 0L),
                        startMessage);

                // set the settings:
                if (urlField != null) {
                    // Every credential key gets written; a field the layout did not build stores
                    // the text "not available", so keys 14, 1, 15 and 3 are set on every saved
                    // Blog.
                    newAccount.settings.setProperty((byte) 14, urlField.getText());
                } else {
                    newAccount.settings.setProperty((byte) 14, "not available");
                }
                if (usernameField != null) {
                    newAccount.settings.setProperty((byte) 1, usernameField.getText());
                } else {
                    newAccount.settings.setProperty((byte) 1, "not available");
                }
                if (passwordField != null) {
                    newAccount.settings.setProperty((byte) 15, passwordField.getText());
                } else {
                    newAccount.settings.setProperty((byte) 15, "not available");
                }
                if (emailField != null) {
                    newAccount.settings.setProperty((byte) 3, emailField.getText());
                } else {
                    newAccount.settings.setProperty((byte) 3, "not available");
                }
                // Setting 17 comes only from a reply. Setting 16 takes the reply's nickname first,
                // otherwise the e-mail text, and stays unset when there is neither.
                if (template != null) {
                    newAccount.settings.setProperty((byte) 17, template.statusText);
                }
                if (template != null) {
                    newAccount.settings.setProperty((byte) 16, template.nickname);
                } else if (emailField != null) {
                    newAccount.settings.setProperty((byte) 16, emailField.getText());
                }

                try {
                    // If storing fails, the screen stays as it is and the user can try again.
                    App.messenger.addTransport(newAccount);
                } catch (Exception e) {
                    MessengerMidlet.showInfo("There was a problem saving that blog, give it another go later.");
                    break;
                }

                // transition to services screen:
                final ServicesScreen servicesScreen = (ServicesScreen) ScreenFactory.createScreen(25);
                // The navigation stack is emptied before the services screen is pushed, so this
                // form is no longer on the stack; the static currentBlog of ServicesScreen is then
                // set to the new Blog.
                Navigator.getInstance().flushStack();
                Navigator.getInstance().pushScreen(servicesScreen, 0, App.canvas);
                ServicesScreen.currentBlog = newAccount;

                // After Save the user is offered to post to the new account, with 12 passed to the
                // confirm dialog; after Add only a short note is shown.
                if (promptPost != 0) {
                    MessengerMidlet.showConfirm("All done! You'll find your " + newAccount.describe() + "account listed int 'My Details' in Contacts and can post to it from there. Make a post now.", 12);
                } else {
                    MessengerMidlet.showError("Great! " + startMessage + " is all set up.");
                }
                break;
            }
            // Sends the entered credentials to the messenger with this screen as listener, and
            // onResult or onError answers later. requestInput shows a wait tied to the returned
            // id. Fields that were not built are sent as empty strings.
            case 12: {
                // authenticate the account:
                final ObjectKey requestId = App.messenger.requestContactAdd(this, ((BaseObject) request).key,
                        usernameField != null ? usernameField.getText() : "",
                        passwordField != null ? passwordField.getText() : "",
                        urlField != null ? urlField.getText() : "");

                bottomBar.requestInput(requestId);
                break;
            }
            case 14: {

                // Passes 16 to the confirm dialog; command 16 below performs the removal.
                MessengerMidlet.showConfirm("Are you sure you want to remove " + this.account.describe() + "?", 16);

                break;
            }
            case 16: {

                // remove the account:
                try {
                    // On failure nothing changes and the message asks the user to try later.
                    App.messenger.removeTransport(account);
                } catch (Exception e) {
                    MessengerMidlet.showInfo("Failed to remove that subscription, try again later.");
                    break;
                }

                // The description is read after removal and used in the closing message.
                final String message = account.describe();

                // transition to services screen:
                final ServicesScreen servicesScreen = (ServicesScreen) ScreenFactory.createScreen(25);
                // As after saving, the stack is flushed and the services screen becomes the only
                // screen.
                Navigator.getInstance().flushStack();
                Navigator.getInstance().pushScreen(servicesScreen, 0, App.canvas);

                MessengerMidlet.showError("You have removed " + message + ". You can add it again at any time.");
                break;
            }
            case 15: {
                // Cancel pops this screen and redraws whichever screen is now on top.
                Navigator.getInstance().pop(0);
                Navigator.getInstance().updateTop(App.canvas);
                break;
            }
            case 18: {
                MessengerMidlet.showKeypad();
                break;
            }
        }
    }

    public int getLeftCommand() {
        return this.rightCommandId;
    }

    public String getLeftLabel() {
        return rightLabel;
    }

    public int getRightCommand() {
        return this.leftCommandId;
    }

    public String getRightLabel() {
        return this.leftLabel;
    }

    public void onError(byte status, String message) {
        // Ends the credential-check wait and shows the messenger's message as given; the form
        // stays open for another try.
        bottomBar.endWait();
        MessengerMidlet.showInfo(message);
    }

    public void onResult(Object result) {
        // Expects a Vector whose element 1 is an array with a TextPacket first. Keeping it in
        // template makes command 11 use its sessionId, statusText and nickname.
        template = (TextPacket) ((StreamableObject[]) ((Vector) result).elementAt(1))[0];
        onCommand(11);
    }
}
