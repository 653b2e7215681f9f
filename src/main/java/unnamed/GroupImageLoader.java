/*
 * Fills a black rounded rectangle over the key color, then uses it as a color-key mask over a
 * checker pattern and stores the result on the owner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Builds the rounded background image for the owner on a separate thread.
class GroupImageLoader
        extends Thread {
    private final RingMenu owner;

    GroupImageLoader(RingMenu owner) {
        this.owner = owner;
    }

    public void run() {
        // Width is four fifths of screenHeight and height half of screenWidth; e.g. 320 and 240
        // give 256 by 120.
        int width = DeviceProfile.screenHeight * 4 / 5;
        int height = DeviceProfile.screenWidth >> 1;
        Image image = Image.createImage(width, DeviceProfile.screenWidth >> 1);
        Graphics g2 = image.getGraphics();
        g2.setColor(ImageUtil.getKeyColor());
        g2.fillRect(0, 0, width, height);
        g2.setColor(0);
        g2.fillRoundRect(0, 0, width, height, owner.cornerRadius, owner.cornerRadius);
        // The checker image is stored first so getLoadedImage can read it back as the input to
        // applyColorKeyMask, whose result then replaces it.
        RingMenu.setLoadedImage(owner, ImageUtil.createCheckerImage(width, height, 0));
        RingMenu.setLoadedImage(owner, ImageUtil.applyColorKeyMask(image, RingMenu.getLoadedImage(owner)));
    }
}
