/*
 * A form field with four modes. Simple mode edits in place through a MultiTapInput with a blinking
 * cursor. Native mode opens a shared system TextBox. Popup mode pushes a ChoiceMenu, and date mode
 * opens a shared BirthDateForm. handleKey either feeds keys to the editor or hands the screen to
 * the shared native box or picker. commandAction takes the result back, restores the canvas and
 * stores the text through setText. paint draws an optional title, a coloured icon column, then the
 * grey placeholder or the current text (scrolled, truncated or wrapped), a mode icon and an
 * optional label below. The native box, picker, commands and ticker are static, so all instances
 * share them and each open reconfigures them.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public class TapTextBox extends Item2 implements CommandListener
{
	private int boxStyle;
	private String label;
	private int contentHeight;
	private int lineHeight;

	private int center;	private int labelWidth;
	private boolean hasLabel;

	private int halfPadding;	private boolean wasTyped;
	private int innerPad;
	private int halfInner;

	private String hint = "";
	private int labelTextWidth;
	private int rightWidth;
	
	private boolean hasTitle;
	private String title;
	private boolean masked;
	private boolean multiline;
	private String[] lines;
	private String[] wrappedText;
	private boolean blinkOn;
	private long blinkTime;
	private boolean scrolling;
	private boolean scrolForward;
	private long scrolBegin;
	private int canvasHeight;
	private String tickerText;
	private int constraintsInit;
	private int maxSize;
	
	public static TextBox nativeBox;
	private static Command okCommand;
	private static Command backCommand;
	private static Ticker ticker;
	private static BirthDateForm datePicker;
	private Date date;
	private ChoiceMenu popup;
	private int popupIndex;
	private boolean popupProcessed;
	private int messageId;

	private static final int	MODE_SIMPLE = 0;
	private static final int	MODE_NATIVE = 1;
	private static final int	MODE_POPUP = 2;
	private static final int	MODE_DATE = 3;
	private int mode;

	private String text = "";
	private String initial;
	
	private AppFont font;
	protected MultiTapInput editor;
	private boolean autoCommand = true;

	/**
	 * The shared widgets are built once for all instances. Each opening instance sets itself as
	 * their command listener and clears that again in commandAction.
	 */
	static
	{
		datePicker = new BirthDateForm(new Date());
		((Displayable) datePicker).addCommand(okCommand = new Command("OK", Command.OK, 1));
		((Displayable) datePicker).addCommand(backCommand = new Command("Back", Command.BACK, 1));
		TapTextBox.nativeBox = new TextBox("", null, 1, 0);
		((Displayable) TapTextBox.nativeBox).addCommand(TapTextBox.okCommand);
		((Displayable) TapTextBox.nativeBox).addCommand(TapTextBox.backCommand);
		
		// No ticker is created when the device type is 4, or when it is 1 and the platform name
		// contains that model number. setTickerText and handleKey then skip ticker handling.
		if ((DeviceProfile.deviceType == 1 && DeviceProfile.platformName.indexOf("6630") != 
			-1)
			|| DeviceProfile.deviceType == 4) // no ticker on these devices
		{	
		}
		else
		{
			TapTextBox.ticker = new Ticker("");
		}
	}
	
	public void setAutoRepeat(boolean repeat)
	{
		this.autoCommand = repeat;
	}

	public String getText()
	{
		return text;
	}
	
	public void setMessageId(int messageId)
	{
		this.messageId = messageId;
	}
	
	public TapTextBox(String initialValue, Date date, boolean hasDate)
	{
		// Delegates to the native-mode constructor, so this box keeps nativeEditing set while its
		// mode becomes date. A FIRE press therefore opens the picker.
		this(26, 50, 0, initialValue, null, null, false);
		this.mode = MODE_DATE;
		this.date = date;
			
		if (hasDate)
		{
			setText(TextUtils.formatDate(this.date));
		}
		
		datePicker.setDate(this.date);
	}

	public TapTextBox(String[] items, int icon, String initial)
	{
		this(icon, 50, 0, initial, null, null);
		this.mode = MODE_POPUP;
		// Marks the box as edited elsewhere, so handleKey pushes the popup instead of sending keys
		// to the in-place editor.
		this.nativeEditing = true;
		this.popup = new ChoiceMenu((initial != null) ? initial : label, 1);
		popup.addItems(this, items);
	}

	public TapTextBox(int botHeight, int maxSize, int constraints, String initial, String title, String label, boolean multiline)
	{
		this(botHeight, maxSize, constraints, initial, title, label);
		this.mode = MODE_NATIVE;
		this.nativeEditing = true;	
		this.constraintsInit = constraints;
		this.maxSize = maxSize;
		this.multiline = multiline;
		// A multiline box wraps the initial text now and resizes; a single-line box only keeps it
		// as the placeholder.
		setInitialText(initial);

		if (constraints == TextField.PASSWORD)
		{
			setMasked(true);
		}
	}

	public TapTextBox(int boxStyle, int maxChars, int mode, String initial, String title, String label)
	{
		this.mode = MODE_SIMPLE;
		// The editor is created before setText, which writes into it.
		editor = new MultiTapInput();
		editor.setMaxLength(maxChars);
		editor.setMode(mode);

		setText("");
		this.boxStyle = boxStyle;

		this.initial = initial;
		this.title = title;
		this.label = label;

		font = AppFont.SMALL_PLAIN;
		labelWidth = (boxStyle == -1) ? 0 : TabIcons.getTabHeight();
		lineHeight = font.getFontHeight();

		setX(Layout.halfWidth);		
		setWidth(Layout.margin);
		
		contentHeight = Math.max(labelWidth, (lineHeight + 4));

		if (contentHeight % 2 == 0)
		{
			contentHeight++;
		}

		// hasTitle, hasLabel and rightWidth have to be set before setHeight below, because the
		// override adds the title and label rows from them.
		hasTitle = title != null && !"".equals(title);
		hasLabel = label != null && !"".equals(label);	

		rightWidth = font.getFontHeight() + Layout.height;
		
		setHeight(contentHeight + Layout.height);

		center = (contentHeight + 1 - labelWidth) >> 1;
		halfPadding = Layout.height >> 1;

		wasTyped = false;		
		scrolling = true;
		scrolForward = true;
		blinkTime = 1;
		scrolBegin = 1;

		innerPad = Layout.height;

		// innerPad is rounded up to even so that halfInner is exactly half of it.
		if ((innerPad % 2) != 0)
		{
			innerPad++;
		}

		halfInner = innerPad >> 1;

		if (hasLabel)
		{
			labelTextWidth = font.stringWidth(this.label);
		}
	}

	public void setTitle(String title)
	{
		if (mode != MODE_NATIVE)
		{
			throw new IllegalStateException("Can only call setNativeTitle in native mode!");
		}

		this.title = title;
		((Displayable) nativeBox).setTitle(title);
	}
	
	public void setInitialText(String text)
	{
		if (multiline)
		{
			wrappedText = wrapLines(text);
			updateHeight(wrappedText);
		}
		else
		{
			this.initial = text;
		}
	}
	
	public Date getDate()
	{
		if (mode != MODE_DATE)
		{
			throw new IllegalStateException("TTTextBox.getDate can only be called in date mode!");
		}

		return this.date;
	}
	
	protected void setPopupSelection(String selection, int index)
	{
		if (mode != MODE_POPUP)
		{
			throw new IllegalStateException("TTTextBox.setPopupSelection can only be called in popup mode!");
		}

		setText(selection);
		this.popupIndex = index;
		this.popupProcessed = true;
	}

	public void setPopupResult(int index)
	{
		if (mode != MODE_POPUP)
		{
			throw new IllegalStateException("TTTextBox.setPopupResult() -- Only valid when TTTextBox is in popup mode!");
		}

		if (index < 0 || index >= popup.items.size())
		{
			throw new IllegalArgumentException("TTTextBox.setPopupResult() -- " + index + " is an invalid parameter!");
		}

		this.popupIndex = index;
		setText((String) popup.items.elementAt(index));
	}

	public int getPopupResult()
	{
		if (mode != MODE_POPUP)
		{
			throw new IllegalStateException("TTTextBox.getPopupResult() -- Only valid when TTTextBox is in popup mode!");
		}

		return popupIndex;
	}

	public boolean isPopupUsed()
	{
		if (mode != MODE_POPUP)
		{
			throw new IllegalStateException("TTTextBox.popupUsed() -- Only valid when TTTextBox is in popup mode!");
		}

		return popupProcessed;
	}

	public void setHeight(int height)
	{
		// The stored height adds a title row (font height plus padding) when a title exists, and a
		// label row of rightWidth when a label exists, to the box height passed in.
		super.setHeight((hasTitle ? font.getFontHeight() + Layout.height : 0) + height + (hasLabel ? this.rightWidth : 0));
	}

	public void setMasked(boolean masked)
	{
		this.masked = masked;
	}

	public void setBoxStyle(int style)
	{
		this.boxStyle = style;
	}

	private boolean	nativeEditing;

	public boolean isNativeEditing()
	{
		return nativeEditing;
	}

	private String[] wrapLines(String s)
	{
		if (!multiline)
		{
			throw new IllegalStateException("Can only be used in multiline mode!");
		}

		// The usable width is the box width less a 1-pixel border on each side and the inner
		// padding, and less the icon column when one is drawn.
		int availableWidth = getWidth2() - 2 - innerPad;

		if (boxStyle != -1)
		{
			availableWidth -= labelWidth + (Layout.height << 1);
		}
		
		String[] lines = TextUtils.splitLines(s, availableWidth, font.getFont());

		String wrapped = lines[lines.length - 1];
		// The last line is re-split to a narrower width so that the mode icon in the bottom-right
		// corner does not cover it. The extra pieces replace that line at the end of the array.
		availableWidth -= TabIcons.getTabHeight();
		
		// the last line must leave room for the icon
		if (font.stringWidth(wrapped) > availableWidth)
		{
			String[] partial = TextUtils.splitLines(wrapped, availableWidth, font.getFont());
			String[] updated = new String[lines.length + partial.length - 1];
			System.arraycopy(lines, 0, updated, 0, lines.length - 1);
			System.arraycopy(partial, 0, updated, lines.length - 1, partial.length);
			lines = updated;
		}

		return lines;
	}

	private void updateHeight(String[] lines)
	{
		if (!multiline)
		{
			throw new IllegalStateException("Can only be used in multiline mode!");
		}

		// At least three lines are reserved. With a 14-pixel line and three lines the height is
		// 3*14 + 4 + 2*2 = 50.
		int lineAmount = Math.max(lines.length, 3);
		contentHeight = (lineAmount * lineHeight) + 4 + ((lineAmount - 1) * 2);
		setHeight(contentHeight + Layout.height);
	}
	
	public void setTickerText(String text)
	{
		if (mode != MODE_NATIVE)
		{
			throw new IllegalStateException("Ticker only available when native!");
		}

		// Without a device ticker the text is ignored. Otherwise it is stored for the next open
		// and only applied at once if the native box is on screen.
		if (TapTextBox.ticker != null)
		{
			this.tickerText = text;
			
			if (App.display.getCurrent() == TapTextBox.nativeBox)
			{
				if (text == null)
				{
					((Displayable) TapTextBox.nativeBox).setTicker(null);
				}
				else
				{
					TapTextBox.ticker.setString(text);
				}
			}
		}
	}

	private boolean handleAction(int key, int type)
	{
		switch (key)
		{
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
			case Canvas.KEY_STAR:
			case Canvas.KEY_POUND:
			{
				editor.pressKey(key);
				text = editor.getText();
				
				return true;
			}
		}
		
		// The device's clear key goes to the editor; when no clear key code is known, shown by
		// MIN_VALUE, keyCodeA is used.
		if (key == DeviceProfile.keyCodeClear || (DeviceProfile.keyCodeClear == Integer.MIN_VALUE && key == DeviceProfile.keyCodeA))
		{
			editor.pressKey(key);
			text = editor.getText();
			return true;
		}

		// The cursor keys move the edit cursor only while autoCommand is set; otherwise they are
		// left unhandled for the caller.
		if (autoCommand)
		{
			switch (type)
			{
				case Canvas.LEFT:
				{
					editor.moveCursor(-1);
					return true;
				}

				case Canvas.RIGHT:
				{
					editor.moveCursor(1);
					return true;
				}
			}
		}
		
		return false;
	}
	

	public boolean handleKey(int type, int value, StackCanvas canvas)
	{
		try
		{
			boolean result = false;

			if (nativeEditing)
			{								
				// In native, popup and date modes any digit key or FIRE opens the external editor.
				// In date mode only FIRE opens the picker, though digits still count as handled.
				if ((type >= Canvas.KEY_NUM0 && type <= Canvas.KEY_NUM9) || value == Canvas.FIRE)
				{					
					if (mode == MODE_DATE && value == Canvas.FIRE)
					{
						App.renderer.pause();

						// The canvas height is saved so that commandAction can return to
						// full-screen mode if the canvas comes back shorter.
						canvasHeight = ((Canvas) App.canvas).getHeight();
						((Displayable) datePicker).setCommandListener(this);
						datePicker.setDate(date);
						App.display.setCurrent(datePicker);
					}
					else if (mode == MODE_NATIVE)
					{
						wasTyped = true;
						
						App.renderer.pause();
						
						canvasHeight = ((Canvas) App.canvas).getHeight();
						((Displayable) TapTextBox.nativeBox).setCommandListener(this);
						// The shared box is emptied before its constraints change, so leftover
						// text from another instance cannot clash with them. applyConstraints
						// drops any exception.
						nativeBox.setString("");
						applyConstraints(nativeBox, constraintsInit);
						((Displayable) TapTextBox.nativeBox).setTitle(title);
						nativeBox.setMaxSize(maxSize);

						nativeBox.setString(text);
						
						// An empty value opens with the hint text already in the box.
						if ("".equals(nativeBox.getString()))
						{
							nativeBox.setString(hint);
						}
						
						if (TapTextBox.ticker != null)
						{
							if (tickerText != null && tickerText.length() > 0)
							{
								TapTextBox.ticker.setString(tickerText);
								((Displayable) TapTextBox.nativeBox).setTicker(TapTextBox.ticker);
							}
							else
							{
								((Displayable) TapTextBox.nativeBox).setTicker(null);
							}
						}
						
						// For ANY and PASSWORD the constraints are set to NUMERIC and back, and
						// the text is restored afterwards, because TextBox.setConstraints may
						// clear contents that do not fit the new constraints.
						int currentCons = nativeBox.getConstraints();
						
						if (currentCons == TextField.ANY || currentCons == TextField.PASSWORD)
						{
							String temp = nativeBox.getString();
							
							applyConstraints(nativeBox, TextField.NUMERIC);
							applyConstraints(nativeBox, currentCons);
							nativeBox.setString(temp);
						}
						
						App.display.setCurrent(TapTextBox.nativeBox);
					}
					else if (mode == MODE_POPUP)
					{
						wasTyped = true;
						((StackCanvas) App.canvas).pushItem(this.popup);
					}

					result = true;
				}
			}
			else
			{
				result = handleAction(type, value);
				
				if (!result)
				{
					if (value == Canvas.FIRE)
					{
						wasTyped = true;
						result = true;
					}
				}
				else
				{
					wasTyped = true;
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			// Any exception while handling the key is shown as class and message, and the key
			// counts as handled.
			MessengerMidlet.showInfo(ex.getClass().getName() + " // " + ex.getMessage() + "// --- ");

			return true;
		}
	}

	private static void applyConstraints(TextBox box, int constraint)
	{
		try
		{
			box.setConstraints(constraint);
		}
		catch (Exception ex)
		{
		}
	}
	
	public void setHint(String hint)
	{
		this.hint = hint;
	}

	private boolean isPlaceholderShown(boolean focused)
	{
		boolean showOriginal = false;

		// The grey placeholder shows while the text is empty and a placeholder exists. While
		// focused it also needs no key typed since the box gained focus. A multiline box is
		// resized to the placeholder's wrapped lines.
		if ((focused && (text.equals("") && !wasTyped && initial != null)) || (!focused && (text.equals("")) && initial != null))
		{
			showOriginal = true;

			if (multiline)
			{
				updateHeight(wrappedText);
			}
		}

		return showOriginal;
	}

	private void drawFrame(Graphics2 g, int y)
	{
		g.setColor(0x5D10C9);			
		
		if (boxStyle != -1)
		{					
			g.fillRect(getX(), y, labelWidth + (Layout.height << 1), contentHeight + 1);
			
			g.setColor(0xFFFFFF);

			g.drawLine(getX(), y, getX(), getY());
			g.drawLine(getX(), y + contentHeight, getX(), y + contentHeight);
			g.setColor(0x5D10C9);
		}
	}	

	private void drawScrollingText(Graphics2 g, String text, int startX, int startY, int availHeight)
	{
		App.renderer.requestRepaint();
		// The clip is narrowed to start at startX, and the full screen clip is restored at the
		// end.
		g.setClip(startX, 0, availHeight, DeviceProfile.screenWidth);			

		// A scrolBegin of 1 means the cycle has not started yet, so it starts now.
		if (scrolBegin == 1)
		{
			scrolBegin = System.currentTimeMillis();
		}
		
		int textWidth = font.stringWidth(text);
		long timeDiff = System.currentTimeMillis() - scrolBegin;	
		
		// The cycle runs in phases. The start is shown truncated for 1 s, then the text scrolls
		// left 1 pixel per 20 ms until its end reaches the right edge. The end is then shown
		// right-aligned for 1 s before it starts over. For example, 150 pixels of text in 100
		// pixels scrolls for 50*20 = 1000 ms.
		if (scrolling)
		{
			if (scrolForward)
			{					
				g.drawString(TextUtils.truncate(text, font.getFont(), availHeight), startX, startY, 6);
			}
			else
			{			
				g.drawString(text, startX + availHeight, startY, 10);
			}
			
			if (timeDiff >= 1000)
			{
				if (scrolForward)
				{					
					scrolling = false;
					scrolForward = false;
				}
				else
				{
					scrolForward = true;
				}
				
				scrolBegin = System.currentTimeMillis();
			}
		}
		else
		{
			int scrollMax = (textWidth - availHeight);
			
			int scrollAmount = (int) (timeDiff / 20);
			
			g.drawString(text, startX - scrollAmount, startY, 6);
			
			if (scrollAmount >= scrollMax)
			{
				scrolBegin = System.currentTimeMillis();
				scrolling = true;
			}
		}
		
		g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
	}
	
	private void drawLines(Graphics2 g, String[] lines, int startX, int startY)
	{
		for (int n = 0; n < lines.length; n++)
		{
			// Each line is one lineHeight plus 1 pixel below the one before it.
			g.drawString(lines[n], startX, startY + (n * (lineHeight + 1)), 6);	
		}
	}
	
	private void drawValue(Graphics2 g, int startX, int startY, int availWidth, boolean focused)
	{
		g.setColor(0xCCCCCC);					
		// The placeholder is measured once and drawn wrapped when multiline. When focused and too
		// wide it scrolls, when unfocused and too wide it is truncated, and otherwise it is drawn
		// whole.
		int txtWidth = font.stringWidth(initial);
		
		if (multiline)
		{
			drawLines(g, wrappedText, startX, startY);
		}
		else if (focused && txtWidth > availWidth)
		{
			drawScrollingText(g, initial, startX, startY, availWidth);
		}
		else if (txtWidth > availWidth)
		{
			g.drawString(TextUtils.truncate(initial, font.getFont(), availWidth), startX, startY, 6);
		}
		else
		{
			g.drawString(initial, startX, startY, 6);
		}
	}
	
	private void drawIcon(Graphics2 g, int x, int y)
	{
		int icon;
		
		// Popup boxes get icon 106, native and date boxes 105, and in-place boxes 104, anchored at
		// the box's bottom-right corner.
		if (null != popup)
		{
			icon = 106;
		}
		else
		{
			icon = nativeEditing ? 105 : 104;
		}
		
		TabIcons.draw(icon, g, x, y, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	private void drawLabel(Graphics2 g)
	{
		g.setStyle(AppFont.MEDIUM_PLAIN);
		g.setColor(0x000000);
		g.drawString(title, getX() + Layout.height, getY() + ((AppFont.MEDIUM_PLAIN.getFontHeight() + Layout.height) >> 1), 6);
	}
	
	private void drawSelectionBox(Graphics2 g, boolean focused)
	{
		if (focused)
		{
			g.setColor(0xCCCCCC);
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			// The label area is clipped while the corner frame is drawn, and the caller's clip is
			// restored afterwards.
			g.setClip(getX() + getWidth2() - labelTextWidth - Layout.height, getY() + getHeight2() - halfInner - rightWidth + 1, labelTextWidth + Layout.height, rightWidth + halfInner - 1);
			ImageUtil.drawCornerFrame(g, g.getClipX(), g.getClipY() - 1, g.getClipWidth(), g.getClipHeight() + 1);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
						
		g.setColor(0x000000);
		// The label is right-aligned half an inner padding from the right edge and centred in the
		// label row.
		g.drawString(this.label, getX() + getWidth2() - halfInner, getY() + getHeight2() - halfInner - rightWidth + 1 + (rightWidth >> 1), 10);
	}
	
	public void paint(Graphics2 g, boolean focused, StackCanvas canvas)
	{		
		// Losing focus clears wasTyped and restarts the scroll cycle, so the placeholder and
		// scrolled start come back next time.
		if (!focused)
		{
			wasTyped = false;
			resetScroll();
		}
		
		boolean showOriginal = isPlaceholderShown(focused);
		
		int textStartX;
		int textStartY = getY();
		
		g.setColor(0xFFFFFF);
		g.fillRect(getX(), getY() + halfInner, getWidth2(), getHeight2() - Layout.height);
		
		if (hasTitle)
		{
			drawLabel(g);
			textStartY += AppFont.MEDIUM_PLAIN.getFontHeight() + Layout.height;
		}
		
		textStartX = getX();	
		g.setStyle(font);
		
		if (focused)
		{
			drawFrame(g, textStartY + halfPadding);
		}						
		else
		{
			g.setColor(0xCCCCCC);				
		}
		
		if (boxStyle != -1)
		{
			textStartX += Layout.height;

			TabIcons.draw(boxStyle, g, textStartX, textStartY + halfPadding + center, 20);
			textStartX += labelWidth + Layout.height;
		}

		int iconX = getX() + getWidth2() - 1;
		int iconY = textStartY + halfPadding + contentHeight;
		
		// The clip starts after the icon column and is only the box height, so text does not spill
		// outside the box.
		g.setClip(textStartX, textStartY + halfPadding, getWidth2() - textStartX + getX(), contentHeight);
		
		int valueX = textStartX + halfInner;
		// A multiline value is centred in the first line's slot; a single line is centred in the
		// whole box.
		int valueY = (multiline ? ((lineHeight + 4) >> 1) : (contentHeight >> 1)) + textStartY + halfPadding + 1;
		// valueAvail leaves room on the right for the mode icon.
		int valueAvail = getWidth2() - halfInner - 2 - (valueX - getX()) - TabIcons.getTabHeight();
		
		if (showOriginal)
		{
			drawValue(g, valueX, valueY, valueAvail, focused);
		}
		else
		{
			drawEditText(g, valueX, valueY, textStartY + halfPadding, valueAvail, focused);
		}

		drawIcon(g, iconX, iconY);

		if (hasLabel)
		{
			drawSelectionBox(g, focused);
		}
	}

	public void reset()
	{
		editor.clear();
		text = editor.getText();
	}

	public void commandAction(Command command, Displayable display)
	{		
		((Displayable) TapTextBox.nativeBox).setCommandListener(null);
		((Displayable) TapTextBox.datePicker).setCommandListener(null);
		App.renderer.resume();
		
		App.display.setCurrent(App.canvas);
		
		if (canvasHeight > ((Canvas) App.canvas).getHeight())
		{
			((Canvas) App.canvas).setFullScreenMode(true);
		}
		
		wasTyped = false;
		resetScroll();
		
		if (command == okCommand)
		{
			if (mode == MODE_DATE)
			{
				date = datePicker.getDate();
				setText(TextUtils.formatDate(date));
			}
			else
			{
				setText(TapTextBox.nativeBox.getString());
			}
			
			// A non-zero messageId is sent to the canvas as a command after OK; zero sends
			// nothing.
			if (messageId != 0)
			{
				App.canvas.handleCommand(messageId);
			}
		}
		else if (command == backCommand)
		{
			if (datePicker != null)
			{
				datePicker.setDate(date);
			}
			else
			{
				TapTextBox.nativeBox.setString(this.text);
			}
		}
	}

	private void resetScroll()
	{
		scrolBegin = 1;
		scrolling = true;
		scrolForward = true;
	}
	

	public void setText(String text)
	{
		// A single-line native or popup box turns each newline into a space before storing, so the
		// text stays on one line.
		if (nativeEditing && !multiline && text.indexOf('\n') != -1)
		{
			StringBuffer buffer = new StringBuffer();

			for (int n = 0; n < text.length(); n++)
			{
				char c = text.charAt(n);

				if (c == '\n')
				{
					buffer.append(' ');
				}
				else
				{
					buffer.append(c);
				}
			}

			text = buffer.toString();
		}

		editor.setText(text);
		this.text = text;

		if (multiline)
		{
			// Multiline text is rewrapped and the box resized on every change.
			this.lines = wrapLines(text);
			updateHeight(lines);
		}
	}
	
	protected void drawEditText(Graphics2 g, int startX, int startY, int boxY, int availWidth, boolean focused)
	{
		g.setColor(0x000000);
		String shown;

		// Unfocused single-line text is truncated; focused text is drawn whole so the cursor end
		// can be shown.
		if (!focused && !multiline)
		{
			shown = TextUtils.truncate(text, font.getFont(), availWidth);
		}
		else
		{
			shown = text;
		}

		if (masked)
		{
			char[] chars = shown.toCharArray();
			int maskCount;

			// the character still being entered stays visible
			if (focused && editor.isKeyPending())
			{
				// While a multi-tap key is still pending, the last character stays visible under
				// masking.
				maskCount = chars.length - 1;
			}
			else
			{
				maskCount = chars.length;
			}

			for (int n = 0; n < maskCount; n++)
			{
				chars[n] = '*';
			}

			shown = new String(chars);
		}

		int cursorX = 0;
		int shownWidth = font.stringWidth(shown);

		if (multiline)
		{
			if (lines != null)
			{
				drawLines(g, lines, startX, startY);
			}
		}
		else if (shownWidth < availWidth)
		{
			// The cursor goes 1 pixel after the text when it fits.
			cursorX = startX + shownWidth + 1;
			g.drawString(shown, startX, startY, 6);
		}
		else if (nativeEditing)
		{
			// Too-wide text in a native box uses the timed scroll, because it is not edited here.
			drawScrollingText(g, shown, startX, startY, availWidth);
		}
		else
		{
			// Too-wide text edited in place is drawn right-aligned at the available edge so its
			// end stays visible, and the cursor sits at that edge.
			cursorX = startX + availWidth + 1;
			g.setClip(startX, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
			g.drawString(shown, startX + availWidth, startY, 10);
			g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
		}

		if (focused && !nativeEditing)
		{
			App.renderer.requestRepaint();
			long elapsed = System.currentTimeMillis() - blinkTime;

			// The cursor is on for about 500 ms and off for about 250 ms. Repaints keep being
			// requested so the blink continues.
			if (blinkOn)
			{
				if (elapsed > 500)
				{
					blinkOn = false;
					blinkTime = System.currentTimeMillis();
				}
			}
			else if (elapsed > 250)
			{
				blinkOn = true;
				blinkTime = System.currentTimeMillis();
			}

			// The cursor is hidden while a multi-tap key is pending.
			if (autoCommand && !editor.isKeyPending() && blinkOn)
			{
				g.drawLine(cursorX, boxY + 2, cursorX, boxY + contentHeight - 2);
			}
		}
	}	

	public boolean isInteractive()
	{
		return true;
	}
}
