/*
 * Device stand-in for the phone's media players (JSR-135 Manager), in place of MicroEmulator's,
 * whose createPlayer(String) returns null for every locator. It gives the players the MIDlet asks
 * for:
 * - "device://tone": a tone player with its ToneControl; the phone's speaker isn't emulated, so a
 *   sequence "plays" by being counted in tonesPlayed, then ends (END_OF_MEDIA).
 * - "capture://...": the camera, a player with its VideoControl whose snapshot is the image file
 *   the system property "camera.snapshot" names (no file: the snapshot fails). The MIDlet checks
 *   the property "video.snapshot.encodings" for camera support: the phone's start command sets it.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	/** How many tone sequences have been played. */
	public static int tonesPlayed;

	public static String[] getSupportedContentTypes(String protocol) {
		return "capture".equals(protocol) ? new String[] {"image"} : new String[] {"audio/x-tone-seq"};
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (TONE_DEVICE_LOCATOR.equals(locator)) return new TonePlayer();
		if (locator.startsWith("capture://")) return new CameraPlayer();
		throw new MediaException("no player for " + locator);
	}

	/** The states and listeners every player here shares. */
	private abstract static class BasePlayer implements Player {
		int state = UNREALIZED;
		final Vector listeners = new Vector();

		public void realize() {
			if (state < REALIZED) state = REALIZED;
		}

		public void prefetch() {
			realize();
			if (state < PREFETCHED) state = PREFETCHED;
		}

		/**
		 * Unlike a JSR-135 player, which throws IllegalStateException once closed, this one starts
		 * again after close.
		 */
		public void start() throws MediaException {
			prefetch();
			state = STARTED;
			tell(PlayerListener.STARTED, null);
		}

		public void stop() {
			if (state == STARTED) state = PREFETCHED;
		}

		public void deallocate() {
			if (state > REALIZED) state = REALIZED;
		}

		public void close() {
			state = CLOSED;
			tell(PlayerListener.CLOSED, null);
		}

		/**
		 * Media time is always 0 and never set here; a JSR-135 player seeks.
		 */
		public long setMediaTime(long now) {
			return 0;
		}

		public long getMediaTime() {
			return 0;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		/**
		 * Ignored: a sequence counts once whatever the loop count, where JSR-135 repeats it.
		 */
		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener) {
			listeners.removeElement(listener);
		}

		public Control[] getControls() {
			return new Control[] {(Control) this};
		}

		void tell(String event, Object data) {
			for (int i = 0; i < listeners.size(); i++) {
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
			}
		}
	}

	private static class TonePlayer extends BasePlayer implements ToneControl {
		private byte[] sequence;

		public String getContentType() {
			return "audio/x-tone-seq";
		}

		public Control getControl(String type) {
			return type.endsWith("ToneControl") ? this : null;
		}

		public void setSequence(byte[] sequence) {
			this.sequence = sequence;
		}

		public void start() throws MediaException {
			if (sequence == null) throw new MediaException("no sequence");
			super.start();
			synchronized (Manager.class) {
				tonesPlayed++;
			}
			state = PREFETCHED;
			tell(PlayerListener.END_OF_MEDIA, null);
		}
	}

	private static class CameraPlayer extends BasePlayer implements VideoControl {
		private int width = 160, height = 120, x, y, displayWidth = 160, displayHeight = 120;

		public String getContentType() {
			return "image";
		}

		public Control getControl(String type) {
			return type.endsWith("VideoControl") ? this : null;
		}

		public Object initDisplayMode(int mode, Object arg) {
			if (mode == USE_GUI_PRIMITIVE) {
				return new ImageItem(null, Image.createImage(width, height), ImageItem.LAYOUT_CENTER, "camera");
			}
			return null;
		}

		public void setDisplayLocation(int x, int y) {
			this.x = x;
			this.y = y;
		}

		public void setDisplaySize(int width, int height) {
			displayWidth = width;
			displayHeight = height;
		}

		public void setDisplayFullScreen(boolean fullScreen) {
		}

		public void setVisible(boolean visible) {
		}

		public int getSourceWidth() {
			return width;
		}

		public int getSourceHeight() {
			return height;
		}

		public int getDisplayWidth() {
			return displayWidth;
		}

		public int getDisplayHeight() {
			return displayHeight;
		}

		public byte[] getSnapshot(String imageType) throws MediaException {
			String file = System.getProperty("camera.snapshot");
			try {
				if (file == null || !new File(file).isFile()) throw new MediaException("the camera has no picture");
				return Files.readAllBytes(new File(file).toPath());
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}
	}
}
