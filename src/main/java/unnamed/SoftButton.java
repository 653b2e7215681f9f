/*
 * Maps the left and right soft keys to command codes and draws their labels in the bottom corners
 * of the canvas. A left command of -2 opens the attached menu instead of sending a command; the
 * right key has no such case. Labels use the small plain font unless a TextRenderer is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SoftButton extends Item2 {
	protected String leftLabel;
	protected String rightLabel;
	// Inset from edge padding
	protected int inset;
	// Vertical padding
	public int padding;
	protected boolean active;
	// The attached child menu
	protected OptionMenu menu;
	
	// Commands sent by the soft keys; -2 shows the menu
	int leftCommand;
	int rightCommand;
	protected TextRenderer labelRenderer;
	
	public boolean handleKey(int key, int action, StackCanvas canvas) {
		if(key == DeviceProfile.keyLeftSoft){
			if(leftCommand != -2)
				canvas.handleCommand(leftCommand);
			else {
				if(menu==null) 
					throw new IllegalStateException("There is no menu to display and a menu display command was issued.");
				else {
					// Reset the menu and make it visible
					if(menu instanceof FilteredList)
						((FilteredList) menu).refresh();
					// The menu is refreshed and reset according to its type before it is made
					// visible and paintable.
					if(menu instanceof AnimatedScrollPlane)
						((AnimatedScrollPlane) menu).reset();
					menu.setVisible(true);
					menu.setPaintable(true);
				}
			}
		} else if(key == DeviceProfile.keyRightSoft){
			// A right command of -2 sends nothing, but the key still counts as handled.
			if(rightCommand != -2) {
				canvas.handleCommand(rightCommand);
				if(StackCanvas.autoRepaint)
					((Canvas) canvas).repaint();
			}
		} else 
			return false;	
		return true;
	}
	
	public void paint(Graphics2 g, boolean focused, StackCanvas c) {
		
		// Set up our background
		g.setColor(0xFFFFFF);
		
		// Set up the default renderer
		g.setStyle(AppFont.SMALL_PLAIN);
		g.setColor(0x000000);
		
		if(labelRenderer == null) {
			// Baselines sit padding+1 pixels above the canvas bottom. The right label is
			// right-anchored, so its end lines up inset+padding from the right edge.
			g.drawString(leftLabel, inset+padding, c.getHeight() - padding - 1 , Graphics.LEFT|Graphics.BASELINE);
			g.drawString(rightLabel, c.getWidth() - (inset+padding), c.getHeight() - padding - 1, Graphics.RIGHT|Graphics.BASELINE);
		} else {
			// Draw the rendered values
			labelRenderer.drawText(g, leftLabel, inset+padding, c.getHeight() - padding - 1 - labelRenderer.getSpaceWidth());
			// Auto right justify
			labelRenderer.drawText(g, rightLabel, c.getWidth() - (inset+padding) - 1 - labelRenderer.measureText(rightLabel), c.getHeight() - padding - labelRenderer.getSpaceWidth());
		}	
		

	}
	
	public boolean isInteractive() {
		return active;
	}
	
	public int getHeight2() {
		// One line of the small font plus padding above and below; for example, a line height of
		// 14 and padding of 3 give 20.
		return AppFont.SMALL_PLAIN.getLineHeight() + padding * 2;
	}
}
