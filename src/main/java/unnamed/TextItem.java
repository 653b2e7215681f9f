/*
 * Draws one line of text at its position in a chosen font and color, and can shift the text right
 * to center it within the item's width. It never takes key input.
 */
package unnamed;

/**
 * TextItem draws a single line of text, optionally centered.
 */
public class TextItem extends Item2 {
    AppFont font;
    String text = "";
    int color = 0;
    boolean centered = false;

    public TextItem (String s, int x, int y, AppFont font) {
        setX(x);
        setY(y);
        this.font = font;
        text = s;
        // The height is the font's line height plus 2, matching the 2-pixel drop applied when
        // drawing.
        super.height = font.getLineHeight() + 2;
    }

    public TextItem (String s, int x, int y, AppFont font, int color) {
        this.color = color;
        setX(x);
        setY(y);
        this.font = font;
        text = s;
        super.height = font.getLineHeight() + 2;
    }

    public boolean isInteractive () {
        return false;
    }

    public boolean handleKey (int keyCode, int gameAction, StackCanvas canvas) {
        return false;
    }

    public void paint (Graphics2 surface, boolean b, StackCanvas canvas) {
        surface.setStyle(font);
        surface.setColor(color);
        int xpos = x;
        // Example: a width of 100 with text 60 wide moves the text 20 right. If the width was
        // never set, it is 0, and max keeps the offset at 0.
        if (centered) xpos += Math.max(0, (getWidth2() - font.stringWidth(text))/2);
        surface.drawString(text, xpos, y+2, 20);
    }

    public void setCentered (boolean centered) {
        this.centered = centered;
    }
}
