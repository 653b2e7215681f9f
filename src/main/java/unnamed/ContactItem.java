/*
 * A focusable list row for one IM contact, built from the contact record and the statistics the
 * contact list returns for it. buildRow assembles a five-part heading (tab icon, name, label,
 * hint, last-activity time) into a wide ItemLine, plus a narrower one when unreadCount is
 * positive. paint chooses between the two lines by focus and draws the count and a triangle.
 * getCount packs the row's state into bit flags.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class ContactItem extends Item2 implements Countable {
	private ImContact contactRecord;
	private Object[] details;
	private ItemLine mainLine;
	private ItemLine countLine;
	private int index;
	private int unreadCount;
	private boolean selected;
	private boolean focused;
	private Object[] lineData;
	private static Integer activeColor;
	private static Integer inactiveColor;


	public ContactItem( int index, ImContact contactRecord ) {
		this.index = index;
		this.contactRecord = contactRecord;
		details = App.messenger.contactList.getStats( contactRecord );
		activeColor = new Integer( 16411136 );
		inactiveColor = new Integer( 0 );
		buildRow();
	}


	public void setFocused( boolean focused ) {
		this.focused = focused;
	}


	public void setSelected( boolean selected ) {
		this.selected = selected;
	}


	public void buildRow() {
		Object[] heading = new Object[5];
		heading[0] = new int[]{ TabIcons.getTabIndexFor( contactRecord ), TabIcons.getTabIconFor( contactRecord ) };
		// lineData is kept as a field and placed in the heading, so paint can swap element 2, the
		// name color, without rebuilding the row.
		lineData = new Object[]{ contactRecord.displayText(), AppFont.SMALL_BOLD, ( contactRecord.isTerminal() ? activeColor : inactiveColor ) };
		heading[1] = lineData;
		heading[2] = new Object[]{ "(" + contactRecord.label + ")", AppFont.SMALL_PLAIN };
		heading[3] = new Object[]{ contactRecord.hint, AppFont.SMALL_PLAIN };
		// When details is null, no time is shown, and countLine and unreadCount keep their earlier
		// values.
		if ( details != null ) {
			long timestamp = ContactManager.getTimestamp( details );
			if ( timestamp > 0L ) {
				heading[4] = new Object[]{ TimeFormat.formatTimeOrDate( timestamp, true ), AppFont.SMALL_BOLD };
			}
			unreadCount = ContactManager.getHitCount( details );
			if ( unreadCount > 0 ) {
				// The count line is 3 * Layout.height narrower than the main line, which leaves
				// room for paint to draw the number at 3 * Layout.height from the right edge.
				countLine = new ItemLine( Layout.margin - 6 * Layout.height, heading, 2 );
			}
			else {
				countLine = null;
			}
		}
		// The main line is created once and then refilled, so later rebuilds reuse the same
		// object.
		if ( mainLine == null ) {
			mainLine = new ItemLine( Layout.margin - 3 * Layout.height, heading, 2 );
		}
		else {
			mainLine.setItems( heading );
		}
		// The extra Layout.height gives half a unit of padding above and below the line, matching
		// the offsets in setX and setY.
		setHeight( mainLine.getHeight2() + Layout.height );
		setX( Layout.halfWidth );
		setWidth( Layout.margin );
	}


	public void setX( int x ) {
		super.setX( x );
		mainLine.setX( x + ( Layout.height >> 1 ) );
		if ( countLine != null ) {
			countLine.setX( x + ( Layout.height >> 1 ) );
		}
	}


	public void setY( int y ) {
		super.setY( y );
		mainLine.setY( y + ( Layout.height >> 1 ) );
		if ( countLine != null ) {
			countLine.setY( y + ( Layout.height >> 1 ) );
		}
	}


	public boolean isInteractive() {
		return true;
	}


	public boolean handleKey( int keyCode, int gameAction, StackCanvas c ) {
		// The row's index is sent as a command on FIRE unless the key code is 53
		// (Canvas.KEY_NUM5), or on RIGHT unless it is 54 (Canvas.KEY_NUM6).
		if ( !( gameAction != Canvas.FIRE || keyCode == 53 ) || ( keyCode != 54 && gameAction == Canvas.RIGHT ) ) {
			c.handleCommand( index );
			return true;
		}
		return false;
	}


	public void paint( Graphics2 g, boolean focused, StackCanvas c ) {
		if ( focused ) {
			g.setColor( 5967814 );
			g.fillRect( getX(), getY(), width, height );
			g.setColor( 16777215 );
			// Writing into lineData changes the name color in the shared heading used by both
			// lines.
			lineData[2] = new Integer( 16777215 );
		}
		else {
			g.setColor( 0 );
			if ( contactRecord.isTerminal() ) {
				lineData[2] = activeColor;
			}
			else {
				lineData[2] = inactiveColor;
			}
		}
		// the narrower line leaves room for the unread count when not focused
		if ( focused || countLine == null ) {
			mainLine.paint( g, focused, c );
			if ( countLine != null ) {
				countLine.resetScroll();
			}
		}
		else {
			countLine.paint( g, focused, c );
			mainLine.resetScroll();
		}
		if ( !focused ) {
			if ( unreadCount > 0 ) {
				g.setStyle( AppFont.SMALL_PLAIN );
				g.drawString( "" + unreadCount, getX() + getWidth2() - Layout.height * 3, getY() + ( getHeight2() >> 1 ), 10 );
			}
			g.setColor( 6908265 );
		}
		// The triangle sits 2 * Layout.height from the right edge and is drawn in whichever color
		// was set above.
		ImageUtil.drawTriangle( g, getX() + getWidth2() - ( Layout.height << 1 ), getY() + ( Layout.height >> 1 ), -1, mainLine.getHeight2(), false );
	}


	public int getCount() {
		// Bits: 4 if either low priority bit is set, else 8; 0x10 always; 2 for a terminal
		// contact; and, when focused, 0x80 if selected or 0x40 if not.
		int i = MenuScreen.DEFAULT_FLAG.intValue();
		// For example, priority 1, not terminal, focused and not selected gives DEFAULT_FLAG | 4 |
		// 0x10 | 0x40.
		i |= ( ( contactRecord.priority & 3 ) > 0 ? 4 : 8 );
		i |= 0x10;
		if ( contactRecord.isTerminal() ) {
			i |= 2;
		}
		if ( focused ) {
			i |= ( selected ? 0x80 : 0x40 );
		}
		return i;
	}

}
