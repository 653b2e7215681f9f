package unnamed;

/**
 * The tables of a bitmap font: each glyph's width and x on the sheet, each row's x, top and
 * height, and the width of a space; TextRenderer draws and measures with them.
 */
public class GlyphMap {

	/**
	 * Widths are signed bytes, so a stored width above 127 reads back negative unless masked with
	 * 0xFF.
	 */
	public byte[] widths;
	public static byte[] marker = new byte[]{(byte) 'A', (byte) 'a', (byte) '0', (byte) '!', (byte) ';'}; // 0x41, 0x61, 0x30, 0x21, 0x3B
	public byte spaceWidth;
	public short[] rowHeights;
	public short[] rowTops;
	public short[] glyphX;
	public short[] rowX;
}
