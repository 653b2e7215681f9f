package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextPanel extends Item2 {

	 private int padding;
	 private int firstVisibleLine;
	 private String text;
	 private String[] lines;
	 private static Image scrollArrow = null;
	 private AppFont textFont;
	 /**
	  * Number of lines visible in the box at once.
	  */
	 private int visibleLines = 0;

	 private int textColor = 0;
	 private boolean interactive = true;
	 private boolean autoHeight = false;
	 /**
	  * True when the panel was given a height of -1, so that it gets
	  * the height needed for all its text.
	  */
	 private boolean fitHeight;
	 
	 
	 protected boolean showArrows  = false;
	 
	public void setInteractive(final boolean interactive) {
		this.interactive = interactive;
	}
	 
	public TextPanel(final int newx, final int newy,
				     final int w, final int h, final String text) {
		this(newx, newy, w, h, 5, text);
	}
	 
	 /**
	  * @param newx
	  * @param newy
	  * @param w
	  * @param h Height of -1 means "as high as needed for all text."
	  * @param padding
	  * @param text
	  */
	 public TextPanel(final int newx, final int newy, 
				      final int w, final int h, 
				      final int padding, 
				      final String text) {
		 super.x = newx;
		 super.y = newy;
		 this.width = w;
		 this.height = h;
		 this.text = text;
		 // A height of -1 asks for the panel to grow to fit all its text, and the panel is then
		 // not interactive.
		 if (this.height == -1) {
			 fitHeight = true;
		 } else {
			 fitHeight = false;
		 }
		 this.padding = padding;
		 firstVisibleLine = 0;
		 
		 setFont(AppFont.SMALL_PLAIN);
	 }
	 
	 /**
	  * Set the text box's font. Re-computes the scrollable text's visible lines, etc.
	  * @param newfont
	  */
	 public void setFont(final AppFont newfont) {
		 this.textFont = newfont;
		 // Lines are painted 2 px apart, the last needing no gap below it. Example: height 60,
		 // padding 5 and line height 13 give 57 / 15 = 3 visible lines.
		 this.visibleLines = (this.height - this.padding + 2) / (this.textFont.getLineHeight() + 2);
		 // The lines are split again on every font change, within the width less the padding on
		 // both sides.
		 this.lines = TextUtils.splitLines(text, width - 2 * padding,
				 this.textFont.getFont());
		 if (fitHeight) {
			 autoHeight = true;
			 this.resize();
			 this.interactive = false;
		 }
	 }

	/**
	 * Only auto-height panels resize.
	 */
	public void resize() {
		if (autoHeight) {
			// 2 px between lines plus the padding above and below
			this.setHeight(this.lines.length * textFont.getLineHeight() + (2 * (lines.length - 1)) + (2 * padding));
		}
	}
	
	public boolean isInteractive() {
		return interactive;
	}
	
	 public boolean handleKey(int keyCode, int gameAction, StackCanvas parent) {
		 if (interactive) {
		 	switch (gameAction) {
			 case (Canvas.UP) :
				if (firstVisibleLine > 0) {
					firstVisibleLine--;
					return true;
				}
				break;
			case (Canvas.DOWN) :
				// Scrolling down stops once the last line is in view.
				if (firstVisibleLine + visibleLines < lines.length) {
					firstVisibleLine++;
					return true;
				}
				break;
			}
		 }
		 return false;
	}
						      
	public boolean getPaintable(){
		return true;
	}
	
	
	public void paint(Graphics2 g, boolean activated, StackCanvas parent) {
		g.setColor(textColor);
		g.setStyle(textFont);
		final int lineHeight = textFont.getLineHeight();
		
		// The clip keeps lines from drawing outside the panel, so the loop may go past the visible
		// lines.
		g.setClip(x, y + padding,
				(width - padding), (height - padding));

		
		for (int i = firstVisibleLine; i < lines.length; i++) {
			// Each line is vertically centred on half a line height below its slot top, with 2
			// pixels between lines.
			g.drawString(lines[i], x, y + padding + ((i - firstVisibleLine) * (lineHeight + 2)) + (lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
		}
		
		if (showArrows) {
			
			// The arrow image is loaded once and shared by every panel; if loading fails it is
			// tried again on each paint.
			if (scrollArrow == null) {
				try {
					scrollArrow = Image.createImage("/res/textarrow.png");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			if (scrollArrow == null) {
				// does not have a text arrow image
				return;
			}
			
			boolean hasLinesBelow = false;
			boolean hasLinesAbove = false;
			
			if (firstVisibleLine + visibleLines < lines.length) {
				hasLinesBelow = true;
			}
			
			if (firstVisibleLine > 0) {
				hasLinesAbove = true;
			}
			
			
			int centerArrowX = this.x + this.width/2 - scrollArrow.getWidth()/2;
			// The arrows are drawn just below the panel.
			int centerArrowY = this.y + this.height;
			
			// the upper half of the image is the up arrow, the lower half the down arrow
			g.setClip(centerArrowX, centerArrowY, scrollArrow.getWidth(), scrollArrow.getHeight()/2);
			if (hasLinesAbove) {
				g.drawImage(scrollArrow, centerArrowX, centerArrowY, Graphics.TOP | Graphics.LEFT);
			}
			
			g.setClip(centerArrowX, centerArrowY + scrollArrow.getHeight()/2, scrollArrow.getWidth(), scrollArrow.getHeight()/2);
			if (hasLinesBelow) {
				
				// The image is drawn at the same point; only the clip shows its lower half.
				g.drawImage(scrollArrow, centerArrowX, centerArrowY, Graphics.TOP | Graphics.LEFT);
			}
			
		}
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}


}
