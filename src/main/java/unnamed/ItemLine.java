/*
 * Draws one non-interactive line of text runs, icons and images side by side, and scrolls it when
 * it is wider than the item. setItems measures the items once, which fixes the item height and
 * whether, and by how much, the line overflows. paint then chooses a full draw, a truncated draw,
 * or, while selected, a timed loop. The loop shows the truncated start, scrolls left, holds at the
 * end and then restarts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemLine extends Item2 {
	private boolean overflowing;
	private boolean blinking = true;
	private boolean scrollPending = true;
	private long startTime = 1;

	/**
	 * Each element is one of four kinds: an Object[] of string, AppFont and optional Integer
	 * colour; an int[] of two icon ids drawn on top of each other; an Integer icon id; or an
	 * Image.
	 */
	private Object[] items;

	private int totalWidth;
	private int overflowAmount;
	private final int alignment;
	/**
	 * Holds the text block height, the largest ascent plus the largest descent.
	 */
	private int contentWidth;
	private int alignOffset;

	public ItemLine(int width, Object[] items, int alignment) {
		super();
		setWidth(width);
		setHeight(0);
		this.alignment = alignment;
		setItems(items);
	}

	public void setItems(Object[] items) {
		this.items = items;
		totalWidth = 0;
		int ascent = 0;
		int descent = 0;
		int totalHeight = 0;

		for(int i=0; i<items.length; ++i) {
			totalWidth += measureItem(items[i]);
			if(items[i] instanceof Object[]) {
				AppFont f = (AppFont)((Object[])items[i])[1];
				int height = f.getFontHeight();
				totalHeight = Math.max(height, totalHeight);
				ascent = Math.max(height - f.getDescenderHeight(), ascent);
				descent = Math.max(f.getDescenderHeight(), descent);
			} else if (items[i] instanceof int[]) {
				if(getHeight2() < TabIcons.getTabHeight())
					setHeight(TabIcons.getTabHeight());
			} else if (items[i] instanceof Integer) { 
				if(getHeight2() < TabIcons.getTabHeight())
					setHeight(TabIcons.getTabHeight());
			} else if (items[i] instanceof Image) { 
				Image img = (Image)items[i];
				if(getHeight2() < img.getHeight())
					setHeight(img.getHeight());
			}
		}

		contentWidth = ascent+descent;
		alignOffset = ascent;

		// With BASELINE the text needs only ascent plus descent, not the tallest font height.
		if(alignment == Graphics.BASELINE) totalHeight = contentWidth;
		if(getHeight2() < totalHeight) setHeight(totalHeight);

		// Every measured item adds a gap of half Layout.height after it, so one trailing gap is
		// removed; e.g. widths 40 and 30 with a gap of 4 sum to 78, giving 74, and in an item 60
		// wide overflowAmount is 14.
		totalWidth -= (Layout.height>>1);
		overflowing = totalWidth > getWidth2();
		overflowAmount = (totalWidth - getWidth2());
	}

	public boolean isInteractive() {
		return false;
	}

	public boolean handleKey(int keyCode, int action, StackCanvas parent) {
		return false;
	}

	private static int measureItem(Object item) {
		int x = 0;
		if(item instanceof Object[]) {
			Object[] i = (Object[])item;
			AppFont f = (AppFont)i[1];
			String str = (String)i[0];
			if (str != null && !"".equals(str))
				x += f.stringWidth((String)i[0]) + (Layout.height>>1);
		} else if (item instanceof int[]) {
			x += TabIcons.getTabHeight() + (Layout.height>>1);
		} else if (item instanceof Integer) { 
			if(((Integer)item).intValue()!=-1)
				x += TabIcons.getTabHeight() + (Layout.height>>1);
		} else if (item instanceof Image) { 
			Image img = (Image)item;
			x += img.getWidth() + (Layout.height>>1);
		}
		return x;
	}

	private void drawItems(Graphics2 g, int x) {
		int vy = getY() + (getHeight2()>>1);
		int vx = x;

		for(int i=0; i<items.length; ++i) {
			if(items[i] instanceof Object[]) {
				Object[] t = (Object[])items[i];
				AppFont f = (AppFont)t[1];
				String str = (String)t[0];
				if(t.length==3 && t[2]!=null) {
					g.setColor(((Integer)t[2]).intValue());
				}
				if (str != null && !"".equals(str)) {
					drawText(g, vx, f, str);
					vx += f.stringWidth(str) + (Layout.height>>1);
				}
			} else if (items[i] instanceof int[]) {
				TabIcons.draw(((int[])items[i])[0], g, vx, vy, Graphics.LEFT| Graphics.VCENTER);
				TabIcons.draw(((int[])items[i])[1], g, vx, vy, Graphics.LEFT| Graphics.VCENTER);
				vx += TabIcons.getTabHeight() + (Layout.height>>1);
			} else if (items[i] instanceof Integer) { 
				int id = ((Integer)items[i]).intValue();
				if(id!=-1) {
					TabIcons.draw(id, g, vx, vy, Graphics.LEFT| Graphics.VCENTER);
					vx += TabIcons.getTabHeight() + (Layout.height>>1);
				}
			} else if (items[i] instanceof Image) { 
				Image img = (Image)items[i];
				// draw the image
				g.drawImage(img, vx, vy, Graphics.LEFT | Graphics.VCENTER);
				vx += img.getWidth() + (Layout.height>>1);
			}
	}
	}

	private void drawItemsTruncated(Graphics2 g, int x) {
		int vy = getY() + (getHeight2()>>1);
		int vx = x;

		for (int i=0; i < items.length; ++i) {
			if(items[i] instanceof Object[]) {
				Object[] t = (Object[])items[i];
				AppFont f = (AppFont)t[1];
				String str = (String)t[0];
				if(t.length==3 && t[2]!=null) {
					g.setColor(((Integer)t[2]).intValue());
				}
				// A run with no string takes no room, as in measureItem and drawItems.
				if (str == null) continue;

				int itemWidth = f.stringWidth(str);
				int finalX = vx - getX() + itemWidth;

				// Text is cut if it runs past the right edge, or if the non-text item after it
				// would not fit behind it; once text is cut, nothing further is drawn.
				boolean truncate = finalX > getWidth2();

				if(!truncate && i <  items.length-1
						&& !(items[i+1] instanceof Object[])) {
					if(finalX + measureItem(items[i+1]) > getWidth2()) 
						truncate = true;
				}

				if(truncate) {
					str = TextUtils.truncate(str, f.getFont(), getWidth2() - (vx - getX()));
					itemWidth = f.stringWidth(str);
				}
				// The text, shortened or not, is drawn only if it fits in the remaining width.
				if(vx-getX() + itemWidth <= getWidth2()) drawText(g, vx, f, str);
				vx += itemWidth + (Layout.height>>1);

				if(truncate) return;

			} else if (items[i] instanceof int[]) {
				TabIcons.draw(((int[])items[i])[0], g, vx, vy, Graphics.LEFT | Graphics.VCENTER);
				TabIcons.draw(((int[])items[i])[1], g, vx, vy, Graphics.LEFT | Graphics.VCENTER);
				vx += TabIcons.getTabHeight() + (Layout.height>>1);
			} else if (items[i] instanceof Integer) {
				TabIcons.draw(((Integer)items[i]).intValue(), g, vx, vy, Graphics.LEFT | Graphics.VCENTER);
				vx += TabIcons.getTabHeight() + (Layout.height>>1);
			} else if (items[i] instanceof Image) { 
				Image img = (Image)items[i];
				// draw the image
				g.drawImage(img, vx, vy, Graphics.LEFT | Graphics.VCENTER);
				vx += img.getWidth() + (Layout.height>>1);
			}
	}
	}

	public void resetScroll() {
		startTime = 1;
		blinking = true;
		scrollPending = true;
	}

	public void paint(Graphics2 g, boolean selected, StackCanvas parent) {
		if(!overflowing) {
			drawItems(g, getX());
			return;
		}

		if(!selected){
			resetScroll();
			drawItemsTruncated(g, getX());
			return;
		}

		// startTime 1 means the animation has not started, so the first selected frame takes the
		// current time.
		if(startTime == 1) startTime = System.currentTimeMillis();

		// Asks for another frame so the animation keeps running while the item is selected.
		App.renderer.requestRepaint();

		g.setClip(getX(), 0, getWidth2(), DeviceProfile.screenWidth);
		
		// blinking
		long curTime = System.currentTimeMillis() - startTime;
		// The blinking phase lasts 1000 ms per state. With scrollPending the start is shown and
		// then scrolling begins; without it the end is shown right-aligned and then the cycle
		// restarts at the start.
		if(blinking) {
			if(scrollPending)
				drawItemsTruncated(g, getX());
			else drawItems(g, getX() - totalWidth + getWidth2());
			if(curTime >= 1000L) {
				if(scrollPending) {
					scrollPending = blinking = false;
				} else {
					scrollPending = true;
				}
				startTime = System.currentTimeMillis();
			}

		}
		// scrolling
		else {
			// Scrolls one pixel every 20 ms; e.g. an overflowAmount of 14 ends the scroll after
			// 280 ms.
			int amt = (int)(curTime / 20L);
			if(amt >= overflowAmount)
			{
				startTime = System.currentTimeMillis();
				blinking = true;
				// Repaints at once in the end-hold state, so this frame still draws something.
				paint(g, selected, parent);
			} else {
				drawItems(g, getX() - amt);
			}
		}

		g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
	}

	private void drawText(Graphics2 g, int x, AppFont f, String text) {
		int vy = 0;
		g.setStyle(f);
		// Turns alignment into a y anchor inside the item; e.g. height 20, text block 14 and
		// ascent 11 give TOP 3, BOTTOM 17, BASELINE 14 and VCENTER 10.
		switch (alignment) {
		case Graphics.VCENTER:
			vy = getHeight2()>>1;
			break;
		case Graphics.TOP:
			vy = ((getHeight2()-contentWidth)>>1);
			break;
		case Graphics.BOTTOM:
			vy = getHeight2() - ((getHeight2()-contentWidth)>>1);
			break;
		case Graphics.BASELINE:
			vy = ((getHeight2()-contentWidth)>>1);
			vy += alignOffset;
			break;
		}
		g.drawString(text, x, vy + getY(),
							Graphics.LEFT | alignment);
	}
}
