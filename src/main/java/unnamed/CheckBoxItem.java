/*
 * A check box row made of a wrapped label, an optional leading icon with more icons after it, a
 * two-frame check image and an optional info arrow. `layoutContents` works out every position from
 * the shared `Layout` metrics. `setY`, `setSelectable` and `setInfoIconState` each call it, so the
 * geometry tracks those settings. `handleKey` toggles the box and can send a command, and `paint`
 * draws from the geometry that the last layout stored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CheckBoxItem extends Item2 implements Countable {

	private String label;
	private boolean checked;
	private AppFont labelStyle;
	/**
	 * Shared by all instances and loaded lazily on the first layout; its two halves hold the
	 * checked and unchecked frames side by side.
	 */
	private static Image checkImage;
	/**
	 * Command sent when the box is toggled; 0 means no command is sent.
	 */
	private int value = 0;
	private int iconId;
	private boolean hasIcon;
	private int iconY;
	private int imageX;
	private int imageY;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Returned by `getCount` and set only through `setSelectionMode`.
	 */
	private int selectionMode = 1;
	/**
	 * A value of 0 hides the info arrow; any other value is also the command sent when the arrow
	 * is activated.
	 */
	private int infoIconState = 0;
	private int infoIconX;
	/**
	 * Extra icon ids, drawn after the main icon only when `hasIcon` is true.
	 */
	private Vector iconList;
	private boolean selectable;
	private boolean enabled = true;
	private ItemLine innerLayout;

	public CheckBoxItem(String label) {
		this.label = label;
		// This constructor leaves `iconId` at 0 and `hasIcon` false, and uses the bold style.
		labelStyle = AppFont.SMALL_BOLD;
	}

	public CheckBoxItem(int icon, String label) {
		this.label = label;
		this.iconId = icon;
		// An icon id of -1 means no icon.
		this.hasIcon = (this.iconId != -1);
		labelStyle = AppFont.SMALL_PLAIN;
	}

	public void setY(int value) {
		super.setY(value);
		// Layout runs first because the label is centred using the height it sets. For example, a
		// 30 pixel row with a 14 pixel label places the label at y + 8.
		layoutContents();
		if (innerLayout != null) {
			innerLayout.setY(value + (getHeight2() - innerLayout.getHeight2() >> 1));
		}
	}

	public void setHeight(int value) {
		// Odd heights are rounded up, so 23 becomes 24, which keeps the halving used for vertical
		// centring exact.
		if (value % 2 == 1) {
			value++;
		}
		super.setHeight(value);
	}

	private void layoutContents() {
		if (checkImage == null) {
			checkImage = ImageCache.getInstance().loadImage("/res/check_boxes.png");
		}

		// The overridden `setX` also moves any existing label; the label's final x is set at the
		// end of this method.
		setX(Layout.halfWidth);
		setWidth(Layout.margin);
		// Half the image width, because the file holds both frames side by side.
		imageWidth = checkImage.getWidth() >> 1;
		imageHeight = checkImage.getHeight();
		// The label's width starts as the row width minus the check frame and three gaps of
		// `Layout.height`.
		int availableLabelWidth = getWidth2() - imageWidth - 3 * Layout.height;

		// With no info arrow and no selectable state, the box sits one gap from the right edge.
		// Otherwise it moves in by three gaps and the label loses two more.
		if (infoIconState == 0 && !selectable) {
			imageX = getX() + getWidth2() - imageWidth - Layout.height;
		} else {
			imageX = getX() + getWidth2() - imageWidth - 3 * Layout.height;
			availableLabelWidth -= 2 * Layout.height;
		}

		// The row is as tall as the taller of the label line and the check image (and the tab icon
		// when there is one), plus one gap.
		int height = Math.max(labelStyle.getLineHeight(), imageHeight);

		if (hasIcon) {
			setHeight(Math.max(height, TabIcons.getTabHeight()) + Layout.height);
			iconY = (getY() + ((getHeight2() - TabIcons.getTabHeight()) >> 1));
		} else {
			setHeight(height + Layout.height);
		}

		// Centres the check image vertically; images with an even height are moved down one more
		// pixel.
		imageY = getY() + (getHeight2() - checkImage.getHeight() >> 1);

		if (checkImage.getHeight() % 2 == 0) {
			imageY++;
		}

		// Although the name says x, this value is computed from the row's y and height. It centres
		// an arrow `Layout.maxExtent` pixels tall.
		infoIconX = (getY() + (getHeight2() - Layout.maxExtent >> 1));

		/* Layout the contents */
		int labelX = Layout.halfWidth + Layout.height;
		// A leading icon moves the label right by one icon plus one gap, and narrows it by the
		// same amount.
		if (hasIcon) {
			labelX += TabIcons.getTabHeight() + Layout.height;
			availableLabelWidth = availableLabelWidth - TabIcons.getTabHeight() - Layout.height;
		}
		// A new label line is built on every layout, so changes to `label` or `labelStyle` show
		// after the next layout.
		innerLayout = new ItemLine(availableLabelWidth, new Object[]{new Object[]{label, labelStyle}}, 2);

		if (iconList != null) {
			int numIcons = iconList.size();
			availableLabelWidth -= numIcons * TabIcons.getTabHeight() + numIcons * Layout.height;
			// Each extra icon moves the label right by one icon width plus one gap.
			labelX += numIcons * (TabIcons.getTabHeight() + Layout.height);
		}
		innerLayout.setX(labelX);
	}

	public void setX(int value) {
		super.setX(value);
		if (innerLayout != null) {
			innerLayout.setX(value);
		}
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		layoutContents();
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setInfoIconState(int state) {
		this.infoIconState = state;
		layoutContents();
	}

	public boolean hasInfoIcon() {
		return this.infoIconState != 0;
	}

	public void setSelectionMode(int mode) {
		selectionMode = mode;
	}

	public int getCount() {
		return selectionMode;
	}

	public void addIcon(int iconId) {
		if (iconList == null) {
			iconList = new Vector();
		}
		iconList.addElement(new Integer(iconId));
	}

	public boolean isInteractive() {
		return enabled;
	}

	public boolean handleKey(int keyCode, int action, StackCanvas canvas) {
		if (!enabled) {
			return false;
		}

		// Action 8 toggles the box unless the key code is 53, then sends `value` as a command when
		// it is nonzero.
		if (action == 8 && keyCode != 53) {
			setChecked(!checked);
			if (0 != value) {
				App.canvas.handleCommand(value);
			}
			return true;
		}

		// Action 5 opens the info arrow's command when the arrow is shown and the key code is not
		// 54. The method returns false when neither case applies, so the caller can handle the
		// key.
		if (infoIconState != 0 && action == 5 && keyCode != 54) {
			canvas.handleCommand(infoIconState);
			return true;
		}
		return false;
	}

	public void paint(Graphics2 g, boolean selected, StackCanvas canvas) {
		int labelX;

		labelX = getX() + Layout.height;
		g.setStyle(labelStyle);

		// draw the background if this item is selected or checked
		if (selected) {
			// A selected row gets a filled highlight with white text; a checked row that is not
			// selected gets a light grey fill with black text.
			g.setColor(0x5D10C9);
			g.fillRect(getX(), getY() + 1, getWidth2(), getHeight2() - 2);
			g.setColor(0xFFFFFF);
		} else if (checked) {
			g.setColor(0xDBDBDB);
			g.fillRect(getX(), getY() + 1, getWidth2(), getHeight2() - 2);
			g.setColor(0x000000);
		} else {
			g.setColor(0x000000);
		}

		// grey out disabled items
		if (!enabled) {
			// Grey text for disabled rows replaces whichever text colour was chosen above.
			g.setColor(0xBEBEBE);
		}

		if (hasIcon) {
			// Extra icons are drawn only inside this branch, so they never appear on rows without
			// a main icon.
			TabIcons.draw(iconId, g, labelX, iconY, 20);
			labelX += TabIcons.getTabHeight() + Layout.height;

			if (iconList != null) {
				Enumeration iconEnum = iconList.elements();
				while (iconEnum.hasMoreElements()) {
					TabIcons.draw(((Integer) iconEnum.nextElement()).intValue(), g, labelX, iconY, 20);
					labelX += TabIcons.getTabHeight() + Layout.height;
				}
			}
		}

		innerLayout.paint(g, selected, canvas);

		// draw the checked or unchecked half of the check box image
		g.setClip(imageX, imageY, imageWidth, imageHeight);

		if (checked) {
			g.drawImage(checkImage, imageX, imageY, 20);
		} else {
			g.drawImage(checkImage, imageX - imageWidth, imageY, 20);
		}

		// The clip is widened again before the info arrow is drawn.
		g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);

		// draw the item info arrow
		if (infoIconState != 0) {
			if (selected) {
				g.setColor(0xFFFFFF);
			} else {
				g.setColor(0x000000);
			}

			// The arrow is drawn one gap to the right of the check box, white on a selected row
			// and black otherwise.
			ImageUtil.drawTriangle(g, imageX + imageWidth + Layout.height, infoIconX, Layout.height, Layout.maxExtent, false);
		}
	}

	public void setEnabled(boolean flag) {
		enabled = flag;
	}
}
