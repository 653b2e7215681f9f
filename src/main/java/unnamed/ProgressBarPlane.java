/*
 * Draws a vertical indicator beside an ItemSource that is also an Item2, sized from the source's
 * count, index and flags. The constructor rejects other sources and places the bar to the source's
 * right. paint draws the bar only while hasProgress finds the index below a nonzero count.
 */
package unnamed;

public class ProgressBarPlane extends Item2 {
    
    /** The plane underneath to use to determine progress */
    private final ItemSource sourcePlane;
    
    private boolean needsRefresh = false;

    
    public ProgressBarPlane(ItemSource plane) {
        if(!(plane instanceof Item2))
            throw new IllegalArgumentException("Must take an ObjectPlane which is also a CactusScreenObject");
        this.sourcePlane = plane;
        reposition();
    }

    private void reposition() {
        Item2 plane = (Item2)sourcePlane;
        // The gap is a quarter of the layout width and the bar width a quarter of the layout
        // height; the bar's top and height match the source.
        int gap = Layout.width >> 2;
        int width = Layout.height >> 2;
        this.setX(plane.getX()+plane.getWidth2()+gap);
        this.setY(plane.getY());
        this.setWidth(width);
        this.setHeight(plane.getHeight2());
    }

    
    public boolean hasProgress() {
        int itemCount = sourcePlane.getCount();
        if(sourcePlane.getIndex() >= itemCount)
            return false; // iterator is spent
        if(itemCount == 0)
            return false; // no results
        return true;
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean handleKey(int keyCode, int gameAction, StackCanvas canvas) {
        return false;
    }

    public void paint(Graphics2 graphics, boolean refresh, StackCanvas canvas) {
        if(needsRefresh)
            reposition();
        if(!hasProgress())
            return;

        int itemCount = sourcePlane.getCount();
        // For height 100, count 20, index 5 and flags 18: the length is 25 and the offset 90,
        // which is clamped to 75 so the bar ends at the bottom.
        int visible = (sourcePlane.getIndex()*height)/itemCount;
        int offset = (sourcePlane.getFlags()*height)/itemCount;
        if((offset+visible) > this.getHeight2()) {
            offset = this.getHeight2() - visible;
        }
        graphics.setColor(0);
        graphics.fillRect(this.getX(), this.getY() + offset, this.getWidth2(), visible);
    }

}
