/*
 * The header bar at the top of the screen. It has a title strip with a connection-state icon, a
 * clock and up to four status icons, and below it a band with a section image and a row of tabs,
 * one for each entry in the navigation stack. It keeps a snapshot of Navigator's stack, refreshed
 * through onStackChanged. paint draws the older entries as narrow icon-only tabs, the previous
 * entry with its title, and the top entry widest. While Graphics2 reports a slide in mode 5, the
 * tabs are shifted by the elapsed time to animate a push or a pop. LEFT runs a pending command or
 * pops one level.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabBarScreen extends Item2 implements StackListener {

    private final int iconHeight;
    /**
     * Two-stop gradients, each given as packed RGB ints.
     */
    private static final int[] headerGradient = {16777215, 13816530};
    private static final int[] tabGradient = {14869218, 12895428};
    private static final int[] borderGradient = {15724527, 16777215};
    /**
     * Static, and set to the tab icon height by every constructor, so all bars share it.
     */
    private static int fontHeight = 12;
    private int titleHeight;
    private int scrollOffset;
    private int tabLeft;
    private int listWidth;
    private int listHeight;
    /**
     * These statics outlive a single bar, so a new bar still has the previous top's title for the
     * pop slide.
     */
    private static int lastTabHash;          // hash of the screen last shown in the active tab
    private static String currentTitle;      // title of the screen on top of the stack (for active tab)
    private static int currentIcon;          // icon of the screen on top of the stack (for active tab)
    private static String previousTitle;     // title of the previous top screen (for active tab during slide)
    private static int previousIcon;         // icon of previousTitle
    private Image iconImage;             // tt_icon.png
    private Image sectionImage;
    private final int footerY;
    private Image tabBackground;             // header background image
    private final int selectedTabHeight;
    private Image activeBackground;          // active tab bg image
    private final int rowHeight;
    private final int inactiveTabHeight;
    private Image inactiveBackground;        // inactive tab bg image
    private int padding;
    private int margin;
    private int smallMargin;
    private int headerHeight;
    private AppFont font;
    private ItemSource screenHolder;
    private boolean centered;
    private boolean showIcon101;
    private boolean showIcon100;
    private boolean showIcon102;
    private boolean iconLeft;
    private boolean showIcon0;
    private int pendingCommand = -1; // or -1 if none
    /**
     * Copy of Navigator's stack, bottom entry first. It is replaced on every onStackChanged.
     */
    private Object[] contextStack;
    /**
     * When the clock text was last built. The starting value of 0 forces a build on the first
     * paint.
     */
    private long lastClockTime = 0L;
    private String clockText;


    public TabBarScreen()
    {
        tabBackground = null;
        activeBackground = null;
        inactiveBackground = null;
        font = AppFont.SMALL_PLAIN;
        titleHeight = font.getFontHeight();
        // The snapshot is taken before the bar registers. Each later stack change replaces it
        // through onStackChanged.
        contextStack = Navigator.getInstance().getStackSnapshot();
        Navigator.getInstance().addListener(this);
        fontHeight = TabIcons.getTabHeight();
        setWidth(DeviceProfile.screenHeight);
        
        try
        {
            iconImage = Image.createImage(getClass().getResourceAsStream("/res/tt_icon.png"));
            // The section strip is loaded only when screenHeight is above 128 and needsKeyFix is
            // off. Otherwise sectionImage stays null and drawSectionImage draws nothing.
            if(DeviceProfile.screenHeight > 128 && !DeviceProfile.needsKeyFix)
                sectionImage = Image.createImage(getClass().getResourceAsStream("/res/section_all.png"));
        }
        catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
        
        padding = Layout.width;
        margin = padding >> 1;
        smallMargin = margin >> 1;
        iconHeight = iconImage.getHeight();
        // The larger of the tab icon height and the font height.
        headerHeight = Math.max(fontHeight, titleHeight);
        // The icon slot adds a seventh of the icon height, at least 2 pixels. Example: a 21-pixel
        // icon gets a slot of 24.
        int iconSlot = iconHeight + Math.max(iconHeight / 7, 2);
        // Example: headerHeight 12, padding 4 (so margin 2 and smallMargin 1) and a 21-pixel icon
        // give a height of 12+2+24+1 = 39.
        setHeight(headerHeight + margin + iconSlot + smallMargin);
        scrollOffset = 0;
        // The y of the triangles is three quarters of (headerHeight+padding) above the bottom.
        // With the numbers above, (16/4)*3 = 12, which gives 27.
        tabLeft = getHeight2() - ((headerHeight + padding) / 4 * 3);
        listWidth = smallMargin * 5;
        listHeight = (headerHeight + padding) / 2;
        // The height of the band under the title strip, which drawHeaderBackground fills. With the
        // numbers above it is 39-14 = 25.
        footerY = getHeight2() - (titleHeight + margin);
        // A selected tab is headerHeight plus margin tall, and an inactive tab is smallMargin
        // shorter. rowHeight is the icon height plus two paddings and serves as the step between
        // tabs.
        selectedTabHeight = headerHeight + margin;
        rowHeight = fontHeight + (padding << 1);
        inactiveTabHeight = selectedTabHeight - smallMargin;
        
        // With needsKeyFix on, no background images are built, and drawTabBackground and
        // drawHeaderBackground fall back to flat fills.
        if(!DeviceProfile.needsKeyFix)
        {
            activeBackground = createTabImage(getWidth2(), selectedTabHeight, 0, borderGradient);
            inactiveBackground = createTabImage(rowHeight, inactiveTabHeight, margin, tabGradient);
            tabBackground = ImageUtil.createGradientImage(getWidth2(), footerY, headerGradient, 1);
        }
        
        centered = DeviceProfile.hasKeyNames;
        iconLeft = true;
    }

    /**
     * Fills the canvas with the key colour, then draws a round rect that reaches margin pixels
     * below the bottom and x pixels past the right edge. This rounds only the top corners, or only
     * the top-left one when x is positive. The result and a gradient of the same size go to
     * applyColorKeyMask.
     */
    private Image createTabImage(int width, int height, int x, int gradientColors[])
    {
        Image img = Image.createImage(width, height);
        Graphics graphics = img.getGraphics();
        graphics.setColor(ImageUtil.getKeyColor());
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRoundRect(0, 0, width + x, height + margin, margin, margin);
        Image grad = ImageUtil.createGradientImage(width, height, gradientColors, 1);
        img = ImageUtil.applyColorKeyMask(img, grad);
        return img;
    }

    public void setScreenHolder(ItemSource a)
    {	this.screenHolder = a;
    }

        public boolean isInteractive()
        {
            return true;
        }

    public void setPendingCommand(int id) {
    	pendingCommand = id;
    }

    public boolean handleKey(int keyCode, int type, StackCanvas canvas) {
        switch (type) {
            case Canvas.LEFT:
            	// The numeric 4 key is left unhandled. A pending command comes before popping.
            	// With one entry or fewer, the key is still consumed but does nothing.
            	if (keyCode == Canvas.KEY_NUM4) return false;
            	if (pendingCommand != -1)
            		canvas.handleCommand(pendingCommand);
            	else if (contextStack.length > 1) {
            		// Depth 1 goes to the popped screen's onKey. updateTop then shows the new top
            		// and, through the listener, refreshes contextStack here.
            		Navigator.getInstance().pop(1);
            		Navigator.getInstance().updateTop((BaseCanvasScreen) canvas);
            	}
                return true;
            default:
                return false;
        }
    }

    // Draws one tab. A null title draws only the icon; isSecond adds the
    // selector triangle after the tab.
    private void drawTab(final Graphics2 g, boolean isSelected, int left, int rightEdge,
                         int icon, String title, boolean isSecond, int center) {
        // center = horizontal offset applied to the whole tab
        // left = left edge
        // rightEdge = right limit for the title
        if (0 != center)
            g.translate(center, 0);
        // Choose tab height based on selected state
        int tabHeight = isSelected ? this.selectedTabHeight : inactiveTabHeight;
        
        // The icon takes fontHeight pixels, which is the tab icon height, unless icon is -1. The
        // text starts two paddings after it.
        int iconWidth = 0;
        if(icon != -1)
            iconWidth = fontHeight;
        int textOffset = iconWidth + (padding << 1);
        int textLeft = left + textOffset;
        int textWidth = 0;
        String title2 = null;
        if (title != null) {
            // The title is shortened to fit between textLeft and one padding before rightEdge.
            title2 = TextUtils.truncate(title, font.getFont(), (rightEdge - padding) - textLeft);
            textWidth = font.stringWidth(title2);
        }
        // left now becomes the tab's right edge: the icon slot, the text and one trailing padding.
        left += textOffset + textWidth + padding;
        drawTabBackground(g, isSelected, textLeft - textOffset, left, 1);
        
        // The icon is centred vertically in the tab, which sits at the bottom of the bar. Anchor
        // 20 is TOP|LEFT.
        TabIcons.draw(icon, g, textLeft - textOffset + padding, getHeight2() - tabHeight + (tabHeight - fontHeight) / 2, 20);
        if (title2 != null) {
            g.setColor(0);
            // Anchor 6 is LEFT|VCENTER, so the text is centred one pixel above the middle of the
            // tab.
            g.drawString(title2, textLeft, getHeight2() - (tabHeight >> 1) - 1, 6);
        }
        if (isSecond)
            drawSelection(g, left);
        if (0 != center)
            g.translate(-center, 0);
    }

    private void drawTabBackground(final Graphics2 g, boolean isSelected, int left, int right, int extender) {
        // The clip lets the border reach two extenders past right.
        g.setClip(0, 0, right + (extender << 1), getHeight2());
        Image background = isSelected ? activeBackground : inactiveBackground;
        int height = isSelected ? selectedTabHeight : inactiveTabHeight;
        g.setColor(11250603);
        // A round rect one extender wider on each side forms the border. The fillRect below it
        // squares off its lower corners.
        g.fillRoundRect((left - extender), getHeight2() - height - extender, right - left + (extender << 1), height, margin, margin);
        g.fillRect((left - extender), getHeight2() - height + margin, right - left + (extender << 1), height - margin);
        if (null != background) {
            // One fixed-width image fits any tab width. Its left part is clipped to end margin
            // pixels before right, then the image is drawn again with its right end at right and
            // clipped to the last margin pixels.
            g.setClip(0, 0, right - margin, getHeight2());
            g.drawImage(background, left, getHeight2() - height, 20);
            g.setClip(right - margin, 0, margin, getHeight2());
            g.drawImage(background, right - background.getWidth(), getHeight2() - height, 20);
        } else {
            g.setColor(isSelected ? borderGradient[1] : tabGradient[1]);
            g.fillRoundRect(left, getHeight2() - height, right - left, getHeight2() + margin, margin, margin);
        }
        g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
    }
    
    private String currentTime()
    {
        // The text is rebuilt at most every 30 seconds. Minutes are zero-padded but hours are not,
        // so 09:05 shows as 9:05.
        if(System.currentTimeMillis() - lastClockTime > 30000L)
        {
            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY);
            int m = c.get(Calendar.MINUTE);
            clockText = (new StringBuffer()).append(h).append(":").append(m >= 10 ? "" : "0").append(m).toString();
            lastClockTime = System.currentTimeMillis();
        }
        return clockText;
    }


    /**
     * Decides from the type of the item that screenHolder reports whether the top tab gets the
     * selection triangle. With no holder there is no triangle.
     */
    private boolean shouldShowOverlay()
    {
        if(screenHolder != null)
        {
            Item2 item = screenHolder.getItem();

            if(item instanceof MenuItem)
            	return ((MenuItem)item).isEnabled();
            if(item instanceof RecipientField)
            	return true;
            if(item instanceof CheckBoxItem)
            	return ((CheckBoxItem)item).hasInfoIcon();
            if(item instanceof ContactItem)
            	return true;
            if(item instanceof ChoiceItem)
            	return true;
		}
		return false;
	}

	public void setShowIcon101(boolean flag)
    {
        showIcon101 = flag;
    }

    public void setShowIcon100(boolean flag)
    {
        showIcon100 = flag;
    }

    public void paint(final Graphics2 g, boolean focused, StackCanvas canvas) {
        g.setStyle(font);
        g.setColor(0xD3D3D3);
        g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
        g.setColor(0x66CC00);
        // The title strip is a band titleHeight+margin tall, and its upper half is painted over in
        // a second colour.
        g.fillRect(getX(), getX(), getWidth2(), titleHeight + margin);
        g.setColor(0x85D633);
        g.fillRect(getX(), getX(), getWidth2(), titleHeight >> 1);
        g.setColor(0x63B03D);
        g.drawLine(0, (titleHeight + margin) - 1, DeviceProfile.screenHeight, (titleHeight + margin) - 1);
        drawHeaderBackground(g);
        drawSectionImage(g);
        g.setColor(0x999999);
        g.drawLine(0, getY() + (titleHeight + margin) + footerY - 1, DeviceProfile.screenHeight, getY() + (titleHeight + margin) + footerY - 1);
        // The header icon image holds two frames side by side. The clip shows half its width, and
        // when not connected the image is shifted left by that half, so the right-hand frame
        // shows.
        g.setClip(centered ? getX() : DeviceProfile.screenHeight - iconHeight, getY(), iconImage.getWidth() / 2, getHeight2());
        if(null != App.messenger)
            iconLeft = App.messenger.isConnected();
        g.drawImage(iconImage, (centered ? getX() : DeviceProfile.screenHeight - iconHeight) - (iconLeft ? 0 : iconImage.getWidth() / 2), getY(), 20);
        g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
        g.setColor(0);
        // The clock sits to the right of the icon slot, centred vertically in the title strip.
        g.drawString(currentTime(), getX() + iconHeight + Layout.width, getY() + (titleHeight + margin >> 1), 6);
        drawIcons(g);
        drawTabs(g);
        g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
    }

    private void drawHeaderBackground(Graphics2 g)
    {
        int headerBottom = getY() + titleHeight + margin;
    	if(null != tabBackground)
    	{
			g.drawImage(tabBackground, getX(), headerBottom, 20);
			return;
		} else
		{
	        g.setColor(headerGradient[1]);
	        g.fillRect(getX(), headerBottom, getWidth2(), footerY);
	        return;
        }
    }

    private void drawSectionImage(Graphics2 g) {
        if (sectionImage != null) {
        	int s = sectionImage.getHeight();
        	// roof centres the square section frame vertically in the band and also sets its gap
        	// from the right edge.
        	int roof = (footerY - s) >> 1;
        	g.setClip((DeviceProfile.screenHeight - roof) - s, getY() + titleHeight + margin + roof, s, s);
            // The image is a row of square frames. The selected index of the bottom bar shifts it
            // left by whole frames, so the clip shows that frame.
            g.drawImage(sectionImage, (DeviceProfile.screenHeight - roof) - s - Screen.bottomBar.selectedIndex * s, getY() + titleHeight + margin + roof, 20);
            g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
        }
    }

    private void drawTabs(final Graphics2 g) {
        int tabTopX;
        int itemTop;
        int afterItemX;
        // extender is an eighth of the header icon height. The first tab starts to the right of
        // the back triangle, plus two margins and extender.
        int extender = iconHeight >> 3;

        tabTopX = (listWidth + (margin << 1)) + extender;

        final int stackLength = contextStack.length;
        // Must run first so that currentTitle, currentIcon and the previous pair match the top of
        // the snapshot.
        updateTitleAndIcon(stackLength);

        // Draw the disclosure triangle to show there are earlier items
        if (stackLength > 1) {
            g.setColor(0xFFFFFF);
            ImageUtil.drawTriangle(g, margin + scrollOffset, tabLeft, listWidth, listHeight, true);
        }

        // determine states for overlays...
        boolean applyOverlay = shouldShowOverlay();

		afterItemX = (DeviceProfile.screenHeight - listWidth) - (margin << 1);
	
        // draw all previous CSR's that hang off the left edge first
        if(stackLength > 2) {
            // Entries below the previous one are drawn icon-only, each one margin further right,
            // so they overlap.
            for (int i = 0; i < stackLength - 2; i++) {
                drawTab(g, false, tabTopX, afterItemX, getIcon(i), null, false, 0); // null instead of title
                tabTopX += margin;
            }
        }
        
        // Slide timing: deltaX grows by one pixel every slideDivisor ms, and width is the
        // percentage of the full slide (screenHeight times slideDivisor ms) that has passed.
        // Example: slideDivisor 2, screenHeight 240 and 120 ms give deltaX 60 and width 25.
        final int delay = Graphics2.slideDivisor * DeviceProfile.screenHeight;
        final long deltaMillis = g.getElapsedTime();
        final int deltaX = (int) (deltaMillis / Graphics2.slideDivisor);
        final int deltaX_inverted = (isSelectKeyHeld(g) ? 1 : -1) * deltaX;
        final int width = (int) ((deltaMillis * 100L) / delay);
        int topDelta;
        if (isSmallScreen()) {
            topDelta = 0;                        
        } else {
            itemTop = rowHeight - (margin << 1);
            // topDelta shrinks from itemTop to 0 as width goes from 0 to 100. Example: itemTop 20
            // and width 25 give 20-5 = 15. It is used as a horizontal offset.
            topDelta = itemTop - (itemTop * 100 * width / 10000);
        }
        // draw next -1 tab title, if it exists
        if (stackLength > 1) {
            // draw the next -1 as the root of looking 1 level back
            String title = getTitle(stackLength - 2);
            int stripTopDelta = 0;
            int endX = tabTopX + rowHeight;

            // In a forward slide, the previous tab is drawn selected with a far right limit,
            // shifted by topDelta when there are three or more entries. The top tab is drawn
            // later, starting screenHeight-deltaX to the right.
            final boolean rightXness = isSelectKeyHeld(g);
            if (rightXness) {
                // need a tab on the left to slide over to right
                endX += (rowHeight + (DeviceProfile.screenHeight - deltaX));
                if (stackLength >= 3)
                    stripTopDelta = topDelta;
            } else if (isBackKeyHeld(g)) {
                // collapsing
                endX += deltaX;
                // In a back slide, the previous tab loses its title and shows only its icon.
                title = null;
            }
            // figured out where the tab gets drawn, so draw it
            drawTab(g, rightXness, tabTopX, endX, getIcon(stackLength - 2), title, false, stripTopDelta);
            // Small screens (128 or less) keep the tabs one margin apart. Larger screens step by
            // rowHeight minus margin.
            if (isSmallScreen())
                tabTopX += margin;
            else
                tabTopX += rowHeight - margin;
        }

        // now draw the currently highlighted item
        if (isSelectKeyHeld(g))
            drawTab(g, true, tabTopX, afterItemX, currentIcon, currentTitle, false, DeviceProfile.screenHeight - deltaX_inverted);
        else if (isBackKeyHeld(g)) {
            // Back slide: the top tab's right limit grows with deltaX, and the tab is shifted by
            // -topDelta when there are two or more entries. The remembered previous top is then
            // drawn over it, moved deltaX to the right.
            int topmostDelta = 0;
            if(stackLength>=2) topmostDelta = -topDelta;

            drawTab(g, true, tabTopX, Math.min(afterItemX, tabTopX + fontHeight + 2*rowHeight + deltaX), currentIcon, currentTitle, false, topmostDelta);
            final int s;
            if (stackLength < 2 && !isSmallScreen())
                s = tabTopX + (rowHeight - margin);
            else
                s = tabTopX + margin;
            drawTab(g, true, s, afterItemX, previousIcon, previousTitle, false, -deltaX_inverted);
        } else
            drawTab(g, true, tabTopX, afterItemX, currentIcon, currentTitle, applyOverlay, 0);
    }

    private boolean isSmallScreen() {

        return DeviceProfile.screenHeight <= 128;
    }

    // helper method, returns null if there is no screen or if that screen is not a Screen
    private Screen getScreen(int index) {
        // An out-of-range index logs to stderr and gives null. An owner that is not a Screen also
        // gives null, which getTitle and getIcon turn into an empty title and icon 0.
        if ((0 <= index) && (index < contextStack.length)) {
            final StackableScreen callback = ((RegistryEntry) contextStack[index]).owner;
            if (callback instanceof Screen)
                return (Screen) callback;
        } else {
            System.err.println("TTTabs.getScreen(" + index + "): " +
                "contextStackIndex >= csrArray.length or contextStackIndex < 0");
        }
        return null;
    }

    private String getTitle(int index) {
        final Screen s = getScreen(index);
        return null == s ? "" : s.getTitle();
    }

    private int getIcon(int index) {
        final Screen s = getScreen(index);
        return null == s ? 0 : s.getMode();
    }

    private void drawIcons(Graphics2 g) {
        int iconY = titleHeight + margin - TabIcons.getTabHeight() >> 1;

        // draw the status icons right-aligned, left of the header icon
        if (showIcon101)
            TabIcons.draw(101, g, DeviceProfile.screenHeight - (iconHeight << 1) - TabIcons.getTabHeight(), iconY, 20);
        if (showIcon100)
            TabIcons.draw(100, g, DeviceProfile.screenHeight - (iconHeight << 1) - (TabIcons.getTabHeight() << 1), iconY, 20);
        if (showIcon102)
            TabIcons.draw(102, g, DeviceProfile.screenHeight - (iconHeight << 1) - TabIcons.getTabHeight() * 3, iconY, 20);
        if (showIcon0)
            TabIcons.draw(0, g, DeviceProfile.screenHeight - (iconHeight << 1) - TabIcons.getTabHeight() * 4, iconY, 20);
    }

    // updates the persistent title and icon of the current top of the stack,
    // and remembers the previous ones when the top screen changes.
    // this is called in paint.
    private void updateTitleAndIcon(int stackSize) {
        // An empty snapshot gives index -1, which getScreen rejects, so nothing is updated.
        final Screen s = getScreen(stackSize - 1);
        if (null == s) {
            return;
        }
        // The top screen is tracked by hashCode. When it changes, the old current pair becomes the
        // previous pair that the back slide draws.
        if (s.hashCode() != lastTabHash) {
            previousTitle = currentTitle;
            previousIcon = currentIcon;
            lastTabHash = s.hashCode();
        }
        // The title and icon are read again on every paint, even when the top has not changed.
        currentTitle = s.getTitle();
        currentIcon = s.getMode();
    }

    private void drawSelection(final Graphics2 g, int x) {
        g.setColor(0xFFFFFF);
        // Drawn listWidth past the tab's end, with the opposite flag to the back triangle.
        ImageUtil.drawTriangle(g, x + listWidth + scrollOffset, tabLeft, listWidth, listHeight, false);
    }

    private boolean isSelectKeyHeld(final Graphics2 g) {
        // A slide counts only in Graphics2 mode 5. The direction flag then tells forward, to the
        // right, from back.
        return g.isSliding() && 5 == g.getMode() ?
                g.isSlideRight() : false;
    }

    private boolean isBackKeyHeld(final Graphics2 g) {
        return g.isSliding() && 5 == g.getMode() ?
                !g.isSlideRight() : false;
    }

    /**
     * Called through Navigator.updateTop. A pop without updateTop leaves paint using the old
     * snapshot.
     */
    public void onStackChanged() {
        contextStack = Navigator.getInstance().getStackSnapshot();
    }
}
