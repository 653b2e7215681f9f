/*
 * Device stand-in for the Samsung SMS API, which MicroEmulator doesn't have: a text message.
 */
package com.samsung.util;

public class SM {

	public final String destination;
	public final String callback;
	public final String text;

	public SM(String destination, String callback, String text) {
		this.destination = destination;
		this.callback = callback;
		this.text = text;
	}
}
