/*
 * Drawing and font-measuring helpers for MIDP images. Font metrics come from rendering a template
 * string off-screen and scanning pixels row by row. Top padding is the number of blank rows above
 * the first inked pixel, and the inked height is the run of rows that contain ink. Other helpers
 * build gradient and checkerboard images, turn key-coloured pixels transparent, and draw framed
 * shapes. The static initialiser replaces the colour constants with values read back from a test
 * image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtil {

    static public int blackArgb = 0xFF000000 | 0x00000000;
    static public int rgbMask = 0x00000000 | 0x00FFFFFF;
    static public int keyColor = 0x00000000 | 0x00FF00FF;
    static public int blankColor = 0x00000000 | 0x00000000;
    static public int whiteColor = 0x00000000 | 0x00FFFFFF;
    static {
        // check for the actual key color if color shifts happen
        Image keyTest = Image.createImage(1, 3);
        Graphics graphics = keyTest.getGraphics();
        graphics.setColor(getKeyColor());
        graphics.fillRect(0,0,1,1);
        graphics.setColor(blankColor);
        graphics.fillRect(1,0,1,1);
        graphics.setColor(whiteColor);
        graphics.fillRect(2,0,1,1);
        // Masking with rgbMask drops alpha, so later comparisons look only at the RGB part read
        // back from the device.
        int[] rgb = new int[3];
        keyTest.getRGB(rgb, 0, keyTest.getWidth(), 0, 0,
                keyTest.getWidth(), keyTest.getHeight());
        keyColor = rgb[0] & rgbMask;
        blankColor = rgb[1] & rgbMask;
        whiteColor = rgb[2] & rgbMask;

        keyTest = null;
        graphics = null;
    }

    public static int getAscent(Font font) {
        return countGlyphs(font, "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm");
    }

    /**
     * Counts consecutive rows holding a non-white pixel, starting at the first inked row. A hit
     * jumps to the next row, and a row that reaches its end with no ink stops the scan, so the
     * result is the ink's height in rows.
     */
    public static int countGlyphs(Font font, String glyphs) {
        int width = font.stringWidth(glyphs);
        int[] rgb = renderToPixels(font, glyphs);
        int topPadding = getTopPadding(font, glyphs);
        int count = 0;
        for (int i = topPadding*width; i < rgb.length; i++) {
            // same line loop
            if ((rgb[i] & rgbMask) != rgbMask) {
                count++;
                int offset = i % width;
                i += width-offset;
            }
            // end of that line with glyphs
            else if (0 == (i+1) % width) {
                break;
            }
        }
        return count;
    }

    private static int[] renderToPixels(Font font, String text) {
        Image image = Image.createImage(font.stringWidth(text), font.getHeight());
        Graphics graphics = image.getGraphics();
        graphics.setFont(font);
        graphics.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[image.getWidth()*image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(),
                image.getHeight());
        return rgb;
    }

    public static int getDescent(Font font) {
        return getAscent(font) - countGlyphs(font, "Milf");
    }

    public static int getLineSpacing(Font font) {
        return getTopPadding(font, "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm");
    }

    public static int getTopPadding(Font font, String template) {
        int[] rgb = renderToPixels(font, template);
        int width = font.stringWidth(template);
        return countBlankRowsAbove(rgb, width);
    }

    private static int countBlankRowsAbove(int[] image, int width) {
        for (int i = 0; i < image.length; i++) {
            if ((image[i] & rgbMask) != whiteColor) {
                // Returns the row index of the first pixel that is not white; for example, width
                // 40 with first ink at index 85 gives 2 blank rows. A fully white image throws.
                return i/width;
            }
        }
        throw new IllegalStateException("CactusImageUtil.countSuperfluousPixelsAbove(int[],int): No rendered string found!");
    }

    public static int getLeading(Font font) {
        return getBottomPadding(font, "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm");
    }

    public static int getBottomPadding(Font font, String template) {
        int glyphs = countGlyphs(font, template);
        int padding = getTopPadding(font, template);

        // Rows left below the ink; for example, height 16, top padding 2 and ink height 12 leave
        // 2.
        return font.getHeight() - glyphs - padding;
    }

    public static Image createGradientImage(int width, int height, int[] colors, int orientation) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();

        // orientation 1 draws horizontal lines stepping down the height
        int length = (orientation == 1?
                height:width);
        // Each colour pair gets a block of length/(n-1) lines plus the remainder, so at least two
        // colours are needed; one colour divides by zero. For 100 lines and 3 colours each block
        // is 50.
        int blockLength = length / (colors.length-1) + length%(colors.length-1);
        int currentIndex = 0;
        for (int i = 0; i < length; i++) {
            if (i % blockLength == 0) currentIndex++;
            graphics.setColor(blendColors(colors[currentIndex-1], colors[currentIndex],
                    100*(blockLength-i%blockLength)/blockLength));
            if (orientation == 1) {
                graphics.drawLine(0, i, width, i);
            } else {
                graphics.drawLine(i, 0, i, height);
            }
        }
        return image;
    }

    public static Image createCheckerImage(int width, int height, int color) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(getKeyColor());
        graphics.fillRect(0,0,width,height);
        graphics.setColor(color);
        // Every other column is painted, shifted by one on odd rows, giving a checkerboard over
        // the key colour that makeTransparent then clears.
        for (int i = 0; i < width; i+=2) {
            for (int j = 0; j < height; j++) {
                graphics.fillRect(i+j%2, j, 1, 1);
            }
        }
        return makeTransparent(image, width, height);
    }

    public static int getKeyColor() {
        return keyColor;
    }

    public static Image applyColorKeyMask(Image maskImage, Image sourceImage) {
        int width = maskImage.getWidth();
        int height = maskImage.getHeight();
        int[] maskRgb = new int[width*height];
        int[] sourceRgb = new int[width*height];
        maskImage.getRGB(maskRgb, 0, maskImage.getWidth(), 0, 0, 
                maskImage.getWidth(), maskImage.getHeight());
        sourceImage.getRGB(sourceRgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < maskRgb.length; i++) {
            // Any pixel matching the key colour in the mask becomes fully transparent in the
            // source; a source larger than the mask gives its top-left part of the mask's size.
            if ((maskRgb[i] & rgbMask) == keyColor) {
                sourceRgb[i] = 0;
            }
        }
        return Image.createRGBImage(sourceRgb, width, height, true);
    }

    public static Image makeTransparent(Image src, int width, int height) {
        // Pixels are read with src's own stride but rebuilt with the given width and height, so
        // these are expected to match src's size.
        int[] rgb = new int[width*height];
        src.getRGB(rgb, 0, src.getWidth(), 0, 0,
                src.getWidth(), src.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & rgbMask) == keyColor) {
                rgb[i] = 0;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);

    }

    private static int blendColors(int a, int b, int diff) {
        // diff is the percentage weight of a; each channel is mixed separately and alpha is
        // dropped. For a=0xFF0000, b=0x0000FF and diff 50, red and blue both become 127.
        int red = ((((a>>16)&0xFF)*diff+((b>>16)&0xFF)*(100-diff))/100)<<16;
        int green = ((((a>>8)&0xFF)*diff+((b>>8)&0xFF)*(100-diff))/100)<<8;
        int blue = ((((a>>0)&0xFF)*diff+((b>>0)&0xFF)*(100-diff))/100);
        return red | green | blue;
    }

    public static void drawCornerFrame(Graphics2 graphics, int x, int y, int width, int height) {
        
        // The two overlapping rectangles leave only the four corner pixels unpainted.
        graphics.fillRect(x+1, y, width-2, height);
        graphics.fillRect(x, y+1, width, height-2);
    }
 
    public static void drawRoundedFrame(Graphics2 graphics, int x, int y, int width, int height) {
        // Straight edges with single pixels set inward at each corner form a rounded outline.
        graphics.drawLine(x+1, y, x+width-2, y);
        graphics.drawLine(x+1, y+1, x+1, y+1);
        graphics.drawLine(x+width-1, y+1, x+width-1, y+1);
        graphics.drawLine(x, y+1, x, y+height-2);
        graphics.drawLine(x+width, y+1, x+width, y+height-2);
        graphics.drawLine(x+1, y+height-1, x+1, y+height-1);
        graphics.drawLine(x+width-1, y+height-1, x+width-1, y+height-1);
        graphics.drawLine(x+1, y+height, x+width-2, y+height);
 
     }

    public static void drawTriangle(Graphics2 graphics, int x, int y, int width, int height, boolean flip) {
        // An odd height is reduced by one so the apex lands on a whole pixel. The triangle is half
        // as wide as it is tall and points right unless flip points it left; height 9 becomes 8
        // with width 4.
        if (height%2 == 1) height--;
        int halfHeight = height / 2;
        if (!flip) {
            graphics.fillTriangle(x, y, x, y+height, x+halfHeight, y+height/2);
        } else {
            graphics.fillTriangle(x+halfHeight, y, x+halfHeight, y+height, x, y+height/2);
        }
    }

    public static int half(int x) {
        // For example, half(7) and half(6) both return 3.
        if (x % 2 == 1) x--;
        return x / 2;
    }

 
}
