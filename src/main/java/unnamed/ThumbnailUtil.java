/*
 * Scales encoded image data to a thumbnail by nearest neighbour: it draws the source once per
 * target pixel through a 1x1 clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThumbnailUtil
{
  public static Image createThumbnail(byte[] data, int maxSize)
  {
    Image src = Image.createImage(data, 0, data.length);
    int sourceWidth = src.getWidth();
    int sourceHeight = src.getHeight();

    // A landscape image is maxSize wide, any other is maxSize/2. Height keeps the aspect ratio:
    // 300x200 with 60 gives 60x40, and 200x400 gives 30x60.
    int thumbWidth = sourceWidth > sourceHeight ? maxSize : maxSize / 2;
    int thumbHeight = -1;

    Log.log(new StringBuffer().append("Source dimensions: ")
      .append(sourceWidth).append(",").append(sourceHeight)
      .toString());

    if (thumbHeight == -1) {
      // thumbHeight is always -1 here, so the height always comes from the aspect ratio.
      thumbHeight = thumbWidth * sourceHeight / sourceWidth;
    }

    Log.log(new StringBuffer().append("Thumbnail dimensions: ")
      .append(thumbWidth).append(",").append(thumbHeight)
      .toString());

    Image thumb = Image.createImage(thumbWidth, thumbHeight);
    Graphics g = thumb.getGraphics();

    // Nearest-neighbour scaling: draw the source shifted so that the sampled pixel lands in a 1x1 clip
    for (int y = 0; y < thumbHeight; y++) {
      for (int x = 0; x < thumbWidth; x++) {
        g.setClip(x, y, 1, 1);

        // Example: thumb width 60 from source width 300. At x=10, dx = 10-50 = -40, so source
        // pixel 50 lands at x 10.
        int dx = x - x * sourceWidth / thumbWidth;

        int dy = y - y * sourceHeight / thumbHeight;

        // In MIDP, anchor 20 is TOP|LEFT (16|4), so dx and dy give the image's top-left corner.
        g.drawImage(src, dx, dy, 20);
      }
    }

    return thumb;
  }
}
