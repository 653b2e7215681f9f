/*
 * Derives shared layout sizes once, when the class loads, from the small font's glyph widths, the
 * screen height and the tab height.
 */
package unnamed;

public class Layout {
	
	
	/**
	 * Odd widths are rounded up to even, e.g. 7 becomes 8, so the shifts below halve exactly.
	 */
	public static int width = (AppFont.SMALL_PLAIN.stringWidth("m") % 2 == 0) ? AppFont.SMALL_PLAIN.stringWidth("m") : AppFont.SMALL_PLAIN.stringWidth("m") + 1;
	public static int height = (AppFont.SMALL_PLAIN.stringWidth("x") % 2 == 0) ? AppFont.SMALL_PLAIN.stringWidth("x") : AppFont.SMALL_PLAIN.stringWidth("x") + 1;
	public static int margin = DeviceProfile.screenHeight - width;
	
	public static int halfWidth = width >> 1;
	public static int halfHeight = height >> 1;
	public static int maxExtent = Math.max(AppFont.SMALL_BOLD.getFontHeight(), TabIcons.getTabHeight());
}
