/*
 * Fills its rectangle with the one color given at construction. It is always paintable, never
 * interactive and never consumes a key, and its position and size come straight from the
 * constructor.
 */
package unnamed;

/**
 * A colored rectangle.
 */
public class ColorBox extends Item2 {

    private int color;

    public ColorBox (int c, int x, int y, int w, int h) {
        this.color = c;

        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
    }

    // Item2
    public boolean handleKey(int key, int code, StackCanvas cv) {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean getPaintable() {
        return true;
    }

    public void paint (Graphics2 g, boolean focused, StackCanvas cv) {
        g.setColor (color);
        g.fillRect (x, y, width, height);
    }
}
