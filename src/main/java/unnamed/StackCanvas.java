package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A StackCanvas is a variation of the standard J2ME Canvas, which defers
 * drawing to a stack-like queue of Item2 objects.
 */
public abstract class StackCanvas  extends Canvas {
    /** the default background color of this canvas, in white */
    private int backgroundColor = 0xffffff;

    /** an internal representation of the stack as a Vector */
    private final Vector items = new Vector();

    /** a reference to the current MIDlet */
    public MIDlet midlet;

    /** the currently selected set of menu items */
    private LockableList currentScene = null;

    /** the current Graphics surface */
    public Graphics2 surface;

    /** timestamp of the last time the user pressed a key */
    public static long lastKeyTime;

    /** timestamp of the last time the canvas was painted */
    public static long lastPaintTime;

    /** a counter to track the number of times the canvas is repainted */
    public int paintCount = 0;

    /** prevents the canvas from repainting itself while set to false */
    public static boolean autoRepaint = true;

    public StackCanvas (MIDlet midlet) {
        super();
        // Starts the key timer at construction, so lastKeyTime is valid before the first key is
        // pressed.
        lastKeyTime = System.currentTimeMillis();
        this.midlet = midlet;
        surface = new Graphics2();
    }

    /**
     * Sets the background to the specified <code>color</code>.
     *
     * @param color the color to use as the background, in 0xRRGGBB format
     */
    public void setColor (int color) {
        this.surface.setMode(color);
    }


    /**
     * Adds an Item2 to the current stack. By default, items are added to the
     * front (top) of the stack and must be popped using <code>popItem()</code>
     * to be removed.
     *
     * @param item the Item2 to be added
     */
    public void pushItem (Item2 item) {
        // Index 0 is the top of the stack, and key handling visits items from there first.
        synchronized (items) {
            items.insertElementAt(item, 0);
        }
    }


    /**
     * Gets the top Item2 in the stack without removing it.
     *
     * @return the top Item2 in the stack
     */
    public Item2 peekItem () {
        // null check the stack
        if (items == null) return null;

        // ensure that there is something to peek at
        if (items.size() == 0) return null;

        return (Item2) items.elementAt(0);
    }


    /**
     * Removes the Item2 at the top of the stack.
     *
     * @return <code>true</code> if the stack contains additional items.
     */
    public boolean popItem () {
        return removeItemAt(0);
    }


    /**
     * Removes an item from the stack at the specified index.
     *
     * @param index the index of the stack item to be removed
     * @return <code>true</code> if the stack contains additional items after the
     *         item has been removed
     */
    public boolean removeItemAt (int index) {
        synchronized (items) {
            // first, remove the element at the correct index
            items.removeElementAt(index);

            // return a boolean value indicating if there are additional elements in
            // the stack
            if (items.size() > 0) return true;
            else return false;
        }
    }


    /**
     * Remove a particular Item2 from the stack.
     * @param item the item to remove
     * @return true if the stack contains additional items afterwards
     */
    public boolean removeItem (Item2 item) {
        synchronized (items) {
            // first, remove the element
            items.removeElement(item);

            // return a boolean value indicating if there are additional elements in
            // the stack
            if (items.size() > 0) return true;
            else return false;
        }
    }

    /**
     * Determines if items are present in the canvas.
     * @return true or false as to whether or not the canvas is empty
     */
    public boolean hasItems () {
        synchronized (items) {
            // return a boolean value indicating if there are additional elements in
            // the stack
            if (items.size() > 0) return true;
            else return false;
        }
    }


    /**
     * Called when a key is repeated; treated as a key press.
     *
     * @param key code of the key being repeated
     */
    protected void keyRepeated (int key) {
        // Repeats share press handling, including the update of lastKeyTime.
        keyPressed(key);
    }


    /**
     * Called when a key is pressed.
     *
     * @param key code of the key being pressed
     */
    protected void keyPressed (int key) {
        lastKeyTime = System.currentTimeMillis();
        // stays true until an item consumes the key
        boolean handled = true;

        // look up the game action, ignoring failures
        int action = 0;
        try {
            // Some devices throw for keys that have no game action; those keys keep action 0.
            action = getGameAction(key);
        } catch (Exception e) {}

        // the soft keys get their own actions
        if (key == DeviceProfile.keyLeftSoft)
            action = 9;
        else if (key == DeviceProfile.keyRightSoft)
            action = 10;

        synchronized (items) {
            // iterate through each item in the stack and ask it to handle the key
            // code
            int size = items.size();
            // Items are asked from the top down; only visible interactive items are offered the
            // key, and the first to consume it stops the search.
            for (int i = 0; i < size && handled; ++i) {
                Item2 item;
                if ((item = (Item2) items.elementAt(i)) != null && item.isInteractive() && item.getVisible()) {
                    // we end the search for additional elements if handleKey returns
                    // true, which indicates that the event has been consumed
                    if (item.handleKey(key, action, this))
                        handled = false;
                }
            }
        }

        // notify the subclass of an unhandled keypress
        if (handled) {
            // Called outside the lock, so this hook may change the stack.
            handleUnhandledKey(key);
        }

        // Every key press forces a synchronous repaint unless autoRepaint is off.
        requestRepaint();
    }

    public void requestRepaint () {
        // only repaint if automatic repainting is enabled
        if (autoRepaint) {
            repaint();
            // serviceRepaints blocks until painting finishes, so the caller waits for the frame.
            serviceRepaints();
        }
    }


    /**
     * Used to clear the canvas and paint all visible Item2 objects to it.
     *
     * @param g the current Graphics context
     */
    public void paint (Graphics g) {
        // remember the largest canvas height seen so far
        if(getHeight() > DeviceProfile.screenWidth)
            DeviceProfile.screenWidth = getHeight();

        lastPaintTime = System.currentTimeMillis();

        this.surface.render(g);
        paintCount++;
        this.surface.setColor(this.backgroundColor);
        // Resets the clip to the whole canvas, so clipping left from the last frame does not carry
        // over.
        this.surface.setClipRect(0, 0, getWidth(), getHeight());
        this.surface.fillRect(0, 0, getWidth(), getHeight());

        // grab a synchronized reference to the stack
        synchronized (items) {
            // ask the subclass to paint its content
            paintContent(this.surface);
            // A second pass runs when the surface reports it needs one against the background
            // color; all of this happens under the stack lock so items cannot change mid-frame.
            paintItems();
            if (this.surface.paintSlideFrame(backgroundColor)) paintItems();
            this.surface.refreshSnapshot();
        }
    }

    private void paintItems() {
        synchronized (items) {
            // loop through all items, bottom of the stack first
            for (int i = items.size() - 1; i >= 0; --i) {
                Item2 item;

                if ((item = (Item2) items.elementAt(i)) != null && item.getVisible() && item.getPaintable()) {
                    // Each item's graphics state is saved and restored, so color, font, clip and
                    // alpha changes do not carry over to the next item.
                    item.pushState(surface);
                    item.paint(surface, true, this);
                    item.popState(surface);
                }
            }
        }
    }

    /**
     * Sets the clipping region for subsequent drawing operations.
     *
     * @param x the x location of the clip
     * @param y the y location of the clip
     * @param width the width of the clip
     * @param height the height of the clip
     */
    public void setClip (int x, int y, int width, int height) {
        surface.addClipRegion(x, y, width, height);
    }


    /**
     * Called first when the component is repainted, prior to Item2 objects in the
     * stack being repainted.
     *
     * @param g the current Graphics context
     */
    public abstract void paintContent (Graphics2 g);


    /**
     * Called when an unhandled key press is encountered.
     *
     * @param key the code of the unhandled key
     */
    public abstract void handleUnhandledKey (int key);

    public abstract void handleCommand(int cmd);


    /**
     * Sets the contents of the screen to the items of a LockableList.
     *
     * @param list the LockableList to be drawn
     */
    public void showScene (LockableList list) {
        // Only one scene is locked at a time; the previous one is unlocked before the new one is
        // locked.
        if(currentScene != null)
            currentScene.unlock();

        currentScene = list;
        list.lock();
        setItems(list.toArray());
    }


    /**
     * Replaces the current stack with an array of Item2 objects.
     *
     * @param items an array of Item2 objects to be added to the stack
     */
    private void setItems (Item2[] items) {
        // remove all current menu items
        while (hasItems()) popItem();

        // now push new items onto the stack
        for (int i = 0; i < items.length; ++i)
            pushItem(items[i]);

        // run our local hook to indicate the items have changed
        onItemsChanged();
    }


    /**
     * Hook used to notify an extending class that the contents of the Canvas
     * have been changed.  Override this method to be notified when the set of
     * Item2 objects in the Canvas has been modified.
     */
    public void onItemsChanged () {}
}
