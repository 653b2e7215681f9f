/*
 * Turns one StoredMessage into a list row with a fixed collapsed height and a taller expanded
 * height. The constructor wraps the subject into at most three lines, measures the time and sender
 * text, and fixes both heights. setX then works out the column positions and shortens the sender
 * text to fit, so it has to run before paint, which draws visibleText. paint always draws the
 * collapsed row; while focused it also draws the body and subject lines below it. handleKey passes
 * the row's index to the canvas as a command.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A list row for one StoredMessage: a fixed-height collapsed row with icon, text and time, and an
 * expanded height that adds sender and up to three wrapped lines below it.
 */
public class MessageItem extends Item2 implements Countable
{
	private StoredMessage	message;

	private String[]		lines;
	
	private int			index;
	private int			iconId;
	
	private static final AppFont normalFont = AppFont.MEDIUM_PLAIN;
	private static final AppFont smallFont = AppFont.SMALL_PLAIN;
	private String			visibleText;
	private String			timeText;
	private String			fullText;

	private boolean			showsIcon;
	private boolean			hasAttachment;
	private int			timeWidth;
	private int			textWidth;
	private int			textX;
	private int			textRight;
	private int			timeX;
	private int			checkX;

	public MessageItem(StoredMessage message, int index)
	{
		this.message = message;
		this.index = index;
		// Flag bit 4 clear means a marker icon is drawn left of the time and room is reserved for
		// it in setX.
		this.showsIcon = (message.flags & 4) == 0;
		this.hasAttachment = message.media != null && message.media.length > 0;
		
		setWidth(Layout.margin);
		// The collapsed height is the taller of the tab icon and a text line, plus one padding
		// unit.
		setHeight(Math.max(TabIcons.getTabHeight(), normalFont.getLineHeight()) + Layout.height);
		
		collapsedHeight = getHeight2();
		
		expandedHeight = collapsedHeight;
		
		// The subject wraps to the row width minus one padding unit of two on each side.
		String[] l = TextUtils.splitLines(message.subject, getWidth2() - (Layout.height << 1), smallFont.getFont());
		hasSender = message.body != null && !"".equals(message.body);

		// A non-empty body uses one of the three detail rows, so only two subject lines are kept
		// with a body and three without. For example, five wrapped lines with a body keep two, and
		// the second gets an ellipsis.
		lines = new String[Math.min(l.length, hasSender ? 2 : 3)];
		System.arraycopy(l, 0, lines, 0, lines.length);
		
		// Three rows are always reserved, however many lines are kept, plus half a padding unit at
		// the bottom.
		expandedHeight += 3 * (smallFont.getLineHeight() + ((Layout.height >> 1)));
		expandedHeight += Layout.height >> 1;
		
		if (l.length > lines.length)
		{
			String extra = lines[lines.length - 1];

			// If the last kept line already fills the width, three characters are dropped so the
			// appended "..." still fits.
			if (smallFont.stringWidth(lines[lines.length - 1]) >= (getWidth2() - (Layout.height << 1)))
			{
				extra = extra.substring(0, extra.length() - "...".length());
			}

			String extra2 = extra + "...";
			lines[lines.length - 1] = extra2;
		}

		// The timestamp is in seconds and is converted to milliseconds for formatting.
		timeText = TimeFormat.formatTimestamp(message.timestamp * 1000L);

		timeWidth = smallFont.stringWidth(timeText);

		// Starts as the sender's description; refreshText can replace it with the recipient list.
		fullText = message.sender.describe();
		textWidth = normalFont.stringWidth(fullText);
		
		iconId = TabIcons.getTabIndexFor(message.sender);	
	}
	
	public void setX(int x)
	{
		super.setX(x);

		// The icon sits half a padding unit in, and the text starts after the icon and one padding
		// unit. The time is right-aligned three padding units from the right edge, and the
		// triangle takes the last two units.
		this.textX = getX() + (Layout.height >> 1);
		this.textRight = textX + TabIcons.getTabHeight() + Layout.height;
		this.timeX = getX() + getWidth2() - (Layout.height * 3) - timeWidth;
		this.checkX = getX() + getWidth2() - (Layout.height << 1);
		
		// The text may use the space between its start and the time, less room for the marker
		// icons.
		int textMaxWidth = timeX - textRight;

		if (showsIcon)
		{
			textMaxWidth -= TabIcons.getTabHeight() + (Layout.height >> 1);
			textMaxWidth -= TabIcons.getTabHeight() + (Layout.height >> 1);
		} 
		else if (hasAttachment)
		{
			textMaxWidth -= TabIcons.getTabHeight() + (Layout.height >> 1);
		}
		
		if (textWidth > textMaxWidth)
		{
			this.visibleText = TextUtils.truncate(fullText, normalFont.getFont(), textMaxWidth);
		}
		else
		{
			this.visibleText = this.fullText;
		}
	}
	
	public void refreshText()
	{
		// Builds "a, b, c" from the recipients' labels; an empty array gives an empty string. The
		// setX call then fits the new text.
		this.fullText = "";

		for (int i = 0; i < message.recipients.length; i++)
		{
			this.fullText += message.recipients[i].getDisplayLabel();

			if (i != message.recipients.length - 1)
			{
				this.fullText += ", ";
			}
		}

		this.textWidth = normalFont.stringWidth(this.fullText);
		setX(getX());
	}
	
	public boolean isInteractive()
	{
		return true;
	}

	public boolean handleKey(int key, int keyEvent, StackCanvas canvas)
	{
		// Only the RIGHT and FIRE game actions act, and not when they come from the 6 or 5 digit
		// keys; either one passes the row index to the canvas.
		if (keyEvent == Canvas.RIGHT && key != Canvas.KEY_NUM6)
		{
			canvas.handleCommand(index);
			
			return true;
		}
		else if (keyEvent == Canvas.FIRE && key != Canvas.KEY_NUM5)
		{
			canvas.handleCommand(index);

			return true;
		}

		return false;
	}

	private int	collapsedHeight;
	private boolean hasSender;
	private int expandedHeight;
	
	public void setExpanded(boolean expanded)
	{
		if (expanded)
		{
			setHeight(expandedHeight);
		}
		else
		{
			setHeight(collapsedHeight);
		}
	}

	private boolean	selected;

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void paint(Graphics2 g, boolean focused, StackCanvas canvas)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(getX(), getY(), getWidth2(), getHeight2());
		
		if (focused)
		{
			g.setColor(0x5B0FC6);
			pushState(g);
			// The clip keeps the corner frame inside the collapsed row even when the row is
			// expanded.
			g.setClip(getX(), getY(), getWidth2(), collapsedHeight + 1);
			ImageUtil.drawCornerFrame(g, getX(), getY(), getWidth2(), collapsedHeight + 1);
			popState(g);
		}
		
		if (focused)
		{
			g.setColor(0xBEBEBE);
			ImageUtil.drawRoundedFrame(g, getX(), getY(), getWidth2(), getHeight2() - 1);
		}
		
		// While selected, icon 37 replaces the sender icon and the flag-4 marker is hidden.
		int i = selected ? 37 : iconId;
		
		TabIcons.draw(i, g, textX, getY() + ((collapsedHeight - TabIcons.getTabHeight()) >> 1), 20);

		// Focused text is white; otherwise flag bit 2 picks black over grey.
		if (focused)
		{
			g.setColor(0xFFFFFF);
		}
		else if ((message.flags & 2) > 0)
		{
			g.setColor(0x000000);
		}
		else
		{
			g.setColor(0x515151);
		}

		g.setStyle(normalFont);
		g.drawString(visibleText, textRight, getY() + (collapsedHeight >> 1), 6);

		g.setStyle(smallFont);
		
		if (showsIcon && !selected)
		{
			TabIcons.draw(43, g, timeX - Layout.height - TabIcons.getTabHeight(), getY() + (collapsedHeight >> 1), 10);
		}

		if (hasAttachment)
		{
			TabIcons.draw(46, g, timeX - (Layout.height >> 1), getY() + (collapsedHeight >> 1), 10);
		}
		g.drawString(timeText, timeX, getY() + (collapsedHeight >> 1), 6);
		
		if (!focused)
		{
			g.setColor(0x696969);
		}

		ImageUtil.drawTriangle(g, checkX, getY() + ((collapsedHeight - Layout.maxExtent) >> 1), Layout.height, Layout.maxExtent, false);
		
		if (focused)
		{
			// The detail lines start half a padding unit below the collapsed row, with the body
			// first in purple, then the subject lines.
			int curY = getY() + collapsedHeight + (Layout.height >> 1);
			
			if (hasSender)
			{
				g.setColor(0x7517CF);
				g.drawString(message.body, getX() + Layout.height, curY, 20);
				curY += smallFont.getLineHeight() + (Layout.height >> 1);
			}

			if ((message.flags & 2) > 0)
			{
				g.setColor(0x000000);
			}
			else
			{
				g.setColor(0x515151);
			}

			for (int i2 = 0; i2 < lines.length; i2++)
			{
				g.drawString(lines[i2], getX() + Layout.height, curY, 20);
				curY += smallFont.getLineHeight() + (Layout.height >> 1);
			}
		}
	}
	
	private int	flags;
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Returns the flags, set only through setFlags.
	 */
	public int getCount()
	{
		return flags;
	}
	
	
}
