package unnamed;

/**
 * Plain data holder with no logic of its own.
 */
class LayoutNode {
    public int type;
    public AppFont child;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int flags;
}
