package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Provides the application with consistent fonts and information about the fonts.
 */
public class AppFont {
	
	/**
	 * All instances are built once, when the class loads, so each font is measured only once.
	 */
	public static final AppFont SMALL_PLAIN = new AppFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	public static final AppFont SMALL_BOLD = new AppFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
	public static final AppFont SMALL_UNDERLINED= new AppFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
	public static final AppFont MEDIUM_PLAIN= new AppFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
	public static final AppFont LARGE_PLAIN = new AppFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
	
	private int whitespaceAbove;
	private int whitespaceBelow;
	/**
	 * Real font height, from the topmost pixel to the bottom of the descenders.
	 */
	private int fontHeight;
	/**
	 * Height of the descenders.
	 */
	private int descenderHeight;
	/**
	 * Number of pixels from the top of the line to where the base of non-descender glyphs sit.
	 * Think of the line which all letters lean on.
	 */
	private int baseline;
	private int capitalHeight;
	/**
	 * Complete line height.
	 */
	private int lineHeight;
	
	private Font font;
	
	public Font getFont() {
		return font;
	}

	/**
	 * Complete line height.
	 * fontHeight plus the whitespace above.
	 */
	public int getLineHeight() {
		return lineHeight;
	}

	public int getCapitalHeight() {
		return capitalHeight;
	}

	public int getDescenderHeight() {
		return descenderHeight;
	}

	/**
	 * Number of pixels from  the top of the line to where the base of
	 * non-descender glyphs sit. Think of the line which all letters lean on.
	 */
	public int getBaseline() {
		return baseline;
	}

	protected int getWhitespaceAbove() {
		return whitespaceAbove;
	}

	/**
	 * Real font height, from the topmost pixel to the bottom of the descenders.
	 * @return the fontHeight
	 */
	public int getFontHeight() {
		return fontHeight;
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}
	
	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	
	/**
	 * Every metric comes from ImageUtil measuring the rendered font, which is why the logs call
	 * font.getHeight "bogus".
	 */
	private AppFont(Font font) {
		this.font = font;

		whitespaceAbove = ImageUtil.getLineSpacing(font);
		whitespaceBelow = ImageUtil.getLeading(font);
		fontHeight = ImageUtil.getAscent(font);
		descenderHeight = ImageUtil.getDescent(font);
		// Example: fontHeight 14 with descenderHeight 3 puts the baseline 11 pixels below the top.
		baseline = fontHeight - descenderHeight; // the last number represents the descenders
		capitalHeight = ImageUtil.countGlyphs(font, "M");
		// The whitespace below is measured and logged but left out of the line height.
		lineHeight = fontHeight + whitespaceAbove;
		

		Log.log("Superfluous whitespace above rendered real font: "
				+ whitespaceAbove);
		Log.log("Superfluous whitespace below rendered real font: "
				+ whitespaceBelow);
		Log.log("Real font height, topmost pixel to bottom of descenders: "
				+ fontHeight);
		Log.log("Real font's descender's height: " + descenderHeight);
		Log.log("Bogus reported font.getHeight: " + font.getHeight());
	}
}
