/*
 * Flows a vector of ListItem entries into rows and draws them, where icons are given as Integer
 * and text as String. setRows runs layoutRows once, which splits long text, stores each entry's
 * advance in iconId and counts rows. It then sizes the item as rows times columnWidth. paint walks
 * the same entries again to find each entry's row and x position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import java.util.Vector;

public class RowList extends Item2 {

	private boolean selectable = false;
	private boolean wrapRows = false;
	
	public final int rowWidth;
	public final int rowHeight;
	public final int columnWidth;
	
	private int rowCount = 0;

	Vector rows = new Vector();

	public RowList(Vector rows, boolean selectable, boolean wrapRows) {
		super();

		this.selectable = selectable;
		this.wrapRows = wrapRows;

		setWidth(Layout.margin);

		int textHeight = Math.max(AppFont.SMALL_PLAIN.getBaseline(),AppFont.SMALL_BOLD.getBaseline());
		rowHeight = textHeight;
		// rowHeight is the tallest small-font baseline, and rowWidth adds the largest descender,
		// giving the height of one text line.
		rowWidth = rowHeight + Math.max(AppFont.SMALL_PLAIN.getDescenderHeight(),AppFont.SMALL_BOLD.getDescenderHeight());

		// Vertical pitch of each row: the taller of a text line and an icon, plus Layout.height.
		columnWidth = Math.max(rowWidth, TabIcons.getTabHeight()) + Layout.height; 

		setRows(rows);
	}

	public void setRows(Vector rows) {
		this.rows = rows;
		// layoutRows only increments rowCount, so it is reset first.
		rowCount = 0;
		layoutRows();
		setHeight(columnWidth*rowCount);
	}

	public void layoutRows() {
		// This local rowWidth is the usable row width, not the field of the same name.
		int rowWidth = width;
		// when wrapping, the item's own width is narrowed from the full width as well
		if(wrapRows) rowWidth = width = Layout.margin - (TabIcons.getTabHeight() + Layout.height);
		int currentRowLeft = rowWidth;
		for(int i=0; i<rows.size(); ++i) {
			ListItem li = (ListItem)rows.elementAt(i);
			if(li.value instanceof Integer) {
				// In a selectable list each icon starts a new row unless the current row is still
				// empty.
				if(this.selectable && currentRowLeft != rowWidth) {
					currentRowLeft = rowWidth;
					++rowCount;
				}
				li.iconId = TabIcons.getTabHeight() + Layout.height;
			} else if (li.value instanceof String) {
				String str = (String)li.value;
				li.iconId = li.font.stringWidth(str) + Layout.height;
				if(li.iconId > currentRowLeft) {
					// With less than three Layout.width left, the text moves to a fresh row before
					// it is split.
					if(currentRowLeft < (Layout.width*3) ) {
						currentRowLeft = rowWidth;
						++rowCount;
					}
					String[] brokenStrings = TextUtils.splitLines(str, currentRowLeft, li.font.getFont());

					// Starts after the first line's characters; a first line that ends in a hyphen
					// put there by the split holds one character less of the string.
					String remainder = str.substring(brokenStrings[0].length() - (str.startsWith(brokenStrings[0]) ? 0 : 1)).trim();
					// if there is any text to carry over to the next line
					if(remainder.length() > 0){
						// The rest is inserted into the vector passed to setRows, and the loop
						// lays it out as the next entry.
						rows.insertElementAt(new ListItem(remainder, li.font), i+1);
					}

					li.iconId = currentRowLeft;
					li.value = brokenStrings[0];
					currentRowLeft = rowWidth;
					++rowCount;

					continue;
				}
			}
			currentRowLeft -= (li.iconId);
			if(currentRowLeft <= 0) {
				currentRowLeft = rowWidth;
				++rowCount;
			}
		}
		if(currentRowLeft != rowWidth) ++rowCount;
	}

	public void paint(Graphics2 g, boolean selected, StackCanvas parent ) {
		g.setColor(0x000000);

		int currentRow = 0;
		int currentRowLeft = width;
		int x = 0;
		int y = 0;

		int columnIconOffset = (columnWidth - TabIcons.getTabHeight())/2;
		// Puts the text baseline one descender above the icon's bottom; e.g. columnWidth 20, icon
		// 12 and descender 3 give an icon offset of 4 and a text offset of 13.
		int columnTextOffset = columnIconOffset + TabIcons.getTabHeight()-(rowWidth-rowHeight);

		for(int i=0; i<rows.size(); ++i) {
			ListItem li = (ListItem)rows.elementAt(i);

			currentRowLeft -= li.iconId;
			if(currentRowLeft < 0) {
				++currentRow;
				x = 0;
				if(wrapRows && li.value instanceof String) {
					x += TabIcons.getTabHeight() + Layout.height;
					currentRowLeft -= (TabIcons.getTabHeight() + Layout.height);
				}
				currentRowLeft = (width - li.iconId);
			} else if(selectable && li.value instanceof Integer) {
				if(i > 0) ++currentRow;
				x = 0;
				currentRowLeft = (width - li.iconId);
			}

			if(li.value instanceof Integer) {
				y = currentRow * columnWidth + columnIconOffset;
				TabIcons.draw(((Integer)li.value).intValue(), g, getX() + x, getY() + y, Graphics.TOP| Graphics.LEFT);
			} else if(li.value instanceof String) {
				// draw the string
				g.setStyle(li.font);
				y = currentRow * columnWidth + columnTextOffset;
				g.drawString((String)li.value, getX() + x, getY() + y, Graphics.BASELINE| Graphics.LEFT);
			}

			x += li.iconId;
		}
	}

	public boolean isInteractive() {
		return false;
	}

	public boolean handleKey(int keyCode, int action, StackCanvas parent) {
		return false;
	}


}
