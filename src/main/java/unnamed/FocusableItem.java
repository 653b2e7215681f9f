/*
 * A menu item that is disabled when it is built and keeps a `focused` flag equal to the `selected`
 * value of its most recent paint.
 */
package unnamed;

/**
 * A menu item that remembers whether it is currently selected.
 */
public class FocusableItem extends MenuItem {

	private boolean focused;

	public FocusableItem(int icon, String leftText, String rightText, int normalImage) {
		super(icon, leftText, rightText, normalImage);
		this.setEnabled(false);
	}

	public void paint(Graphics2 g, boolean selected, StackCanvas canvas) {
		if (selected && !focused) {
			focused = true;
		} else {
			if (!selected && focused) {
				focused = false;
			}
		}
		super.paint(g, selected, canvas);
	}
}
