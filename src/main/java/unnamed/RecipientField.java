/*
 * Draws a one-line strip of recipients, each an icon followed by a label, built either from a
 * Recipient array or from a Hashtable of ObjectKey to AddressFlags whose flag bits pick the icons
 * before each label. measureContent must run before names appear, because paint draws them only
 * when the measured width is positive. When the strip is wider than its space and focused,
 * drawScrolled runs a timed marquee: truncated start, scroll left, hold at the end, start again.
 * handleKey sends the field's command id to the hosting StackCanvas.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class RecipientField extends Item2 implements Countable {
    /**
     * Icon index per Recipient or per ObjectKey, filled in the constructors so drawing mostly just
     * looks them up.
     */
    private Hashtable icons;
    private Hashtable addresses;
    private Recipient[] recipients;
    /**
     * Height of one row, the larger of the icon height and the small font's line height, so icons
     * and text both fit.
     */
    private int lineHeight;
    private boolean showIcon;
    private int commandId;
    /**
     * animStart, animating and paused drive the marquee in drawScrolled; resetAnimation returns
     * them to the truncated-start phase with no start time.
     */
    private long animStart;
    private boolean animating;
    private boolean paused;
    /**
     * Total drawn width in pixels from measureContent, without the gap after the last label; 0
     * until measured.
     */
    private int contentWidth;
    int index;

    private RecipientField(int commandId) {
        setX(Layout.halfWidth);
        setWidth(Layout.margin);
        lineHeight = Math.max(TabIcons.getTabHeight(), AppFont.SMALL_PLAIN.getLineHeight());
        setHeight(lineHeight + Layout.height);
        // setShowIcon clears commandId, so it must run before the id is stored; with the order
        // reversed every field would fire command 0.
        setShowIcon(true);
        this.commandId = commandId;
        resetAnimation();
    }

    public RecipientField(Hashtable addresses, int commandId) {
        this(commandId);
        this.addresses = addresses;
        icons = new Hashtable();
        Enumeration enumeration = addresses.keys();
        while (enumeration.hasMoreElements()) {
            ObjectKey objectKey = (ObjectKey) enumeration.nextElement();
            AddressFlags addressFlags = (AddressFlags) addresses.get(objectKey);
            // Only entries with flag 1 get an icon here; drawItems looks up or adds the icon again
            // when it reaches such an entry.
            if (addressFlags.hasFlag(1)) {
                icons.put(objectKey, new Integer(TabIcons.getTabIndexFor((byte) 2, objectKey, true)));
            }
        }
    }

    public RecipientField(Recipient[] recipients, int commandId) {
        this(commandId);
        this.recipients = recipients;
        icons = new Hashtable();
        for (int i = 0; i < recipients.length; i++) {
            icons.put(recipients[i], new Integer(TabIcons.getTabIndexFor(recipients[i])));
        }
    }

    public boolean isInteractive() {
        // Reports interactive exactly when the triangle marker is shown.
        return showIcon;
    }

    public boolean handleKey(int commandId, int type, StackCanvas canvasHost) {
        // Fires the stored command for key type 8 unless the code is 53, or type 5 unless it is
        // 54; anything else returns false so the caller can handle it.
        if ((type == 8 && commandId != 53) || (type == 5 && commandId != 54)) {
            canvasHost.handleCommand(this.commandId);
            return true;
        }
        return false;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
        commandId = 0;
    }

    private void resetAnimation() {
        animStart = 0;
        animating = true;
        paused = true;
    }

    public void measureContent() {
        contentWidth = 0;
        if (recipients != null) {
            // Leading slot for the icon drawItems puts before all recipients. With icon height 16
            // and Layout.height 4, each slot is 18; two labels 30 and 40 wide give 18 + (18+30+4)
            // + (18+40+4) = 132, then 128 after the trailing gap is removed.
            contentWidth += TabIcons.getTabHeight() + (Layout.height >> 1);
            for (int i = 0; i < recipients.length; i++) {
                contentWidth += TabIcons.getTabHeight() + (Layout.height >> 1);
                contentWidth += AppFont.SMALL_PLAIN.stringWidth(recipients[i].getDisplayLabel()) + Layout.height;
            }
        } else {
            for (Enumeration enumeration = addresses.elements(); enumeration.hasMoreElements();) {
                AddressFlags addressFlags = (AddressFlags) enumeration.nextElement();
                int iconCount = 0;
                // Counts every set bit of the 32-bit flags, so flags 0b10101 give 3 icons, each
                // costing an icon width plus half a gap.
                for (int i = 0; i < 32; i++) {
                    if (((addressFlags.flags >> i) & 1) == 1) iconCount++;
                }
                iconCount *= TabIcons.getTabHeight() + (Layout.height >> 1);
                contentWidth += iconCount;
                contentWidth += AppFont.SMALL_PLAIN.stringWidth(addressFlags.label) + Layout.height;
            }
        }
        // Removes the gap after the last label; measuring also restarts the marquee.
        contentWidth -= Layout.height;
        resetAnimation();
    }

    private void drawItems(Graphics2 graphics, int x, int y) {
        // Icons are centred vertically in the row and text is drawn at the row's middle.
        int iconY = y + ((lineHeight - TabIcons.getTabHeight()) >> 1);
        int textY = y + (lineHeight >> 1);
        int cursorX = x;
        if (recipients != null) {
            // Icon 37 comes first in the Recipient case, matching the extra slot measureContent
            // counts.
            TabIcons.draw(37, graphics, cursorX, iconY, 20);
            cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
            for (int i = 0; i < recipients.length; i++) {
                TabIcons.draw(((Integer) icons.get(recipients[i])).intValue(), graphics, cursorX, iconY, 20);
                cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
                graphics.drawString(recipients[i].getDisplayLabel(), cursorX, textY, 6);
                cursorX += graphics.getStyle().stringWidth(recipients[i].getDisplayLabel()) + Layout.height;
            }
        } else {
            for (Enumeration enumeration = addresses.keys(); enumeration.hasMoreElements();) {
                ObjectKey objectKey = (ObjectKey) enumeration.nextElement();
                AddressFlags addressFlags = (AddressFlags) addresses.get(objectKey);

                if (addressFlags.hasFlag(1)) {
                    if (!icons.contains(objectKey))
                     icons.put(objectKey, new Integer(TabIcons.getTabIndexFor((byte) 2, objectKey, true)));
                    TabIcons.draw(((Integer) icons.get(objectKey)).intValue(), graphics, cursorX, iconY, 20);
                    cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
                }
                if (addressFlags.hasFlag(8)) {
                    TabIcons.draw(6, graphics, cursorX, iconY, 20);
                    cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
                }
                if (addressFlags.hasFlag(4)) {
                    TabIcons.draw(5, graphics, cursorX, iconY, 20);
                    cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
                }
                if(addressFlags.hasFlag(2)) {
                    TabIcons.draw(22, graphics, cursorX, iconY, 20);
                    cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
                }
                if (addressFlags.hasFlag(16)) {
                    TabIcons.draw(94, graphics, cursorX, iconY, 20);
                    cursorX += TabIcons.getTabHeight() + (Layout.height >> 1);
                }
                graphics.drawString(addressFlags.label, cursorX, textY, 6);
                cursorX += graphics.getStyle().stringWidth(addressFlags.label) + Layout.height;
            }
        }
    }

    private void drawTruncated(Graphics2 graphics, int x, int y, int width) {
        int widthOfEllipsis = AppFont.SMALL_PLAIN.stringWidth("...");
        int clipX; int clipY; int clipWidth; int clipHeight;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();

        // The first clip stops short of the ellipsis and one gap so labels cannot run under it;
        // the second widens to the full width for the ellipsis, and the caller's clip is restored
        // at the end.
        graphics.setClip(x, 0, width - widthOfEllipsis - Layout.height, DeviceProfile.screenWidth);
        drawItems(graphics, x, y);
        graphics.setClip(x, 0, width, DeviceProfile.screenWidth);
        graphics.drawString("...", x + width, y + ((lineHeight - AppFont.SMALL_PLAIN.getLineHeight()) >> 1), 24);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawScrolled(Graphics2 graphics, int x, int y, int width, boolean focused) {
        // Requests another repaint on every call, so the marquee keeps advancing without input.
        App.renderer.requestRepaint();
        int clipX, clipY, clipWidth, clipHeight;
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipWidth = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        graphics.setClip(x, 0, width, DeviceProfile.screenWidth);

        // Phases: paused shows the truncated start for 1000 ms, then the scroll phase shifts left;
        // when it reaches the end, animating with paused false holds the end-aligned view for 1000
        // ms, then paused is set and the cycle restarts.
        if (contentWidth > width && focused) {
            if (animStart == 0) animStart = System.currentTimeMillis();
            long elapsed = System.currentTimeMillis() - animStart;
            if (animating) {
                if (paused) drawTruncated(graphics, x, y, width);
                else drawItems(graphics, x - contentWidth + width, y);
                if (elapsed >= 1000) {
                    if (paused) {
                        animating = false;
                        paused = false;
                    } else {
                        paused = true;
                    }
                    animStart = System.currentTimeMillis();
                }
            } else {
                int maxOffset = contentWidth - width;
                // One pixel per 20 ms, 50 pixels per second; with contentWidth 300 and width 200,
                // maxOffset is 100 and the scroll takes 2000 ms.
                int offset = (int) (elapsed / 20);
                drawItems(graphics, x - offset, y);
                if (offset >= maxOffset) {
                    animStart = System.currentTimeMillis();
                    animating = true;
                }
            }
        } else {
            // Unfocused or fitting content is drawn still, truncated if too wide, and the marquee
            // resets so the next focus starts from the beginning.
            if (contentWidth > width) drawTruncated(graphics, x, y, width);
            else drawItems(graphics, x, y);
            resetAnimation();
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void paint(Graphics2 graphics, boolean focused, StackCanvas canvasHost) {
        // With the triangle shown, three gaps on the right are reserved for it.
        int innerWidth = getWidth2() - ((showIcon)? Layout.height*3 : 0);
        // Focus fills the background with the accent colour; the address form gets a grey border
        // around a white inner box, and the Recipient form a white background.
        if (focused) graphics.setColor(0x5d10c9);
        else if (addresses != null) graphics.setColor(0xbebebe);
        else graphics.setColor(0xffffff);
        graphics.fillRect(getX(), getY(), getWidth2(), getHeight2());
        graphics.setStyle(AppFont.SMALL_PLAIN);
        int textX = getX() + Layout.height;
        int textY = getY() + ((getHeight2() - lineHeight) >> 1);
        if (addresses != null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(getX() + 1, getY() + 1, innerWidth - 2, getHeight2() - 2);
        }
		// Text is black except in the focused Recipient form, where it is white on the accent
		// colour.
		if (contentWidth > 0) {
            if (addresses != null || !focused) graphics.setColor(0);
			else graphics.setColor(0xffffff);
            drawScrolled(graphics, textX, textY, innerWidth - (Layout.height << 1), focused);
        } else if (addresses != null) {
            graphics.setColor(0xbebebe);
            graphics.drawString("To", textX, textY, 20);
        }
        if (showIcon) {
            if (focused || addresses != null) graphics.setColor(0xffffff);
            else graphics.setColor(0x696969);
            // The triangle sits two gaps from the right edge, vertically centred using
            // Layout.maxExtent.
            ImageUtil.drawTriangle(graphics, getX() + getWidth2() - Layout.height*2, getY() + ((getHeight2() - Layout.maxExtent) >> 1), Layout.height, Layout.maxExtent, false);
        }
    }

    public int getCount() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
