/*
 * A form for setting up or editing an IM account for the transport passed to `onBuild`. It always
 * shows username, password and sign-in fields, and bits 0x01 to 0x08 of `loginFields` add display
 * name, host, port and SSL. `loadAccount` fills the form for editing and must run after `onBuild`,
 * because it uses `setupInfo` and the fields. Save checks the input, writes it into a new or
 * existing `ImAccount` and stores it. A new account then gets a sign-in prompt that is answered
 * through commands 12 and 13.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

public class ImSetupScreen extends Screen implements ButtonLabels {

	/**
	 * Null while creating a new account. It holds the account being edited, or the new account
	 * once it has been saved.
	 */
	private ImAccount account;
	private ImTransport setupInfo;
	private TapTextBox usernameField;
	private TapTextBox passwordField;
	private TapTextBox signInField;
	private TapTextBox displayNameField;
	private TapTextBox hostField;
	private TapTextBox portField;
	private CheckBoxItem sslField;

	/**
	 * Drops every reference, so the screen needs `onBuild` again before it is used.
	 */
	protected void onDispose(int resultFlag) {
		account = null;
		setupInfo = null;
		usernameField = null;
		passwordField = null;
		signInField = null;
		displayNameField = null;
		hostField = null;
		portField = null;
		sslField = null;
	}

	public int getMode() {
		return 0x33;
	}

	public String getTitle() {
		return (setupInfo == null) ? "IM Setup" : setupInfo.name;
	}

	public void loadAccount(ImAccount account) {
		this.account = account;
		// Optional fields are filled only when their `loginFields` bit is set, which matches the
		// fields `onBuild` created. A negative `signInOption` leaves the popup at its default.
		usernameField.setText(account.username);
		passwordField.setText(account.password);

		if (account.signInOption >= 0) {
			signInField.setPopupResult(account.signInOption);
		}

		if ((setupInfo.loginFields & 0x01) > 0) {
			displayNameField.setText(account.displayName);
		}

		if ((setupInfo.loginFields & 0x02) > 0) {
			hostField.setText(account.host);
		}

		if ((setupInfo.loginFields & 0x04) > 0) {
			portField.setText("" + account.port);
		}

		if ((setupInfo.loginFields & 0x08) > 0) {
			sslField.setChecked(account.ssl);
		}
	}

	protected void onBuild(int resultFlag, Object result) {
		account = null;
		setupInfo = (ImTransport) result;
		// The username label uses the transport's example text when there is any, and "Username"
		// otherwise.
		String usernameMsg = (setupInfo.exampleText == null || setupInfo.exampleText.equals("")) ? "Username" : setupInfo.exampleText;
		getContentArea().addItem(usernameField = new TapTextBox(24, 80, 0, usernameMsg, "", "", false));
		getContentArea().addItem(passwordField = new TapTextBox(10, 80, 65536, "Password", "", "", false));
		getContentArea().addItem(signInField = new TapTextBox(new String[]{"When I start Trutap",
			"When I open IM",
			"Never"}, 94, "Sign in:"));
		signInField.setInitialText("Login when I start Trutap");

		// Each set bit adds one optional field. Fields for unset bits stay null, and `onCommand`
		// tests them for null to decide what to read.
		if ((setupInfo.loginFields & 0x01) > 0) {
			getContentArea().addItem(displayNameField = new TapTextBox(24, 80, 0, "Display name", "", "", false));
		}

		if ((setupInfo.loginFields & 0x02) > 0) {
			getContentArea().addItem(hostField = new TapTextBox(94, 80, 0, "Host", "", "", false));
		}

		if ((setupInfo.loginFields & 0x04) > 0) {
			getContentArea().addItem(portField = new TapTextBox(94, 80, 2, "Port", "", "", false));
		}

		if ((setupInfo.loginFields & 0x08) > 0) {
			getContentArea().addItem(sslField = new CheckBoxItem(94, "SSL"));
		}
	}

	public void onCommand(int flags) {
		switch (flags) {
			case 10:
				// Cancel leaves without saving anything.
				Navigator.getInstance().pop(1);
				Navigator.getInstance().updateTop(App.canvas);
				break;

			case 11:
				// Both username and password are required, and text that is only spaces counts as
				// empty.
				if (usernameField.getText() == null || usernameField.getText().trim().equals("") || passwordField.getText() == null || passwordField.getText().trim().equals("")) {
					MessengerMidlet.showInfo("Please enter a username and password");
					return;
				}

				int port = 0;
				if (portField != null) {
					try {
						// Port text that is not a number, such as "80a", shows a message and keeps
						// the form open. Port stays 0 when there is no port field.
						port = Integer.parseInt(portField.getText().trim());
					} catch (Exception e) {
						MessengerMidlet.showInfo("Please ensure you have entered the port number correctly");
						return;
					}
				}

				ImAccount record;

				// A new record is keyed by the transport's key; when editing, the loaded account
				// is changed in place.
				if (account == null) {
					record = new ImAccount(setupInfo.key);
				} else {
					record = account;
				}

				record.username = usernameField.getText().trim();
				record.password = passwordField.getText().trim();
				record.signInOption = signInField.getPopupResult();
				// The icon set and network name always come from the transport, not from the form.
				record.iconSet = setupInfo.iconSet;
				record.networkName = setupInfo.name;

				if (displayNameField != null) {
					record.displayName = displayNameField.getText().trim();
				}

				if (hostField != null) {
					record.host = hostField.getText().trim();
				}

				if (portField != null) {
					record.port = port;
				}

				if (sslField != null) {
					record.ssl = sslField.isChecked();
				}

				// New records are added and then offered an immediate sign-in through commands 12
				// and 13; existing ones are replaced with put and the screen closes. A record that
				// can't be stored is reported and the screen stays, with what was typed.
				if (account == null) {
					try {
						if (false) {
							throw new IOException();
						}

						if (false) {
							throw (AppException) null;
						}

						App.messenger.transports.addRecord(new StoredTransport(record));
					} catch (IOException e) {
						e.printStackTrace();
						MessengerMidlet.showInfo("There was a problem, give it another try later.");
						return;
					} catch (AppException e) {
						e.printStackTrace();
						MessengerMidlet.showInfo("There was a problem, give it another try later.");
						return;
					} catch (Exception e) {
						e.printStackTrace();
						MessengerMidlet.showInfo("There was a problem, give it another try later.");
						return;
					}
					// Kept so command 12 can read the saved credentials.
					account = record;
					// The prompt sends command 12 for Yes and command 13 for No.
					ChoiceMenu prompt = new ChoiceMenu(setupInfo.name + " has been set up! You'll find it in the IM section. Sign in now?", 1);
					prompt.addItem("Yes", 12);
					prompt.addItem("No", 13);
					((StackCanvas) App.canvas).pushItem(prompt);
				} else {
					try {
						if (false) {
							throw new IOException();
						}

						if (false) {
							throw (AppException) null;
						}

						App.messenger.transports.addRecord(new StoredTransport(record));
					} catch (IOException e) {
						e.printStackTrace();
						MessengerMidlet.showInfo("There was a problem, give it another try later.");
						return;
					} catch (AppException e) {
						e.printStackTrace();
						MessengerMidlet.showInfo("There was a problem, give it another try later.");
						return;
					} catch (Exception e) {
						e.printStackTrace();
						MessengerMidlet.showInfo("There was a problem, give it another try later.");
						return;
					}
					// After an edit the screen closes and `account` is cleared.
					Navigator.getInstance().pop(1);
					Navigator.getInstance().updateTop(App.canvas);
					account = null;
				}

				break;

			case 12:
				try {
					// Sends the saved account's details. A failure is only printed, and the screen
					// still closes by popping two levels.
					App.messenger.sendContactUpdate(account.key, account.username, account.password, account.displayName, account.host, account.port, account.ssl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Navigator.getInstance().pop(1);
				Navigator.getInstance().pop(1);
				Navigator.getInstance().updateTop(App.canvas);
				break;

			case 13:
				((StackCanvas) App.canvas).popItem();
				Navigator.getInstance().pop(1);
				Navigator.getInstance().pop(1);
				Navigator.getInstance().updateTop(App.canvas);
				break;
		}
	}

	public int getLeftCommand() {
		return 10;
	}

	public int getRightCommand() {
		return 11;
	}

	public String getLeftLabel() {
		return "Cancel";
	}

	public String getRightLabel() {
		return "Save";
	}
}
