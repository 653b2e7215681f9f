/*
 * Pop-up list of labelled options stacked upward above an optional soft-button header. handleKey
 * moves the selection with wrap-around, and on FIRE, or the left soft key while open, hides the
 * menu and passes the selected id to the canvas. The right soft key closes the menu without a
 * command. optionIds and optionLabels are parallel arrays: paint walks the labels while selection
 * and commands use the ids, so both need the same length.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class OptionMenu extends Item2 {
	protected  int selectedIndex = 0;
	
	/**
	 * Command ids passed to the canvas when an option is chosen.
	 */
	protected  int[]  optionIds = { 1, 2, 3, 4, 5};
	/**
	 * Labels shown for the options.
	 */
	protected  String[] optionLabels = {"Quit", "Help", "About", "Stuff", "Thom" };
	
	protected SoftButton header = null;
	private boolean open = false;
	
	protected int backgroundColor = 0x666666;
	int highlightColor = 0x006633;
	protected int textColor = 0xFFFFFF;
	
	
	public boolean isOpen(){
		return open;
	}

	public OptionMenu(int[] optionIds, String[] optionLabels, SoftButton softheader) {
		this.optionIds = optionIds;
		this.optionLabels = optionLabels;
		header = softheader;
	}

	public boolean isInteractive() {
		return true;
	}

	/**
	 * The selected option's id is passed to the canvas when the option is triggered.
	 */
	public boolean handleKey(int keyCode, int gameAction, StackCanvas parent) {
		// Game actions are tested first, so a key that maps to UP, DOWN or FIRE never reaches the
		// soft-key tests below.
		switch (gameAction) {
		case (Canvas.UP): // move up, wrapping around
			selectedIndex--;
			if (selectedIndex < 0){
				selectedIndex = optionIds.length - 1;
			}
			return true;
			
		case (Canvas.DOWN): // move down, wrapping around
			selectedIndex++;
			if (selectedIndex > optionIds.length - 1){
				selectedIndex = 0;
			}
			return true;
			
		case (Canvas.FIRE):
			setVisible(false);
			setPaintable(false);
		    parent.handleCommand((optionIds[selectedIndex]));  
		    open = false;
			return true;
			
		}
		
		if (keyCode == DeviceProfile.keyLeftSoft){
			if (open){
				setVisible(false);
				setPaintable(false);
			    parent.handleCommand((optionIds[selectedIndex]));  
			    open = false;
			} else {
			open = true;
			// A FilteredList subclass has its contents refreshed each time the menu opens.
			if (this instanceof FilteredList){
				FilteredList temp = (FilteredList)this;
				temp.refresh();
			}
			
			}
			
			return true;
		} else if (keyCode == DeviceProfile.keyRightSoft) {
			setVisible(false);
			setPaintable(false);
			open = false;
			return true;
		}
		
		// Any other key is consumed while the menu is open and passed on while it is closed.
		return open;
	}

	public void paint(Graphics2 g, boolean activated, StackCanvas parent) {
		g.setColor(0);
		final int margin = 10;
		final int padding = 10;
		
		int titleHeight = 0;
		// Each row is the bold line height plus 10 pixels; with a 13-pixel line, a row is 23
		// pixels tall.
		final int itemHeight = AppFont.SMALL_BOLD.getLineHeight() + padding;
		
		g.setStyle(AppFont.SMALL_BOLD);
		if (null != header){
			titleHeight = header.getHeight2();
			header.paint(g, activated, parent);
		}
		
		
		
		// Options are stacked upwards, above the header; the selected one is highlighted.
		for (int i = 0; i < optionLabels.length; i++ ){
			if (i != selectedIndex){
				g.setColor(backgroundColor);	
				// Row i's top is screenWidth - (i+1)*itemHeight - titleHeight, so option 0 sits
				// lowest; with 23-pixel rows and no header, option 1 starts at screenWidth - 46.
				g.fillRect(margin, DeviceProfile.screenWidth - (i+1)*(itemHeight) - titleHeight, DeviceProfile.screenHeight - margin*2, itemHeight);
				g.setColor(textColor);
				g.drawString(optionLabels[i], margin + 6, DeviceProfile.screenWidth - (i+1)*(itemHeight) - titleHeight + padding, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(backgroundColor);	
				g.fillRect(margin, DeviceProfile.screenWidth - (i+1)*(itemHeight) - titleHeight, DeviceProfile.screenHeight - margin*2, itemHeight);
				g.setColor(highlightColor);	
				// The highlight is inset by 1 pixel on every side, leaving a border in the
				// background colour.
				g.fillRect(margin +1, 1+ DeviceProfile.screenWidth - (i+1)*(itemHeight) - titleHeight, DeviceProfile.screenHeight - margin*2 - 2, itemHeight - 2);
				g.setColor(textColor);
				g.drawString(optionLabels[i], margin+6, DeviceProfile.screenWidth - (i+1)*(itemHeight) - titleHeight + padding, Graphics.TOP | Graphics.LEFT);
			}
			
		}
		
	}
	
	
	/**
	 * Shows or hides the menu; the next item is set the opposite way.
	 * @param paintable
	 */
	public void setPaintable(boolean paintable){
		this.paintable = paintable;
		// The last option is drawn highest, so each showing starts on the top row; hiding leaves
		// the selection as it was.
		if (paintable) {
			selectedIndex = optionIds.length - 1; // select the last option
		}
		if (next != null){
			next.setPaintable(!paintable);
		}
		
	}
	
}
