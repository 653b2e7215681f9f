/*
 * Passes drawing calls through to a MIDP Graphics context and, while the recording flag is set,
 * also appends each call to a shared command list as a pair of a Byte opcode and an Object[] of
 * boxed arguments. render must run first each frame, because it installs the context that every
 * draw method uses and empties the command list. startSlide copies the recorded list into a
 * snapshot array and starts a clock, and each later render turns the elapsed time into slideOffset
 * until it reaches the screen extent. During a slide, paintSlideFrame fills the background and
 * shifts the origin for the new content, while refreshSnapshot resets that shift and replays the
 * snapshot moved the other way. The command list and snapshot are cleared and copied under a
 * private lock object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Graphics context. Drawing calls are passed through to the context and,
 * while recording, are also kept as commands that can be replayed later. The recorded
 * snapshot is used to slide the previous screen horizontally during a screen change.
 */
public class Graphics2 {

    //refresh mode. instances can exist in a non-recording state.

    /**
     * mode in which drawing calls are not recorded.
     */
    public static final int NONRECORDING = 0;

    /**
     * provides an animated slide effect to screens that use the double buffer.
     * translates the given buffer along the x axis according to slideOffset.
     * after animation refreshes are restored to the default region of the graphics base.
     */
    public static final int SLIDE = 5;

    /**
     * Off-screen image that refreshSnapshot rebuilds from the snapshot while snapshotDirty is set,
     * sized screenHeight by screenWidth like the background fill.
     */
    private Image snapshotImage;
    /**
     * Checked and cleared in refreshSnapshot; while true, the next refreshSnapshot rebuilds both
     * the snapshot array and snapshotImage from the current command list.
     */
    private boolean snapshotDirty;
    /**
     * Copy of the command list taken in startSlide, or in refreshSnapshot when dirty; each element
     * is an Object[] of {Byte opcode, Object[] args} that replay decodes.
     */
    private Object[] snapshot;

    /**
     * Milliseconds since slideStartTime; only render updates it, and only while sliding, so it
     * keeps its last value after a slide ends.
     */
    private long elapsedTime;

    /**
     * Picks the sign of the x translations in paintSlideFrame and refreshSnapshot; it is assigned
     * directly from startSlide's argument.
     */
    private boolean slideRight;

    /**
     * Last rectangle passed to setClipRect; it is the reference area that setClip and replayed
     * SET_CLIP commands are intersected with, and refreshSnapshot applies it again before
     * replaying.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Context installed by render; every draw and getter dereferences it, so calling them before
     * the first render throws NullPointerException.
     */
    private Graphics graphics;

    /**
     * Current AppFont; drawString reads its font height and whitespace above, so setStyle, which
     * render calls, must run before drawString.
     */
    private AppFont style;
    /**
     * Recorded calls in the order they were made; render clears it and startSlide and
     * refreshSnapshot copy it while holding lock.
     */
    private Vector commands;
    /**
     * When false, calls still reach graphics but nothing is appended to commands; the constructor
     * and setMode set it, and refreshSnapshot switches it off and back on.
     */
    private boolean recording;
    /**
     * Created by the first addClipRegion call and null before it; it holds ColorBox areas that
     * paintSlideFrame applies as clips.
     */
    private Vector clipRegions;


    /**
     * milliseconds per pixel of slide movement.
     */
    public static int slideDivisor = 2;
    /**
     * Pixels the slide has moved, computed by render as elapsedTime / slideDivisor, e.g. 300 ms
     * with a divisor of 2 gives 150.
     */
    private int slideOffset;
    private long slideStartTime;
    /**
     * Volatile, so a value written by startSlide or render becomes visible to other threads that
     * call isSliding.
     */
    private volatile boolean sliding;
    /**
     * Holds NONRECORDING, SLIDE or any other int passed to setMode; startSlide only acts when it
     * equals SLIDE.
     */
    private int mode;
    /**
     * Monitor guarding the clear and copy steps on commands and the rebuild of snapshot.
     */
    private Object lock = new Object();

    /**
     * Starts in the recording state with an empty list; graphics and style stay null until render
     * is called.
     */
    public Graphics2() {
        recording = true;
        this.commands = new Vector();
    }


    /**
     * Applies the clip straight to the context without recording it and stores it as the reference
     * area for later intersections and for refreshSnapshot.
     */
    public void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }



    /**
     * prepares the given graphics context for a new frame: resets style and clip,
     * advances a running slide and clears the recorded commands.
     * @param g  a Graphics context.
     */
    public void render(Graphics g) {
        graphics = g;

        // Recorded when recording is on, but the list is emptied at the end of render, so neither
        // this style nor the clip below remains among the frame's commands.
        setStyle(AppFont.SMALL_PLAIN);
        // Full-screen clip that also becomes the reference area used by setClip while a slide
        // runs.
        setClipRect(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);

        if (sliding) {
            elapsedTime = System.currentTimeMillis()-slideStartTime;
            // Integer division of elapsed time, e.g. 481 ms with slideDivisor 2 gives an offset of
            // 240 pixels.
            slideOffset = (int) (elapsedTime / slideDivisor);

            // The slide ends once the offset reaches screenHeight; with 240 and divisor 2 that
            // takes 480 ms, and the raw context clip is reset to full screen.
            if (slideOffset >= DeviceProfile.screenHeight) {
                sliding = false;
                g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
              }
        }

        synchronized (lock) {
            // Empties the list under lock so the new frame records from scratch and startSlide or
            // refreshSnapshot never copy a half-cleared list.
            commands.removeAllElements();
        }
    }

    /**
     *  trigged before a top-level "paint" happens. allows for clipping back the refresh area during animation.
     * @param color backcolor for the backgrund which will be exposed during animation.
     * @return true while a slide is running.
     */
    public boolean paintSlideFrame(int color){

        if (sliding) {
            // Raised on every frame painted while the slide runs.
            RepaintLoop.repaintRequested = true;

            if (clipRegions != null) {
                // Each region goes through setClipRect in turn, so only the last one in the list
                // remains as the context clip and as the reference area.
                for (int i = 0; i < clipRegions.size(); i++) {
                    ColorBox box = (ColorBox)clipRegions.elementAt(i);
                   setClipRect(box.getX(), box.getY(), box.getWidth2(), box.getHeight2());
                }
            }

            // Fills the whole extent with the given colour, within the clip set above, before the
            // new content is drawn.
            graphics.setColor(color);
            graphics.fillRect(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);


            // With screenHeight 240 and offset 60 the origin moves by 180 to the right, or 180 to
            // the left otherwise; at offset 0 the new content starts a full screen away and
            // reaches x 0 when the offset reaches 240.
            if (slideRight) {
                graphics.translate(DeviceProfile.screenHeight-slideOffset, 0);
            } else {
                graphics.translate(-(DeviceProfile.screenHeight-slideOffset), 0);
            }

            // The shift stays on the context for the rest of the frame, since translate is
            // cumulative; refreshSnapshot cancels its x part.
            return true;
        }


        return false;
    }

    /**
     * replays the slide snapshot at its current offset and rebuilds the snapshot
     * image when it is marked dirty.
     */
    public void refreshSnapshot() {

        if (sliding) {
            // Cancels any horizontal translation, including the one paintSlideFrame applied, so
            // the snapshot is placed from x 0; the y translation is left as it is.
            graphics.translate(-graphics.getTranslateX(), 0);
            if (slideRight) {
                // With slideRight and offset 60 the old frame is drawn at x -60 while
                // paintSlideFrame put the new one at +180, so both move by the same amount each
                // frame.
                graphics.translate(-slideOffset, 0);
            } else {
                graphics.translate(slideOffset, 0);
            }

            // Restores the stored reference area on the context before replaying, because the
            // frame's own drawing may have changed the clip since.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Replays through the raw context rather than the wrapper methods, so nothing replayed
            // is appended to commands.
            replay(graphics, snapshot);
        }


        synchronized (lock) {
            // Recording is switched off for the rebuild and always switched back on at the end,
            // even when setMode chose NONRECORDING.
            recording = false;
            if (snapshotDirty) {
                // The rebuilt image replays the list recorded since the last render, and its
                // SET_CLIP commands are intersected with the current reference area.
                snapshot = new Object[commands.size()];
                commands.copyInto(snapshot);

                    snapshotImage = Image.createImage(DeviceProfile.screenHeight, DeviceProfile.screenWidth);
                    replay(snapshotImage.getGraphics(), snapshot);

                    snapshotDirty = false;

            }
            recording = true;
        }
    }



    /**
     * sets the refresh mode for the doublebuffer
     * @param mode a mode const.
     */
    public void setMode(int mode) {
        this.mode = mode;

        // Only NONRECORDING disables recording; SLIDE and any other value enable it.
        if (this.mode == NONRECORDING) {
            recording = false;
        } else {
            recording = true;
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * @return true while a slide animation is running.
     */
    public boolean isSliding() {
        return sliding;
    }

    public long getElapsedTime(){
        return elapsedTime;
    }

    public boolean isSlideRight() {
        return slideRight;
    }

    /**
     * adds an area that is used as clip while a slide frame is painted.
     * @param x area locus of pixel x
     * @param y area locus of pixel y
     * @param width  area width
     * @param height area height
     */
    public void addClipRegion(int x, int y, int width, int height) {
        if (clipRegions == null) {
            clipRegions = new Vector();
        }

        // Only getX, getY, getWidth2 and getHeight2 of the box are read back, in paintSlideFrame.
        clipRegions.addElement(new ColorBox(0, x, y, width, height));
    }

    /**
     * starts a slide animation (on the next refresh) when the mode is SLIDE,
     * taking a snapshot of the recorded commands.
     * @param slideLeft the slide direction, as returned by isSlideRight
     */
    public void startSlide(boolean slideLeft) {
        // In any mode other than SLIDE the call is ignored: no snapshot is taken and no slide
        // starts.
        if (mode == SLIDE) {
            slideStartTime = System.currentTimeMillis();

            synchronized (lock) {
                // Copies what was recorded since the last render, which is the frame being left;
                // the copy is taken under lock so render cannot clear the list midway.
                snapshot = new Object[commands.size()];
                commands.copyInto(snapshot);
            }

            // slideOffset keeps its old value here; the next render recomputes it from the new
            // start time before paintSlideFrame or refreshSnapshot use it.
            sliding = true;
            slideRight = slideLeft;
        }
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // Each draw method follows this pattern: record first, then forward; arguments are boxed
        // in the same order that replay reads them back by index.
        if (recording) {
            commands.addElement(new Object[]{new Byte(DRAW_IMAGE), new Object[]{img, new Integer(x), new Integer(y), new Integer(anchor)}});
        }

        graphics.drawImage(img, x, y, anchor);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(DRAW_LINE), new Object[]{new Integer(x1), new Integer(y1), new Integer(x2), new Integer(y2)}});
        }

        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int width, int height) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(DRAW_RECT), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)}});
        }

        graphics.drawRect(x, y, width, height);
    }

    public void drawRegion(Image source, int x_src,
            int y_src, int width, int height, int transform, int x_dest, int y_dest,
            int anchor) {
        if (recording) {
            // Nine arguments, stored at indices 0 to 8 to match the DRAW_REGION case in replay.
            commands.addElement(new Object[]{new Byte(DRAW_REGION), new Object[]{source, new Integer(x_src), new Integer(y_src), new Integer(width), new Integer(height), new Integer(transform), new Integer(x_dest), new Integer(y_dest), new Integer(anchor)}});
        }

        graphics.drawRegion(source, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(DRAW_ROUNDRECT), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(arcWidth), new Integer(arcHeight)}});
        }

        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * draws a string; a VCENTER anchor is converted to TOP with the y coordinate
     * moved up by half the font height and the whitespace above the glyphs.
     */
    public void drawString(String str, int x, int y, int anchor) {
        int absV=0;

        // MIDP text anchors reject VCENTER, so it is converted here; e.g. font height 14,
        // whitespace 2 and y 50 give y 50 - 7 - 2 = 41.
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= (style.getFontHeight()>>1);
            y -= style.getWhitespaceAbove();
            absV=Graphics.VCENTER;
        }

        if (absV!=0) {
            // XOR clears the VCENTER bit, which is known to be set, and TOP is added;
            // VCENTER|HCENTER (3) becomes HCENTER (1) and then 17.
            anchor=(anchor ^ absV);
            anchor=(anchor|Graphics.TOP);
        }


        // The converted y and anchor are what get recorded, so replay never sees VCENTER for text.
        if (recording) {
            commands.addElement(new Object[]{new Byte(DRAW_STRING), new Object[]{str, new Integer(x), new Integer(y), new Integer(anchor)}});
        }

        graphics.drawString(str, x, y, anchor);
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(FILL_ARC), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(startAngle), new Integer(arcAngle)}});
        }

        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public void fillRect(int x, int y, int width, int height) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(FILL_RECT), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)}});
        }

        graphics.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(FILL_ROUNDRECT), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height), new Integer(arcWidth), new Integer(arcHeight)}});
        }

        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(FILL_TRIANGLE), new Object[]{new Integer(x1), new Integer(y1),
                        new Integer(x2), new Integer(y2), new Integer(x3), new Integer(y3)
                    }});
        }

        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * These clip getters read the live context clip, which can differ from the stored reference
     * area after setClip or a replay.
     */
    public int getClipHeight() {
        return graphics.getClipHeight();
    }

    public int getClipWidth() {
        return graphics.getClipWidth();
    }

    public int getClipX() {
        return graphics.getClipX();
    }

    public int getClipY() {
        return graphics.getClipY();
    }

    public int getColor() {
        return graphics.getColor();
    }

    public AppFont getStyle() {
        return style;
    }

    public int getStrokeStyle() {
        return graphics.getStrokeStyle();
    }


    /**
     * sets the clip; while sliding it is first intersected with the current clip area.
     */
    public void setClip(int x, int y, int width, int height) {
        // While sliding, a clip of x 200 and width 100 against a reference area of 0 to 240
        // becomes x 200 and width 40, so drawing stays inside that area.
        if (sliding) {
            Vector rect = intersectClip(x, y, width, height, clipX, clipY, clipWidth, clipHeight);

            // When nothing overlaps, the raw arguments are still recorded, the context clip is
            // left unchanged and the method returns.
            if (rect == null) {
                if (recording) {
                    commands.addElement(new Object[]{new Byte(SET_CLIP), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)}});
                }
                return;

            }
            x = ((Integer)rect.elementAt(0)).intValue();
            y = ((Integer)rect.elementAt(1)).intValue();

            width = ((Integer)rect.elementAt(2)).intValue();
            height = ((Integer)rect.elementAt(3)).intValue();
        }

        // While sliding, the recorded rectangle is the intersected one, not the caller's.
        if (recording) {
            commands.addElement(new Object[]{new Byte(SET_CLIP), new Object[]{new Integer(x), new Integer(y), new Integer(width), new Integer(height)}});
        }

        graphics.setClip(x, y, width, height);

    }

    public void setColor(int RGB) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(SET_COLOR), new Object[]{new Integer(RGB)}});
        }

        graphics.setColor(RGB);
    }

    /**
     * Recorded under its own opcode so replay calls the three-argument setColor.
     */
    public void setRgbColor(int red, int green, int blue) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(SET_RGB_COLOR), new Object[]{new Integer(red), new Integer(green), new Integer(blue)}});
        }

        graphics.setColor(red, green, blue);
    }

    public void setStyle(AppFont newStyle) {
        if (recording) {
            // Only the Font is recorded; replay sets that font on the context but does not change
            // the style field used by drawString.
            commands.addElement(new Object[]{new Byte(SET_STYLE), new Object[]{newStyle.getFont()}});
        }

        style = newStyle;
        graphics.setFont(newStyle.getFont());
    }

    public void setStrokeStyle(int style) {
        if (recording) {
            commands.addElement(new Object[]{new Byte(SET_STROKESTYLE), new Object[]{new Integer(style)}});
        }

        graphics.setStrokeStyle(style);
    }

    public void translate(int x, int y) {
        if (recording) {
            // Translations are relative and cumulative, so replay reproduces the same shifts from
            // whatever origin the target context has.
            commands.addElement(new Object[]{new Byte(TRANSLATE), new Object[]{new Integer(x), new Integer(y)}});
        }

        graphics.translate(x, y);
    }

    /**
     * Decodes each entry as {Byte opcode, Object[] args} and unboxes the arguments by index; a
     * type that doesn't match throws ClassCastException, and an opcode without a case is skipped,
     * since the switch has no default.
     */
    private void replay(Graphics g, Object[] data) {
        for (int i = 0; i < data.length; i++) {
            Object[] command = (Object[])data[i];
            byte cmd = ((Byte)command[0]).byteValue();
            Object[] args = (Object[])command[1];

            switch (cmd) {
                case CLIP_RECT:
                    g.clipRect(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;
                case COPY_AREA:
                    g.copyArea(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue(),
                            ((Integer)args[6]).intValue());
                    break;
                case DRAW_ARC:
                    g.drawArc(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;
                case DRAW_CHAR:
                    g.drawChar(((Character)args[0]).charValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;
                case DRAW_CHARS:
                    g.drawChars((char[])args[0],
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;
                case DRAW_IMAGE:
                    g.drawImage((Image)args[0],
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;

                case DRAW_LINE:
                    g.drawLine(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;
                case DRAW_RECT:
                    g.drawRect(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;

                case DRAW_REGION:
                    g.drawRegion((Image)args[0],
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue(),
                            ((Integer)args[6]).intValue(),
                            ((Integer)args[7]).intValue(),
                            ((Integer)args[8]).intValue());
                    break;
                case DRAW_RGB:
                    g.drawRGB((int[])args[0],
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue(),
                            ((Integer)args[6]).intValue(),
                            ((Boolean)args[7]).booleanValue());
                    break;
                case DRAW_ROUNDRECT:
                    g.drawRoundRect(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;
                case DRAW_STRING:
                    g.drawString((String)args[0],
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;
                case DRAW_SUBSTRING:
                    g.drawSubstring((String)args[0],
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;
                case FILL_ARC:
                    g.fillArc(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;

                case FILL_RECT:
                    g.fillRect(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue());
                    break;

                case FILL_ROUNDRECT:
                    g.fillRoundRect(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;
                case FILL_TRIANGLE:
                    g.fillTriangle(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            ((Integer)args[4]).intValue(),
                            ((Integer)args[5]).intValue());
                    break;
                case SET_CLIP:

                    // Intersects against this instance's reference area rather than the target
                    // context's clip; with no overlap the command is skipped and the previous clip
                    // stays.
                    Vector rect = intersectClip(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue(),
                            ((Integer)args[3]).intValue(),
                            clipX, clipY, clipWidth, clipHeight);
                    if (rect == null) {
                        break;
                    }

                    g.setClip(((Integer)rect.elementAt(0)).intValue(),
                            ((Integer)rect.elementAt(1)).intValue(),
                            ((Integer)rect.elementAt(2)).intValue(),
                            ((Integer)rect.elementAt(3)).intValue());
                    break;
                case SET_COLOR:
                    g.setColor(((Integer)args[0]).intValue());
                    break;
                case SET_RGB_COLOR:
                    g.setColor(((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue(),
                            ((Integer)args[2]).intValue());
                    break;
                case SET_STYLE:
                    g.setFont((Font)args[0]);
                    break;
                case SET_GRAYSCALE:
                    g.setGrayScale(((Integer)args[0]).intValue());
                    break;
                case SET_STROKESTYLE:
                    g.setStrokeStyle(((Integer)args[0]).intValue());
                    break;
                case TRANSLATE:
                    g.translate(
                            ((Integer)args[0]).intValue(),
                            ((Integer)args[1]).intValue());
                    break;

            }
        }
    }

    /**
     * intersects a rectangle with an area.
     * @return x, y, width and height of the result as Integers, or null when a size
     * is not positive or the rectangles do not overlap.
     */
    public static Vector intersectClip(int x, int y, int width, int height,
            int areaX, int areaY, int areaWidth, int areaHeight) {
        // Any size of zero or below yields null.
        if ((width <= 0) | (height <= 0) | (areaWidth <= 0) | (areaHeight <= 0)) {
            return null;
        }

        // Edges that only touch count as no overlap: x 0 with width 10 against areaX 10 gives 10
        // <= 10 and returns null.
        if (areaX + areaWidth <= x || areaY + areaHeight <= y
                || x + width <= areaX || y + height <= areaY) {
            return null;
        }

        int right = x + width;
        int bottom = y + height;
        int areaRight = areaX + areaWidth;
        int areaBottom = areaY + areaHeight;

        // Clamps each edge to the area, e.g. (-20, 30, 100, 50) against (0, 0, 240, 60) gives x 0,
        // y 30, right 80 and bottom 60, so (0, 30, 80, 30).
        if (x < areaX) {
            x = areaX;
        }
        if (y < areaY) {
            y = areaY;
        }
        if (right > areaRight) {
            right = areaRight;
        }
        if (bottom > areaBottom) {
            bottom = areaBottom;
        }

        int newWidth = right - x;
        int newHeight = bottom - y;

        // Returned as four Integers in the order x, y, width, height, which setClip and replay
        // read by index.
        Vector rect = new Vector();
        rect.addElement(new Integer(x));
        rect.addElement(new Integer(y));
        rect.addElement(new Integer(newWidth));
        rect.addElement(new Integer(newHeight));
        return rect;
    }



    /**
     * Opcodes stored as Bytes in each command entry; they must stay distinct, since replay
     * switches on them to choose the Graphics call.
     */
    private static final byte CLIP_RECT = 0;
    private static final byte COPY_AREA = 1;
    private static final byte DRAW_ARC = 2;
    private static final byte DRAW_CHAR = 3;
    private static final byte DRAW_CHARS = 4;
    private static final byte DRAW_IMAGE = 5;
    private static final byte DRAW_LINE = 6;
    private static final byte DRAW_RECT = 7;
    private static final byte DRAW_REGION = 8;
    private static final byte DRAW_RGB = 9;
    private static final byte DRAW_ROUNDRECT = 10;
    private static final byte DRAW_STRING = 11;
    private static final byte DRAW_SUBSTRING = 12;
    private static final byte FILL_ARC = 13;
    private static final byte FILL_RECT = 14;
    private static final byte FILL_ROUNDRECT = 15;
    private static final byte FILL_TRIANGLE = 16;
    private static final byte SET_CLIP = 17;
    private static final byte SET_COLOR = 18;
    private static final byte SET_RGB_COLOR = 19;
    private static final byte SET_STYLE = 20;
    private static final byte SET_GRAYSCALE = 21;
    private static final byte SET_STROKESTYLE = 22;
    private static final byte TRANSLATE = 23;
}
