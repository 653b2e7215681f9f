package unnamed;

/**
 * A saved graphics state: colour, font, clip and stroke style (Item2.pushState and popState).
 */
class GraphicsState {
    public int color;
    public AppFont font;
    /**
     * The clip is kept as its top-left corner plus its width and height.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int strokeStyle;
}
