/*
 * A non-interactive image element at fixed coordinates, loaded either from a resource under /res/
 * or from an Image it is given. Painting draws the image from its top-left corner and can centre
 * it inside the item's box on either axis.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageItem extends Item2 {

    Image image;
    private String resourceName = null;
    boolean reloadOnPaint;
    private boolean centerX = false;
    private boolean centerY = false;

    /**
     * The given width and height become the item's box. They need not match the image, and
     * centring uses the difference between them.
     */
    public ImageItem(int x, int y, int width, int height, String resName) throws IOException {
        image = Image.createImage("/res/" + resName);
        super.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The box takes the image's own size, so centring adds no offset.
     */
    public ImageItem(int x, int y,Image image) {
        this.image = image;
        super.x = x;
        this.y = y;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public boolean isInteractive()
    {
        return false;
    }

    public boolean handleKey(int keyCode, int type, StackCanvas canvas) {
        return false;
    }

    public void paint(final Graphics2 g, boolean focused, StackCanvas canvas) {
        Image theImage = image;
        if (resourceName != null && reloadOnPaint) {
            try {
                theImage = Image.createImage("/res/" + resourceName);
            } catch (Exception ignored) {
                return;
            }
        }
        int x = super.x;
        int y = this.y;
        if (centerX) {
            // Math.max with 0 keeps an image wider than the box at the left edge. Example: a box
            // 100 wide and an image 40 wide give x+30.
            x += (Math.max(0, getWidth2() - theImage.getWidth())) / 2;
        }
        if (centerY) {
            y += (Math.max(0, getHeight2() - theImage.getHeight())) / 2;
        }
        g.drawImage(theImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void setCenterX(boolean centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(boolean centerY) {
        this.centerY = centerY;
    }
}
