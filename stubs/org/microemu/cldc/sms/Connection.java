/*
 * Device stand-in for the phone's SMS sending (JSR-120), which MicroEmulator opens for "sms://"
 * through this class name. Each text sent is appended to the outbox file the system property
 * "sms.outbox" names (default "sms-outbox.txt"), one line a message: number, a tab, the text.
 */
package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String messageAddress) {
		if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
		Text message = new Text();
		message.setAddress(messageAddress);
		return message;
	}

	/**
	 * Always 1 whatever the text's length; JSR-120 counts the segments needed.
	 */
	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("this phone receives no SMS");
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress();
		if (number.startsWith("sms://")) number = number.substring(6);
		synchronized (Connection.class) {
			try (FileWriter out = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true)) {
				out.write(number + "\t" + ((TextMessage) message).getPayloadText().replace('\n', ' ') + "\n");
			}
		}
	}

	public void setMessageListener(MessageListener listener) {
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
