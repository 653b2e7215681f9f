/*
 * Keeps one shared cache of images keyed by resource path; loadValue creates an image from the
 * path, and loadImage returns null instead of throwing when lookup fails.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class ImageCache extends LookupCache {
	static ImageCache instance = null;

	public static ImageCache getInstance() {
		if(null==instance) instance = new ImageCache();
		return instance;
	}

	public Image loadImage(String ref) {
		try {
			return (Image)get(ref);
		} catch (Exception e) {
			return null;
		}
	}

	Object loadValue(Object key) throws ContextException {
		try {
			return Image.createImage((String)key);
		} catch (Exception e) {
			throw new ContextException("Failed to create image from ref: " + key, e);
		}
	}
}
