/*
 * Draws a profile card with a framed photo on the left, using a bundled preview image when none is
 * set, and title, subtitle and footer text to its right. The constructor fixes all geometry once:
 * the height, the photo box, the text width and the three text positions, and it truncates the
 * texts to fit. setPhoto therefore only swaps the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Item that represents a profile 
 */
public class ProfileItem extends Item2 {
  private String title;
  private String subtitle;
  private String footer;
  private Image photo;
  private Image defaultPhoto;
  private int titleY;
  private int subtitleY;
  private int footerY;
  private int photoWidth;
  private int photoHeight;
  
  public ProfileItem(String title, String subtitle, String footer, Image photo) {
    this.photo = photo;
    defaultPhoto = ImageCache.getInstance().loadImage("/res/profile_photo_preview.png");
    setWidth(Layout.margin);
    // Height is the larger of the preview height plus Layout.height and three bold lines plus
    // twice Layout.height, e.g. a 40 pixel preview, 14 pixel lines and Layout.height 4 give
    // max(44, 50) = 50.
    setHeight(Math.max(defaultPhoto.getHeight() + Layout.height,
                       AppFont.SMALL_BOLD.getLineHeight() * 3
                       + (Layout.height << 1)));

    photoWidth  = defaultPhoto.getWidth();
    // The photo box leaves Layout.height free, split above and below, since paint offsets it by
    // Layout.height >> 1.
    photoHeight = getHeight2() - Layout.height;
    
    // set title, subtitle and footer
    int textWidth = getWidth2() - (photoWidth + (Layout.height << 1) + (Layout.height >> 1));
    // Text lines are centered at a quarter, a half and three quarters of the height, e.g. height
    // 50 gives 12, 25 and 38.
    titleY = getHeight2() >> 2;
    subtitleY = getHeight2() >> 1;
    footerY = getHeight2() - (getHeight2() >> 2);
    // truncate title
    this.title = (AppFont.SMALL_BOLD.stringWidth(title) > textWidth)
        ? TextUtils.truncate(title, AppFont.SMALL_BOLD.getFont(), textWidth)
        : title;
    // truncate subtitle
    this.subtitle = (AppFont.SMALL_PLAIN.stringWidth(subtitle) > textWidth)
        ? TextUtils.truncate(subtitle, AppFont.SMALL_PLAIN.getFont(), textWidth)
        : subtitle;
    // truncate footer
    this.footer = (AppFont.SMALL_BOLD.stringWidth(footer) > textWidth)
        ? TextUtils.truncate(footer, AppFont.SMALL_BOLD.getFont(), textWidth)
        : footer;
  }
  
  public int getPhotoWidth() {
    return photoWidth;
  }
  
  public int getPhotoHeight() {
    return photoHeight;
  }
  
  public void setPhoto(Image photo) {
    this.photo = photo;
  }
  
  public boolean isInteractive() {
    return false;
  }

  public boolean handleKey(int keyCode, int gameAction, StackCanvas canvas) {
    return false;
  }
  
  public void paint(Graphics2 g, boolean selected, StackCanvas canvas) {
    // draw background rounded frame
    g.setColor(11175909);
    g.fillRect(getX(), getY(), getWidth2(), getHeight2());
    ImageUtil.drawRoundedFrame(g, getX(), getY(), getWidth2() - 1, getHeight2() + 1);
    
    // draw photo rounded frame
    g.setColor(12500670);
    ImageUtil.drawCornerFrame(g, getX() + Layout.height, getY() + (Layout.height >> 1),
                              photoWidth, photoHeight);
    // draw photo
    g.drawImage(photo != null? photo: defaultPhoto,
                       getX() + Layout.height + (photoWidth >> 1), getY() + (getHeight2() >> 1), 
                       3);
    
    // text
    int textX = getX() + Layout.height + (Layout.height >> 1) + photoWidth;
    g.setColor(0);
    g.setStyle(AppFont.SMALL_BOLD);
    // Anchor 6 is left edge and vertical center, so each y is the middle of its line.
    g.drawString(title,  textX, getY() + titleY, 6);
    g.drawString(footer,  textX, getY() + footerY, 6);
    g.setStyle(AppFont.SMALL_PLAIN);
    g.drawString(subtitle,  textX, getY() + subtitleY, 6);
  }
  
  public boolean hasPhoto() {
    return photo != null;
  }
}
