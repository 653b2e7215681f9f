/*
 * Draws a two-pixel-tall, non-interactive row as one line one pixel below its top, from one pixel
 * in at the left to two pixels short of its width; key presses are never consumed.
 */
package unnamed;

/**
 * A horizontal separator line.
 */
public class Separator extends Item2 {

    public Separator() {
        setHeight (2);
        setWidth (Layout.margin);
        setX (Layout.halfWidth);
    }

    // Item2
    public boolean isInteractive() {
        return false;
    }

    public boolean handleKey(int key, int code, StackCanvas cv) {
        return false;
    }

    public void paint(Graphics2 g, boolean isFocused, StackCanvas cv) {
        // Set separator color
        g.setColor(0xAA87E5);

        // Draw the line
        g.drawLine(getX() + 1, getY() + 1, getX() + getWidth2() - 2, getY() + 1);
    }
}
