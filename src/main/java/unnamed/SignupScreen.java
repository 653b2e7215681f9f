/*
 * Builds a signup form and, on the right command, checks its fields in a fixed order, showing the
 * first problem and focusing that field. A valid form takes one of three paths: verify a code when
 * the session needs one, turn a pending signup into a login, or register a new account; each hands
 * the messenger an ActionCallback. The left command pops the screen and flushes the outgoing
 * queue. onDispose clears every widget field.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

/**
 * Signup form; the order items are added fixes the indexes passed to setFocus (0 username, 1
 * password, 4 mobile, 7 code).
 */
public class SignupScreen extends Screen implements ButtonLabels {


	private TapTextBox usernameField;
	private TapTextBox passwordField;
	private TapTextBox confirmPasswordField;
	private TapTextBox mobileField;
	TapTextBox codeField;
	LoadingImage spacer;
	MenuItem changeCodeButton;
	private CheckBoxItem rememberMeItem;
	private TextPanel termsLabel;
	private TextPanel mobileLabel;
	TextPanel codeLabel;
	/**
	 * Read from the session once in onBuild; the code widgets exist only when it was true then.
	 */
	boolean requiresCode = false;
	/**
	 * Each callback ties this screen to one id, 0 to 3, one per request type.
	 */
	final ActionCallback verifyCallback = new ActionCallback(this, 0);
	final ActionCallback signupCallback = new ActionCallback(this, 1);
	final ActionCallback resendCallback = new ActionCallback(this, 2);
	final ActionCallback loginCallback = new ActionCallback(this, 3);

	public int getMode() {
		return 11;
	}

	protected void onBuild(int mode, Object data) {

		getContentArea().addItem(usernameField = new TapTextBox(24, 20, 0, "Choose username", null, null));
		getContentArea().addItem(passwordField = new TapTextBox(10, 20, 0, "Choose password", null, null));
		getContentArea().addItem(confirmPasswordField = new TapTextBox(10, 20, 0, "Confirm password", null, null));
		passwordField.setMasked(true);
		confirmPasswordField.setMasked(true);
		getContentArea().addItem(mobileLabel = new TextPanel(0, 0, Layout.margin,
				-1, "Please enter your mobile number:"));
		mobileLabel.setInteractive(false);
		getContentArea().addItem(mobileField = new TapTextBox(6, 20, 1, "Mobile number", null, null));

		// Prefill order: the msisdn application property, then a non-blank session phone, else a
		// lone "+", which passes the empty check but fails isValidPhoneNumber.
		String msisdn = App.midlet.getAppProperty("msisdn");
		if (msisdn != null && msisdn.length() > 0) {
			mobileField.setText(msisdn);
		} else {
			if (Session.getInstance().phone != null && Session.getInstance().phone.trim().length() != 0) {
				mobileField.setText(Session.getInstance().phone);
			} else {
				mobileField.setText("+");
			}
		}
		requiresCode = Session.getInstance().needsCode;
		if (requiresCode) {
			// These four items sit between the mobile field and the check box, which puts the code
			// field at index 7.
			getContentArea().addItem(codeLabel = new TextPanel(0, 0, Layout.margin, -1,
					"Please copy the code:"));
			codeLabel.setInteractive(false);
			getContentArea().addItem(spacer = new LoadingImage());
			getContentArea().addItem(codeField = new TapTextBox(-1, 4, 1, "Enter code", null, null));
			getContentArea().addItem(changeCodeButton = new MenuItem(13, "Change code", null, -1));
			changeCodeButton.setEnabled(false);
		}

		getContentArea().addItem(rememberMeItem = new CheckBoxItem("Remember me?"));
		// Checked by default, so autoLogin is set unless unticked; nothing here sets it back to
		// false.
		rememberMeItem.setChecked(true);

		getContentArea().addItem(
				termsLabel = new TextPanel(0, 0, Layout.margin, -1,
						"By clicking signup you are agreeing to our terms and conditions: www.talkbox.example"));
		termsLabel.setInteractive(false);
	}

	public int getRightCommand() {
		return 11;
	}

	public String getLeftLabel() {
		return "Cancel";
	}

	public int getLeftCommand() {
		return 12;
	}

	public String getRightLabel() {
		return "Sign up";
	}

	public String getTitle() {
		return "Sign up";
	}

	public void onCommand(int command) {
		switch (command) {
			case 13: {
				spacer.reload();
				break;
			}
			case 11: {
				// Only the first failing check is shown; username "ab" with password "ab" is
				// reported as same-as-username before too-short.
				if (usernameField.getText().length() == 0) {
					getContentArea().setFocus(0);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo(MessageFormat.usernameRequired);
				} else if (passwordField.getText().length() == 0) {
					getContentArea().setFocus(1);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo(MessageFormat.passwordRequired);
				} else if (mobileField.getText().length() == 0) {
					getContentArea().setFocus(4);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo("Please enter a valid phone number.");
				} else if (!passwordField.getText().equals(confirmPasswordField.getText())) {
					getContentArea().setFocus(1);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo(MessageFormat.passwordMismatch);
				} else if (!isValidPhoneNumber(mobileField.getText())) {
					getContentArea().setFocus(4);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo("Your mobile number doesn't look right to us. Please check it.");
				} else if (usernameField.getText().toLowerCase().equals(passwordField.getText().toLowerCase())) {
					getContentArea().setFocus(0);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo(MessageFormat.passwordSameAsUsername);
				} else if (usernameField.getText().length() < 3) {
					getContentArea().setFocus(0);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo(MessageFormat.usernameTooShort);
				} else if (passwordField.getText().length() < 3) {
					getContentArea().setFocus(1);
					getContentArea().syncOffset();
					MessengerMidlet.showInfo(MessageFormat.passwordTooShort);
				} else {
					if (requiresCode) {
						// Only exactly 4 characters pass; an empty code fails here too.
						if (codeField.getText().length() != 4) {
							getContentArea().setFocus(7);
							getContentArea().syncOffset();
							MessengerMidlet.showInfo(MessageFormat.codeTooShort);
							return;
						}
						try {
							App.messenger.connection.connect();
							ObjectKey signupKey = App.messenger.searchContact(spacer.imageUrl, codeField.getText(), verifyCallback);
							bottomBar.requestInput(signupKey);
						} catch (Exception ioe) {
							bottomBar.endWait();
							MessengerMidlet.showInfo("Could not verify your code, please try again.");
						}
					} else {
						if (rememberMeItem.isChecked()) {
							App.autoLogin = true;
						}
						bottomBar.beginWait();
						if (App.pendingSignup) {
							// Continue a pending signup: discard queued messages and log in instead.
							try {
								// The steps stop at the first exception, so if flush or reset
								// throws, pendingSignup stays true and the session fields keep
								// their values.
								OutgoingQueue.getInstance().flush();
								App.messenger.connection.channel.reset();
								App.pendingSignup = false;
								Session.getInstance().signedUp = true;
								Session.getInstance().sessionKey = null;
								Session.getInstance().sessionSecret = null;
								App.messenger.connection.connect();
								App.messenger.reauthenticate(loginCallback);
							} catch (Exception e) {
								e.printStackTrace();
								// As for a failed verify above: the bar stops waiting and the user is told.
								bottomBar.endWait();
								MessengerMidlet.showInfo("Problems signing up: " + e.getClass().getName() + " " + e.getMessage());
							}
						} else {
							try {
								ObjectKey signupKey = App.messenger.registerAccount(usernameField.getText(), passwordField.getText(),
										mobileField.getText(), "", signupCallback);
								bottomBar.requestInput(signupKey);
							} catch (Exception e) {
								MessengerMidlet.showInfo("Problems signing up: " + e.getClass().getName() + " " + e.getMessage());
							}
						}
					}
				}
				break;
			}
			case 12:
				// A RecordStoreException from the flush is ignored so updateTop still runs.
				Navigator.getInstance().pop(1);
				try {
					OutgoingQueue.getInstance().flush();
				} catch (RecordStoreException rse) {
					// Ignored.
				}
				Navigator.getInstance().updateTop(App.canvas);
				break;
		}
	}

	/**
	 * Replaces '+', '(', ')' and '-' with '?', trims, drops every '?' and requires Long.parseLong
	 * to accept the rest. "+1-555-0100" becomes "15550100" and passes; "+1 555 0100" keeps inner
	 * spaces and fails, and "+" alone leaves an empty string, which fails.
	 */
	public static boolean isValidPhoneNumber(String phone) {
		StringBuffer purePhone = new StringBuffer();
		phone = phone.replace('+', '?');
		phone = phone.replace('(', '?');
		phone = phone.replace(')', '?');
		phone = phone.replace('-', '?');
		// Trimming comes after the replacements, so "+ 123" leaves " 123", which parseLong
		// refuses; a '?' typed by the user is dropped too.
		phone = phone.trim();
		for (int i = 0; i < phone.length(); ++i) {
			if (phone.charAt(i) != '?') {
				purePhone.append(phone.charAt(i));
			}
		}

		try {
			// Values beyond Long.MAX_VALUE (19 digits) throw and count as invalid.
			Long.parseLong(purePhone.toString());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Afterwards every widget field is null, so the accessors below return null.
	 */
	protected void onDispose(int mode) {
		usernameField = null;
		passwordField = null;
		confirmPasswordField = null;
		mobileField = null;
		codeField = null;
		spacer = null;
		changeCodeButton = null;
		rememberMeItem = null;
		termsLabel = null;
		mobileLabel = null;
		codeLabel = null;
	}

	/**
	 * Give code in the same package the private username and password fields of a given screen.
	 */
	static TapTextBox getUsernameField(SignupScreen screen) {
		return screen.usernameField;
	}

	static TapTextBox getPasswordField(SignupScreen screen) {
		return screen.passwordField;
	}
}
