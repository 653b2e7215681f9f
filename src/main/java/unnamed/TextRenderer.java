/*
 * Draws and measures text with either a bitmap glyph sheet or a system font. In glyph mode each
 * supported character is drawn by clipping to its cell and drawing the whole sheet shifted so that
 * cell lands at the pen. measureText uses the same character classes and widths, so its result
 * matches how far drawText advances.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    private Image glyphImage;
    private GlyphMap glyphMap;
    private Font font;
    private boolean useSystemFont;

    public void drawText(Graphics2 g, String str, int x, int y) {
        if (!useSystemFont) {
            int offset = 0;
            for (int i = 0; i < str.length(); i++) {
                // Glyph row chosen by character class; -1 means not drawn.
                int index = -1;
                char c = str.charAt(i);
                // Chars above 'z' and controls below space get no row and add no width; a-z use
                // row 1, A-Z and [ to ` row 0, : to @ row 4, digits row 2, and ! to / row 3.
                if (c <= 'z') {
                    if (c > '`') {
                        index = 1;
                    } else if (c > '@') {
                        index = 0;
                    } else if (c > '9') {
                        index = 4;
                    } else if (c > '/') {
                        index = 2;
                    } else if (c > ' ') {
                        index = 3;
                    } else if (c == ' ') {
                        // A space advances the pen by glyphMap.spaceWidth pixels without drawing.
                        offset += glyphMap.spaceWidth;
                    }
                }
                if (index != -1) {
                    // The caller's clip is saved here and restored after each glyph.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipW = g.getClipWidth();
                    int clipH = g.getClipHeight();

                    g.setClip(x + offset, y, glyphMap.widths[c], glyphMap.rowHeights[index]);
                    // Anchor 20 is TOP|LEFT; the sheet is shifted left by the glyph's x within its
                    // row plus the row's x, and up by the row's top.
                    g.drawImage(glyphImage, x + offset - glyphMap.glyphX[c] - glyphMap.rowX[index], y - glyphMap.rowTops[index], 20);
                    // widths is indexed by the char code itself, e.g. widths['b'].
                    offset += glyphMap.widths[c];

                    g.setClip(clipX, clipY, clipW, clipH);
                }
            }
        } else {
            // The system font path resets the clip to 0,0 by screenHeight and screenWidth before
            // drawing.
            g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
            g.drawString(str, x, y, 20);
        }
    }

    public int measureText(String str) {
        int total = 0;
        if (useSystemFont) {
            total = font.stringWidth(str);
        } else {
            int extra = 0;
            for (int i = 0; i < str.length(); i++) {
                int index = -1;
                char c = str.charAt(i);
                if (c <= 'z') {
                    if (c > '`') {
                        index = 1;
                    } else if (c > '@') {
                        index = 0;
                    } else if (c > '9') {
                        index = 4;
                    } else if (c > '/') {
                        index = 2;
                    } else if (c > ' ') {
                        index = 3;
                    } else if (c == ' ') {
                        // Spaces add to extra, which joins total at the end, as wide as drawText
                        // advances past them.
                        extra += glyphMap.spaceWidth;
                    }
                }
                if (index != -1) {
                    total += glyphMap.widths[c];
                }
            }
            total += extra;
        }
        return total;
    }

    public byte getSpaceWidth() {
        if (!useSystemFont) {
            return glyphMap.spaceWidth;
        }
        return (byte) font.stringWidth(" ");
    }
}
