/*
 * A scrolling list that, after the base plane has handled a key, expands the focused MessageItem
 * and collapses the MessageItems directly above and below it. It then scrolls to keep the focus in
 * frame and requests a repaint. Only the neighbours at focus-1 and focus+1 are collapsed. The
 * bounds checks keep those lookups inside 0..size()-1.
 */
package unnamed;

public class FocusTrackingList extends ScrollingObjectPlane {

	public FocusTrackingList(int w, int h, int x, int y) {
		super(w, h, x, y);
	}

	public boolean handleKey(int key, int type, StackCanvas canvas) {
		boolean handled = super.handleKey(key, type, canvas);
		if(size()>0) {
			if(itemAt(getFocus()) != null && itemAt(getFocus()).current instanceof MessageItem) {
				MessageItem t1 = ((MessageItem) (itemAt(getFocus()).current));
				t1.setExpanded(true);
			}
			if(getFocus()>0 && itemAt(getFocus()-1) != null && itemAt(getFocus()-1).current instanceof MessageItem) {
				MessageItem t2 = ((MessageItem) (itemAt(getFocus()-1).current));
				t2.setExpanded(false);
			}
			if(getFocus()<size()-1 && itemAt(getFocus()+1) != null && itemAt(getFocus()+1).current instanceof MessageItem) {
				MessageItem t2 = ((MessageItem) (itemAt(getFocus()+1).current));
				t2.setExpanded(false);
			}
			// have to make sure we are still in frame
			ensureVisible();
			// And repaint
			App.renderer.requestRepaint();				
		}
		return handled;
	}
}
