/*
 * A non-interactive horizontal rule. It paints one line in its colour across its bounds, centred
 * vertically in a row that is Layout.height tall and indented by the same amount on the left.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Divider extends Item2 {
    private int color;
    private int thickness;

    public Divider() {
        this(0x696969,1);
    }

    public Divider(int color, int thickness) {
        setHeight(Layout.height);
        setWidth(DeviceProfile.screenHeight-(Layout.height<<1));
        this.color =color;
        this.thickness = thickness;
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean handleKey(int keyCode, int type, StackCanvas canvas) {
        return false;
    }

    public void paint(final Graphics2 g, boolean focused, StackCanvas canvas) {
        g.setColor(color);
        // The stroke style is set back to SOLID after the line, so later painting on the shared
        // Graphics2 is not affected.
        g.setStrokeStyle(thickness);
        g.drawLine(getX()+Layout.height, getY()+Layout.height/2, getX()+getWidth2(), getY()+Layout.height/2);
        g.setStrokeStyle(Graphics.SOLID);
    }
}
