/*
 * Sends one SMS to the given number through the wireless messaging API, prefixing the text with
 * "name: " when a non-empty display name is given. I/O, security and argument errors are
 * swallowed, so callers get no sign of failure.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class TextMessageSender
{

	public static void sendSms(Object lock, String destNumber, String displayName, String message) {

		try {
			// Sends are serialized on the lock the caller supplies.
			synchronized (lock) {
			System.out.println("sms://" + destNumber);
			MessageConnection smsconn = (MessageConnection)Connector.open("sms://" + destNumber);
			TextMessage txtmessage  =  (TextMessage)smsconn.newMessage("text");
			// For example, display name X and message "hi" give "X: hi".
			txtmessage.setPayloadText((displayName != null && !displayName.equals("")? displayName + ": " : "") + message);
			smsconn.send(txtmessage);
			smsconn.close();
			}
		} catch (IOException e) {
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
	};
};
