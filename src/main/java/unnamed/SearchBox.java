/*
 * A one-line text box with a search icon, fed by multi-tap input. It tells a TextChangeListener
 * about every handled key and every setText call. Its height comes from the icon, and the
 * constructor places it above or below a given y depending on the anchor. paint draws a bordered
 * white field centred vertically in that height, the icon at the top left, and the edit text to
 * the right of the icon.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SearchBox extends TapTextBox {
	
	protected TextChangeListener listener = null;
	
	protected final int textX;
	
	protected static final Image searchIcon = ImageCache.getInstance().loadImage("/res/search.png");
	
	public SearchBox(int x, int anchor, int inputMode) {
		super(0, 50, 0, "", null, null);
		
		setHeight(searchIcon.getHeight());
		setWidth(Layout.margin);
		setX(Layout.halfWidth);
		
		setAutoRepeat(false);
		// The x parameter is used as the vertical position; with a BOTTOM anchor the box is moved
		// up by getHeight2() so that it ends at x.
		if(Graphics.TOP == anchor) 
			setY(x);
		else if (Graphics.BOTTOM == anchor)
			setY(x - getHeight2());	
		else 
			throw new IllegalArgumentException("TTSearchBox: Unrecognised anchor parameter");
		
		// the text starts right of the search icon
		textX = searchIcon.getWidth() + Layout.height;
		
		editor = new MultiTapInput();
		editor.setMode(inputMode);
	}
	
	public void reset() {
		// Resets by sending a right soft key press through handleKey, so the listener check there
		// still applies.
		this.handleKey(DeviceProfile.keyRightSoft, 0, App.canvas);
	}
	
	public boolean handleKey(int key, int type, StackCanvas canvas) {	
		
		// Ignore events of type 8 except for the 5 key
		if(type == 8 && key != Canvas.KEY_NUM5) return false;
		// Deal with the clear key, unless there is nothing in the text buffer!
		String oldText = editor.getText();
		// oldText must be captured before super.handleKey edits the buffer, so the listener
		// receives both the before and after text.
		if("".equals(oldText) && key == DeviceProfile.keyCodeA) return false;

		boolean handled = super.handleKey(key, type, canvas);
		// Call the listener
		if (handled && listener != null)
			listener.onTextChanged(this, oldText, editor.getText());
		return handled;
	}

	public void setListener(TextChangeListener listener) {
		this.listener = listener;
	}
	
	public void paint(Graphics2 g, boolean f, StackCanvas c){
		
		int searchBoxHeight = AppFont.SMALL_PLAIN.getLineHeight() + Layout.height;
		// Centres the field inside the item; for example, an item 30 high and a field 20 high give
		// drawY = getY() + 5.
		int drawY = getY() + ((getHeight2()-searchBoxHeight)>>1);
		
		// Draw the background
		g.setColor(0xFFFFFF);
		g.fillRect(getX(), drawY, getWidth2(), searchBoxHeight);
		g.setColor(0xBEBEBE);
		g.drawRect(getX(), drawY, getWidth2(), searchBoxHeight);
			
		g.drawImage(searchIcon, getX(), getY(), Graphics.TOP|Graphics.LEFT);
		
		g.setStyle(AppFont.SMALL_PLAIN);
		g.setColor(0x000000);
		// The text is centred on the field's vertical middle, and its width is the box width less
		// getX() and the icon offset.
		drawEditText(g, getX()+textX, drawY+(searchBoxHeight>>1), drawY, 
			getWidth2()-getX()-textX, f);
		
	}
	
	// Override the text setter
	public void setText(String text) {
		// Programmatic changes notify the listener too, but always with an empty string as the old
		// text.
		super.setText(text);
		if (listener != null)
			listener.onTextChanged(this, "", editor.getText());
	}	
	
}
