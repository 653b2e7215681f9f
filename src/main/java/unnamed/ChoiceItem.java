/*
 * A focusable menu row that draws an icon, a wrapped text line and a trailing arrow between two
 * vertical border lines, and turns a fire or right key press into its command id sent to the
 * canvas. The constructor builds the text line before it calls setX, so the setX override can move
 * the text along with the row. setY then centres the text vertically inside the row height.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ChoiceItem extends Item2 {
	private int iconId;
    private int commandId;
	private ItemLine textList;

    public ChoiceItem(int iconId, String text, int commandId) {
  	    setWidth(Layout.margin);
		this.iconId=iconId;
		this.commandId = commandId;
 	    // The text width takes away two icon heights and two Layout.width paddings, which leaves
 	    // room for the left icon and the right arrow.
 	    textList = new ItemLine(getWidth2()-((TabIcons.getTabHeight()<<1)+(Layout.width<<1)) ,new Object[]{new Object [] {text, AppFont.SMALL_PLAIN}}, 2);
 	    setX(Layout.halfWidth);
        // The height is the largest of one small text line plus padding, one icon plus padding,
        // and the wrapped text's own height, so longer wrapped text makes the row taller.
        setHeight(Math.max(Math.max(AppFont.SMALL_PLAIN.getLineHeight()+Layout.width, TabIcons.getTabHeight()+Layout.width), textList.getHeight2()));
    }

	public void setX (int x) {
		super.setX(x);
		// The null check lets setX run before the constructor has built textList.
		if(textList!= null) {
			textList.setX(x+Layout.width+TabIcons.getTabHeight()); 			
		}
	}

	public void setText(String s) {
		textList.setItems(new Object[]{new Object[]{s,AppFont.SMALL_PLAIN}});
	}

	public void setY(int y) {
        super.setY(y);
        if(textList != null) {
			// Centres the text in the row. Example: a row height of 30 and a text height of 12 put
			// the text at y+9.
			textList.setY(y+((getHeight2()-textList.getHeight2())>>1));            
        }
    }

    public boolean isInteractive() {
        return true;
    }

    public boolean handleKey(int keyCode, int type, StackCanvas canvas) {
	    // A FIRE or RIGHT action sends the command, unless it came from the numeric 5 or 6 key,
	    // which returns false unhandled. Every other action is also left unhandled.
	    switch (type) {
	    	case Canvas.FIRE:
				if(keyCode==Canvas.KEY_NUM5) return false;
				break;
            case Canvas.RIGHT:
	    		if(keyCode==Canvas.KEY_NUM6)   return false;
	    		break;
            default:
                return false;
	    }
        canvas.handleCommand(commandId);		
        return true;
    }

    public void paint(final Graphics2 g, boolean focused, StackCanvas canvas) {
        g.setColor(0xAA87E5);
        g.drawLine(getX(), getY(), getX(), getY()+getHeight2());
        g.drawLine(getX()+getWidth2()-1, getY(), getX()+getWidth2()-1, getY()+getHeight2());    	
	    // A focused row gets a filled background 2 pixels inside the border and a different
	    // drawing colour. The arrow icon id also changes with focus.
	    if (focused) {
	        g.setColor(0x5D10C9);    	
	        g.fillRect(getX()+2, getY()+2, getWidth2()-4, getHeight2()-4);
	        g.setColor(0xFFFFFF);            	
		}
        else {
            g.setColor(0x000000);
        }
        TabIcons.draw(iconId, g, getX()+(Layout.width>>1), getY()+(getHeight2()>>1) , Graphics.LEFT|Graphics.VCENTER);
        textList.paint(g,focused,canvas);
        //draw arrow
        TabIcons.draw(focused?108:107,g,getX()+getWidth2()-Layout.width,getY()+(getHeight2()>>1),Graphics.RIGHT|Graphics.VCENTER);        
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }


}
