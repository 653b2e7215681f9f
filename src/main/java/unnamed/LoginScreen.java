/*
 * Builds the login form from Session state, with a username field only when no username is stored
 * and captcha widgets only when a code is needed. The login command validates the input, then
 * either saves credentials and reconnects, or, when a code is needed, passes the captcha URL and
 * code to App.messenger.searchContact with this screen as ResultListener. onResult and onError
 * take the outcome: success marks the user logged in, saves the session and replaces the
 * navigation stack with screen 18; errors reset stored credentials when already logged in and show
 * a message.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public class LoginScreen extends  Screen implements ResultListener, ButtonLabels {
    private TapTextBox usernameField;
    private TapTextBox passwordField;
    TapTextBox codeField;
    private boolean codeRequired = false;
    LoadingImage captcha;
    MenuItem changeCodeCommand;
    private CheckBoxItem rememberCheckbox;
     TextPanel infoLabel;

    public int getMode()
    {
        return 14;
    }

    protected void onBuild(int mode, Object param) {

        // When a username is stored it appears as a MenuItem and usernameField stays null, so
        // onCommand reads Session.username instead.
        if (Session.getInstance().username == null || Session.getInstance().username.length() == 0) {
            getContentArea().addItem(usernameField = new TapTextBox(24, 20, 0, "Enter lumio username", null, null));
        } else {
            getContentArea().addItem(new MenuItem(Session.getInstance().username, null, 24));
        }

        getContentArea().addItem(passwordField = new TapTextBox(10, 20, 0, "Enter lumio password", null, null));

        // Read once while building; onCommand uses this copy, and onResult sets it to false.
        codeRequired = Session.getInstance().needsCode;
        if (codeRequired) {
            getContentArea().addItem(infoLabel = new TextPanel(0, 0, Layout.margin, -1, "Please copy the code:"));
            infoLabel.setInteractive(false);
            getContentArea().addItem(captcha = new LoadingImage());
            getContentArea().addItem(codeField = new TapTextBox(-1, 4, 1, "Enter code", null, null));
            getContentArea().addItem(changeCodeCommand = new MenuItem(13, "change code", null, -1));
            changeCodeCommand.setEnabled(false);
        }

        passwordField.setMasked(true);

        getContentArea().addItem(rememberCheckbox = new CheckBoxItem("Remember me?"));
        // Pre-checked when already logged in or when auto-login is on.
        rememberCheckbox.setChecked(App.loggedIn || App.messenger.isAutoLogin());

        getContentArea().addItem( new MenuItem(16, "Forgotten your password?", null, -1));
    }

    /**
     * Command 12 (cancel) when already logged in, otherwise 14 (exit).
     */
    public int getLeftCommand() {
        return ((App.loggedIn)?12 : 14);
    }

    public String getLeftLabel() {
        return ((App.loggedIn)?"Cancel":"Exit");
    }

    public int getRightCommand() {
        return 11;
    }

    public String getRightLabel() {
        return MessageFormat.login;
    }

    public String getTitle() {
        return MessageFormat.login;
    }

    public void onCommand(int commandId) {
        switch (commandId) {
            case 11: // login
                String userName = null;
                if (usernameField != null) {
                    userName = usernameField.getText();
                } else {
                    userName = Session.getInstance().username;
                }

                // Checks run in order and the first failure shows its message and returns; e.g.
                // username "ab" with an empty password reports passwordRequired before
                // usernameTooShort.
                if (userName.length() == 0) {
                    MessengerMidlet.showInfo(MessageFormat.usernameRequired);
                    return;
                }

                if (passwordField.getText().length() == 0) {
                    MessengerMidlet.showInfo(MessageFormat.passwordRequired);
                    return;
                }

                if (userName.length() < 3) {
                    MessengerMidlet.showInfo(MessageFormat.usernameTooShort);
                    return;
                }

                if (passwordField.getText().length() < 3) {
                    MessengerMidlet.showInfo(MessageFormat.passwordTooShort);
                    return;
                }

                if (!codeRequired) {
                    // Only ever set to true here; an unchecked box leaves an earlier true value in
                    // place.
                    if (rememberCheckbox.isChecked())
                       App.rememberLogin=true;

                    App.messenger.saveCredentials(userName, passwordField.getText(), false);


                    Screen.bottomBar.requestValue(15);

                    try {
                        if (App.loggedIn) {
                            // Clears needsLogin when re-authenticating an existing session, before
                            // the queue is flushed and the connection is restarted with this
                            // screen as listener.
                            Session.getInstance().needsLogin = false;
                        }

                        OutgoingQueue.getInstance().flush();
                        App.messenger.connection.disconnect();
                        App.messenger.connectIfNeeded(this, false);
                        App.ready=true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    // The code must be exactly 4 characters.
                    if (codeField.getText().length() != 4) {
                        MessengerMidlet.showInfo(MessageFormat.codeTooShort);
                        return;
                    }

                    try {
                        App.messenger.refresh();
                        ObjectKey id = App.messenger.searchContact(captcha.imageUrl, codeField.getText(), this);
                        Screen.bottomBar.requestInput(id);
                    } catch (Exception e) {
                        // Any failure is reported through onError with code 0 and no message.
                        this.onError((byte) 0, null);
                    }
                }

                break;
            case 12: // cancel
                // Errors from flushing the queue are ignored; the top screen is refreshed after
                // the pop.
                Navigator.getInstance().pop(1);
                try {
                    OutgoingQueue.getInstance().flush();
                } catch (RecordStoreException e) {
                }
                Navigator.getInstance().updateTop(App.canvas);
                break;
            case 14: // exit
                App.midlet.notifyDestroyed();
                break;
            case 13: // change code
                captcha.reload();
                break;
            case 15:
                try {
                    OutgoingQueue.getInstance().flush();
                } catch (RecordStoreException e1) {
                }

                App.messenger.connection.disconnect();

                break;

            case 16: // forgotten password
                MessengerMidlet.setPendingUrl( "http://m.lumio.example/p", 1);
                MessengerMidlet.showConfirm("This will take you out of Lumio.", -7);

                break;
        }
    }

    public void onError(final byte errorCode, final String message) {
        Screen.bottomBar.endWait();

        // An already logged-in user loses the stored username and password and is marked as
        // needing a login, and the session is then saved.
        if (App.loggedIn) {
            Session.getInstance().username = null;
            Session.getInstance().password = null;
            Session.getInstance().needsLogin = true;
        }

        try {
            Session.save();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For -125 and -126 the wait indicator has ended and the session is saved, but no error is
        // shown.
        if ((errorCode == -125 || errorCode == -126)) {
            return;
        }

        // Code 1 reloads the captcha before the error is shown.
        if (errorCode == 1) {
            captcha.reload();
        }

        App.canvas.showError(message, errorCode);
    }

    public void onResult(Object message) {
        // A null result drops the code requirement and starts LoginRetryThread with this screen.
        if (message==null)
        {
            codeRequired=false;

            LoginRetryThread t=new LoginRetryThread(this);
            t.start();
        }
        else
        {
            // saveOnExit is set only when the remember box was checked at login.
            if (App.rememberLogin)
              Session.getInstance().saveOnExit = true;
            MessengerMidlet.loggedIn();

            try {
                Session.save();
            } catch (Exception e) {
                // A failed save is only logged; navigation continues.
                Log.log("warn: failed to save configuration");
            }

            Navigator.getInstance().flushStack();

            // The navigation stack is cleared first, so the new screen sits on a stack containing
            // only itself over App.canvas.
            Navigator.getInstance().pushScreen(ScreenFactory.createScreen(18), 1, App.canvas);
            Screen.bottomBar.endWait();
        }

    }

    /**
     * Drops references to the form widgets so they can be reclaimed after the screen is disposed.
     */
    protected void onDispose(int reason) {
        usernameField = null;
        passwordField = null;
        codeField = null;
        captcha = null;
        changeCodeCommand = null;
        rememberCheckbox = null;
        infoLabel = null;
    }


}
