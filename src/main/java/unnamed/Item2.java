package unnamed;

import java.util.Vector;

/**
 * An Item2 describes an object (image, string, etc) which can be drawn
 * to a canvas.
 */
public abstract class Item2 {
    /** position and size of this item */
    protected int x,y,width,height;

    /**
     * Invisible items are skipped for both painting and key handling; non-paintable ones only for
     * painting.
     */
    boolean visible = true;
    /** determines if this item is painted */
    protected boolean paintable = true;

    /** saved state of the Graphics2 */
    static Vector savedStates;

    /** the linked item, whose paintable flag is kept opposite to this one */
    Item2 next = null;

    /**
     * Determines if this item is interactive.
     * @return true if this item is interactive
     */
    public abstract boolean isInteractive ();

    public boolean getPaintable() {
        return paintable;
    }

    public abstract boolean handleKey (int keyCode, int gameAction, StackCanvas canvas);

    public boolean getVisible() {
        return visible;
    }

    public abstract void paint (Graphics2 surface, boolean b, StackCanvas canvas);

    public void setVisible (boolean visible) {
        this.visible = visible;
    }

    /**
     * Links this item to next as an opposite pair: making this one paintable hides next and the
     * reverse. The recursion runs through the whole chain, so a chain that loops back never ends.
     */
    public void setPaintable (boolean paintable) {
        this.paintable = paintable;
        if (next != null) next.setPaintable(!paintable);
    }

    /**
     * Push the Graphics2 state
     * @param g the Graphics2 to push
     */
    public void pushState (Graphics2 g) {
        // create a savedStates Vector if we do not have one 
        if (savedStates == null) savedStates = new Vector();

        // capture the current graphics state
        GraphicsState state = new GraphicsState();
        state.color = g.getColor();
        state.font = g.getStyle();
        state.clipX = g.getClipX();
        state.clipY = g.getClipY();
        state.clipWidth = g.getClipWidth();
        state.clipHeight = g.getClipHeight();
        state.strokeStyle = g.getStrokeStyle();

        // add the state to saved states
        savedStates.addElement(state);
    }

    /**
     * States are taken from the end, where pushState appends, so the most recent saved state is
     * restored first; an empty or missing store does nothing.
     */
    public void popState (Graphics2 g) {
        // check that we have a state to pop
        if (savedStates == null || savedStates.size() == 0) return;

        // get state
        GraphicsState state = (GraphicsState) savedStates.lastElement();
        savedStates.removeElementAt(savedStates.size() - 1);

        // now set current graphics object to match
        g.setStyle(state.font);
        g.setClip(state.clipX, state.clipY, state.clipWidth, state.clipHeight);
        g.setColor(state.color);
        g.setStrokeStyle(state.strokeStyle);
    }

    public int getHeight2() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth2() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getX () {
        return x;
    }

    public void setX (int x) {
        this.x = x;
    }

    public int getY () {
        return y;
    }

    public void setY (int y) {
        this.y = y;
    }
}
