/*
 * Fills static device settings from a MIDlet's canvas: optional API support found by loading
 * marker classes, snapshot support from a system property, the canvas size, and key codes. Soft
 * keys default to -6 and -7 and clear to -8; the platform name then picks a vendor branch that
 * sets the three extra key codes, the device type and model flags. When the name is null or
 * matches neither vendor string, two vendor classes are probed in turn. Callers read the public
 * fields after detectPlatform has run.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class DeviceProfile {

	// Named the other way round: screenWidth holds the canvas height and screenHeight its width,
	// and every caller reads them so.
	public static int screenWidth;
	public static int screenHeight;
	public static int keyLeftSoft;
	public static int keyRightSoft;
	public static int keyCodeA;
	public static int keyCodeB;
	public static int keyCodeC;
	public static int keyCodeClear;
	public static int deviceType;
	public static boolean hasKeyNames;
	public static boolean keyCodeReadable;
	public static boolean hasPim;
	public static boolean hasBluetooth;
	public static boolean hasSnapshot;
	public static boolean hasWeakReferences;
	/**
	 * Set on the Nokia 6280 and on Samsung devices.
	 */
	public static boolean needsKeyFix = false;
	
	/**
	 * False on the Nokia 6600 and 7610.
	 */
	public static boolean usesSoftKeys = true;
	public static boolean hasSonyKeys = false;
	public static String platformName;

	public DeviceProfile() {
	}
	

	
	/**
	 * Each probe sets its flag only on success; otherwise the field keeps its earlier value, false
	 * on a first call.
	 */
	public static void detectPlatform(MIDlet midlet, Canvas canvas) {

		try {
			Class.forName("java.lang.ref.WeakReference");
			hasWeakReferences = true;
		} catch (ClassNotFoundException cnfe) {
			//No java.lang.ref.WeakReference.
		}
		try {
			Class.forName("javax.microedition.pim.PIM");
			hasPim = true;
		} catch (ClassNotFoundException cnfe) {
			//No javax.microedition.pim.PIM.
		}
		try {
			Class.forName("javax.bluetooth.UUID");
			hasBluetooth = true;
		} catch (ClassNotFoundException cnfe) {
			//No javax.bluetooth.UUID.
		}
		// Only the presence of the property counts; an empty value still sets hasSnapshot.
		String encodings = System.getProperty("video.snapshot.encodings");
		if (encodings != null) {
			hasSnapshot = true;
		} else {
			hasSnapshot = false;
		}

		screenHeight = canvas.getWidth();
		screenWidth = canvas.getHeight();

		keyLeftSoft = -6;
		keyRightSoft = -7;

		platformName = System.getProperty("microedition.platform");

		Log.log("Platform: " + platformName);
		Log.log("Width: " + canvas.getWidth() + ", height: " + canvas.getHeight());

		keyCodeClear = -8;
		hasKeyNames = true;
		keyCodeReadable = true;

		// deviceType ends as 1 or 0 here, 2 in the next branch, 3 or 4 from the class probes, and
		// -1 when nothing matches.
		if (platformName != null && platformName.indexOf("Nokia") != -1) {

			keyCodeA = Canvas.KEY_NUM0;
			keyCodeB = Canvas.KEY_POUND;
			keyCodeC = Canvas.KEY_STAR;
			hasKeyNames = false;

			try {
				// getKeyName throws IllegalArgumentException for an invalid code; then the clear
				// code becomes Integer.MIN_VALUE, keyCodeReadable turns false and deviceType is 0.
				canvas.getKeyName(keyCodeClear);
				deviceType = 1;
			} catch (IllegalArgumentException iae) {
				// No clear key.
				keyCodeClear = Integer.MIN_VALUE;
				keyCodeReadable = false;
				deviceType = 0;
			}
			//Nokia devices with no useable soft keys.
			String[] noSoftKeyNokias = new String[] { "6600", "7610"};
			// Each model list is matched by substring in its own loop, so one platform name can
			// set several flags.
			for (int i=0;i<noSoftKeyNokias.length;i++) {
				if (platformName.indexOf(noSoftKeyNokias[i]) != -1) {
					usesSoftKeys = false;
					break;
				}
			}
			String[] fixKeyNokias = new String[] { "6280"};
			for (int i=0;i<fixKeyNokias.length;i++) {
				if (platformName.indexOf(fixKeyNokias[i]) != -1) {
					needsKeyFix = true;
					break;
				}
			}

			String[] sonyModels = new String[] { "7610"};
			for (int i=0;i<sonyModels.length;i++) {
				if (platformName.indexOf(sonyModels[i]) != -1) {
					hasSonyKeys = true;
					break;
				}
			}
		} else if (platformName != null && platformName.indexOf("SonyEricsson") != -1) {
			keyCodeA = Canvas.KEY_POUND;
			keyCodeB = Canvas.KEY_STAR;
			keyCodeC = Canvas.KEY_NUM0;
			deviceType = 2;
		} else {
			// Look for vendor-specific classes.
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				// A hit on the first class also moves the soft keys to -21 and -22; the second
				// class is tried only when the first is absent.
				keyLeftSoft = -21;
				keyRightSoft = -22;
				keyCodeA = Canvas.KEY_STAR;
				keyCodeB = Canvas.KEY_NUM0;
				keyCodeC = Canvas.KEY_NUM0;
				keyCodeClear = Integer.MIN_VALUE;
				deviceType = 3;
			} catch (ClassNotFoundException cnfe) {
				//No com.motorola.phonebook.PhoneBookRecord.
				try {
					Class.forName("com.samsung.util.SMS");
					deviceType = 4;
					keyCodeA = Canvas.KEY_POUND;
					keyCodeB = Canvas.KEY_STAR;
					keyCodeC = Canvas.KEY_NUM0;
					hasSonyKeys = true;
					needsKeyFix = true;
				} catch (ClassNotFoundException cnfe2) {
					//No com.samsung.util.SMS.
					keyCodeA = Canvas.KEY_POUND;
					keyCodeB = Canvas.KEY_STAR;
					deviceType = -1;
				}
			}
		}

		Log.log("Device: " + deviceType);
	}

}
