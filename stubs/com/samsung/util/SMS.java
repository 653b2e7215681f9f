/*
 * Device stand-in for the Samsung SMS API. The emulated phone is not a Samsung, so it reports the
 * API as unsupported, as such a phone does.
 */
package com.samsung.util;

public class SMS {

	public static boolean isSupported() {
		return false;
	}

	public static void send(SM message) {
		throw new IllegalArgumentException("SMS not supported");
	}
}
