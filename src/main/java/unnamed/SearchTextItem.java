package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SearchTextItem extends MenuItem implements ResultListener {
	// How much we 'overhang' the element when in focus
	private int halfGap = Layout.height >> 1;
	
	private int vertOffset = 0;
	// width of the label in the bold font
	private int labelPixelWidth = -1;
	private boolean labelIsTooWide = false;
	// what we think the item height should be
	private int calculatedHeight = -1;
	private static int valueMaximumWidth = -1;
	private static int ellipsisWidth = -1;

	// Photo Info - We request one now and set it when requester completes
	private int photoW;
	private int photoH;

	private ObjectKey contactKey = null;
	private static int minGap = Math.max(Layout.height >> 2, 2);
	
	private Image photo;

	public SearchTextItem(int index, String label, String subtitle, ObjectKey specialTabObject, ObjectKey contactKey, boolean requestPhoto) {
		super(index, label, subtitle, 0);
		this.contactKey = contactKey;
		
		searchIcon = ImageCache.getInstance().loadImage("/res/searchbuttonimages.png");
		iconH = searchIcon.getHeight();
		// The icon strip holds square frames side by side, so the width of one frame equals the
		// strip height.
		iconW = searchIcon.getHeight();
		
		layoutItem();
		// the label is drawn in the bold font
		labelPixelWidth = AppFont.SMALL_BOLD.stringWidth(this.label);
		// valueMaximumWidth is static and set inside layoutItem, so it must run before this
		// comparison.
		labelIsTooWide = labelPixelWidth > valueMaximumWidth;

		// Finally request the contact photo we need
		if (requestPhoto && contactKey != null && contactKey.isValid()) {
			try {
				App.messenger.requestPhotoScaled(this, contactKey, "image/png",
						(short) photoW, (short) photoH);
			} catch (Exception e) {
				// the icon is drawn instead
			}
		}
		// Finally, deal with the badge icon
		specialIcon = TabIcons.getTabIndexFor((byte) 2, specialTabObject, true);
	}

	public void layout() {
		synchronized (this) {
			photo = null;
			photoPending = true;
		}
	}
	
	boolean photoPending = false; 

	public void paint(Graphics2 g, boolean hasFocus, StackCanvas canvas) {
		
		// Reload the photo if layout() dropped it
		synchronized (this) {
			
			// Only one reload is requested per layout(); the flag is cleared first so a failing
			// load is not retried on every frame.
			if(photo==null && photoPending) {
				photoPending=false;
				try {
					if (contactKey.isValid())
						App.messenger.requestPhotoScaled(this, contactKey, "image/png", (short) photoW, (short) photoH);
				} catch (Exception e) {
					// Dropping the key makes the plain icon branch draw from now on.
					contactKey = null;
				}
			}
		}
		g.setColor(0xFFFFFF);
		g.fillRect(getX(), getY(), width, height);
		g.setColor(0x000000);
		if (hasFocus) {
			g.setColor(0x5B0FC6);
			ImageUtil.drawCornerFrame(g, getX(), getY()+halfGap/2, width, height-halfGap);
		} else {
			g.setColor(0xBEBEBE);
			ImageUtil.drawCornerFrame(g, getX(), getY()+halfGap/2, width, height-halfGap);
			g.setColor(0xFFFFFF);
			ImageUtil.drawCornerFrame(g, getX()+1, getY()+1+halfGap/2, width-2-Layout.height, height-2-halfGap);
		}
		// Three cases: photo loaded, valid contact still waiting for its photo (second icon
		// frame), or no contact (first icon frame).
		if (contactKey != null && contactKey.isValid() && photo != null) 
			g.drawImage(photo, getX()+Layout.height + (photoW-photo.getWidth())/2, 
					getY() + Layout.height + (photoH-photo.getHeight())/2, 0);
		else if(contactKey != null && contactKey.isValid()) {			
			g.setColor(0xBEBEBE);
			ImageUtil.drawCornerFrame(g, getX()+Layout.height, getY() - halfGap/2 + height/2 - iconH/2, iconW, iconH);
			g.drawRegion(searchIcon, iconW, 0, iconW, iconH, Sprite.TRANS_NONE, getX() + Layout.height + (photoW-iconW)/2, 
					getY() + Layout.height + (photoH-iconH)/2, Graphics.TOP|Graphics.LEFT);
		} else {
			g.setColor(0xBEBEBE);
			ImageUtil.drawCornerFrame(g, getX()+Layout.height, getY() - halfGap/2 + height/2 - iconH/2, iconW, iconH);
			g.drawRegion(searchIcon, 0, 0, iconW, iconH, Sprite.TRANS_NONE, getX() + Layout.height + (photoW-iconW)/2, 
					getY() + Layout.height + (photoH-iconH)/2, Graphics.TOP|Graphics.LEFT);
		}
		g.setClip(getX(), getY(), width, height);
		g.setColor(0x000000);

		int labelOffset = halfGap/2 + vertOffset;
		// set a clip for the text so that it doesn't overlap anything but the details panel
		g.setClip(getX() + Layout.height + iconW + Layout.height, getY()+labelOffset, valueMaximumWidth, height);
		int offset ;
		// Scroll the label while focused, starting after 1.5 seconds
		if(!hasFocus)
			flags = 0;
		else if (flags==0) 
			flags = System.currentTimeMillis();
		
		// Scroll position in pixels: one pixel per 25 ms after a 1.5 s hold, so 2000 ms of focus
		// gives (2000-1500)/25 = 20.
		offset = (int) (System.currentTimeMillis()-flags-1500)/25;
		
		// Clamp at the last position that shows the end of the label; about 30 steps (750 ms) past
		// it, the start time is reset so the scroll repeats.
		if(offset>labelPixelWidth-valueMaximumWidth) {
			// restart the scroll a while after it reached the end
			if(offset-(labelPixelWidth-valueMaximumWidth) > 30) 
				flags = System.currentTimeMillis();
			offset = labelPixelWidth-valueMaximumWidth;
		}
		
		// Negative offsets during the 1.5 s hold fall through here, so the label sits still and
		// truncated until it starts to move.
		if(!labelIsTooWide || !hasFocus || offset<=0) {
			paintText(g, hasFocus, 0, true);
		} else {
			// keep repainting while the label scrolls
			App.renderer.requestRepaint();
			paintText(g, hasFocus, offset, false);
		}

		// Turn our clipping back on.
		g.setClip(getX(), getY(), getWidth2(), getHeight2());
		
		//draw the badge
		if (specialIcon != -1) {
			TabIcons.draw(specialIcon, g, getX() + Layout.height+iconW+Layout.height, getY()+Layout.height+iconH-vertOffset, Graphics.LEFT|Graphics.BOTTOM);
		}
		
		//draw the value
		if(hasFocus) 
			g.setColor(0xFFFFFF);
		else
			g.setColor(0);
		
		g.setStyle(AppFont.SMALL_PLAIN);
		
		String upToDateText = TextUtils.truncate(value, AppFont.SMALL_PLAIN.getFont(),
				(valueMaximumWidth)-TabIcons.getTabHeight());
		
		g.drawString(upToDateText, getX()+Layout.height+iconW+Layout.height+TabIcons.getTabHeight(), getY()+Layout.height+iconH-vertOffset-(AppFont.SMALL_PLAIN.getFontHeight()>>1), Graphics.VCENTER|Graphics.LEFT);
		
		//draw the widget bit on the right-hand side...
		if(hasFocus) 
			g.setColor(0xFFFFFF);
		else
			g.setColor(0x696969);
			
		ImageUtil.drawTriangle(g, iconX, getY() + (height - halfGap - iconS >> 1), iconS, iconS ,false);
		
		if(hasFocus) 
			g.setColor(0x5B0FC6);
		else
			g.setColor(0xBEBEBE);
		
		ImageUtil.drawTriangle(g, iconX, getY() + (height - halfGap - iconS >> 1) + iconBarH , iconS, iconBarH ,false);
	}
	
	// Draws the label, shifted left by paintOffset
	private void paintText(Graphics2 g, boolean selected, int paintOffset, boolean allowTruncation) { 
		// Allow some space for a photo
		int labelStart = getX() + Layout.height + iconW + Layout.height - paintOffset;
		// Draw in the middle of the given row
		int midPoint = getY() + vertOffset + Layout.height + AppFont.SMALL_BOLD.getFontHeight()/2;
		// Make sure we have a label to draw
		if (label.length() > 0) {
			if(selected)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0x5B0FC6);
			g.setStyle(AppFont.SMALL_BOLD);
			if (allowTruncation && labelPixelWidth > valueMaximumWidth)
				g.drawString(TextUtils.truncate(label, AppFont.SMALL_BOLD.getFont(),
						valueMaximumWidth), labelStart, midPoint,
						Graphics.VCENTER | Graphics.LEFT);
			else
				g.drawString(label, labelStart, midPoint, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	private void layoutItem() {
		
		if (calculatedHeight == -1) {
			// the label and the value line (or badge) share the space beside the photo
			int labelHeight = Math.max(AppFont.SMALL_PLAIN.getFontHeight(), TabIcons.getTabHeight());
			labelHeight += AppFont.SMALL_BOLD.getFontHeight();
			vertOffset = iconH - labelHeight;
			// Example: iconH 30, labelHeight 24 leaves 6; with minGap 3 that is under 9, so the
			// photo box grows to 24+9 = 33.
			if (vertOffset < 3 * minGap) {
				// grow the photo box to fit the text if the icon is short
				vertOffset = minGap;
				photoH = labelHeight + 3 * minGap;
				photoW = photoH;
			} else {
				// split the remaining space in three
				vertOffset = vertOffset / 3;
				photoH = iconH;
				photoW = photoH;				
			}
			
			// Our desired height is the photo height plus a border above and below
			calculatedHeight = photoH + (Layout.height<<1);
		}
		if (ellipsisWidth == -1) {
			ellipsisWidth = AppFont.SMALL_PLAIN.stringWidth("...");
		}
		if (valueMaximumWidth == -1) {
			// Computed once for all items from the first item's width and photo size; later items
			// reuse it.
			valueMaximumWidth = getWidth2() - photoW - Layout.halfHeight * 3 - Layout.height * 2;
		}
		// Also add on the space that we add at the bottom
		setHeight(calculatedHeight+halfGap);
		iconS = Layout.height;
		while(iconS%3>0)iconS++;
		iconBarH = iconS/3;
		iconX = Layout.halfWidth + width - Layout.height - 1 + (Layout.height+1 - ImageUtil.half(iconS) >> 1);
	}

	// Handler for receiving asynchronous photo results

	public void onError(byte errorCode, String message) {
		contactKey = null;
	}

	public void onResult(Object o) {
		Vector photoImageRecords = (Vector) o;
		// Expects the image records at element 1 and uses only the first one; any other shape
		// throws here.
		StreamableObject[] array = (StreamableObject[]) photoImageRecords.elementAt(1);
		ProfileImage record = (ProfileImage) array[0];
		photo = Image.createImage(record.data, 0, record.data.length);
	}
	
	// badge icon index, -1 for none
	private int specialIcon;

	// Search result decorator variables
	private int iconX;
	private int iconS;
	private int iconBarH;
	
	private int iconW, iconH;
	private Image searchIcon = null;

}
