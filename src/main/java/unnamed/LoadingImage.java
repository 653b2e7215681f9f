/*
 * Placeholder item, 113 by 26 pixels, that asks the messenger for a PNG of its own size and shows
 * the image once it arrives. The item is its own result listener: onResult stores the URL and
 * decodes the image, onError marks failure, and paint picks what to draw from the state they set.
 * reload returns to loading and sends the same request again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadingImage extends Item2 implements ResultListener {

	public String imageUrl;
	Image image;
	
	/**
	 * 0 while loading, 1 once loaded, 2 after an error.
	 */
	private int state = 0;
	
	public LoadingImage() {
		setWidth(113);
		setHeight(26);
		
		try {
			App.messenger.connection.connect();
			// Any exception from connecting or requesting goes straight to the failed state, so
			// paint shows the retry text.
			App.messenger.requestImage("image/png", (short) this.getWidth2(), (short) this.getHeight2(), this);
		} catch (final Exception e) {
			onError((byte) 0, null);
		}
	}

	public boolean isInteractive() {
		return false;
	}

	public boolean handleKey(final int keyCode, final int gameAction, final StackCanvas parent) {
		return false;
	}

	public void paint(final Graphics2 g, final boolean activated, final StackCanvas parent) {
		String message = "please wait...";
		switch (state) {
		case 0: // loading
			// The shorter text replaces the full one when the full one is wider than the item.
			if (AppFont.SMALL_BOLD.stringWidth(message) > this.width) {
				message = "wait..";
			}
			break;
		case 1: // loaded
			g.drawImage(image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
			return;
		case 2: // failed
			message = "try again";
			break;
		}
		
		g.setColor(0xEEEEEE);
		g.fillRect(this.x, this.y, this.width, this.height);
		g.setColor(0x000000);
		g.drawRect(this.x, this.y, this.width, this.height);
		
		g.setStyle(AppFont.SMALL_BOLD);
		// The text is centred horizontally from its measured width and vertically on the box's
		// middle line.
		g.drawString(message, this.x + (this.width - g.getStyle().stringWidth(message)) / 2, this.y + this.height / 2, Graphics.VCENTER | Graphics.LEFT);
	}
	
	public void onError(final byte code, final String message) {
		state = 2;
	}

	public void onResult(final Object result) {
		// The result must be a Vector holding the image URL at 0 and a ProfileImage at 1; anything
		// else throws a ClassCastException.
		imageUrl = (String) ((Vector) result).elementAt(0);
		final ProfileImage image = (ProfileImage) ((Vector) result).elementAt(1);
		this.image = Image.createImage(image.data, 0, image.data.length);
		state = 1;
	}
	
	public void reload() {
		state = 0;
		
		try {
			App.messenger.connection.connect();
			App.messenger.requestImage("image/png", (short) this.getWidth2(), (short) this.getHeight2(), this);
		} catch (final Exception e) {
			onError((byte) 0, null);
		}
	}
}
