/*
 * Shows a popup box of word-wrapped message text above a list of selectable rows. The box is drawn
 * as a rounded, theme-coloured frame over a full-screen background image, with a softkey bar along
 * the bottom. The constructor wraps the text and calls layoutRows, which sizes and centres the
 * box; addItem and addItems append rows and lay out again. handleKey moves the cursor and, on
 * select, either gives the chosen label and index to the TapTextBox listener or passes the row's
 * stored command to the StackCanvas, then removes the popup. paint runs a timed scroll of text
 * that does not fit, and a kind 3 popup removes itself once two seconds have passed since its
 * first paint and any scroll has run through once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ChoiceMenu extends Item2 {
   /**
    * Chooses the softkey labels and the frame colour. Only kind 1 can be cancelled with the right
    * soft key, and only kind 3 dismisses itself on a timer.
    */
   private int kind;
   /**
    * Index of the highlighted row; handleKey keeps it between 0 and items.size() - 1.
    */
   private int cursor;
   private int top;
   private int padding;
   private int rowHeight;
   /**
    * Gap above the content that centres the text and rows vertically inside the box.
    */
   private int contentOffset;
   /**
    * Number of text rows shown above the items, which is also the row index at which the first
    * item is drawn.
    */
   private int firstRow;
   /**
    * Pixel distance the text must scroll for its last line to reach the bottom of the visible text
    * rows.
    */
   private int scrollLimit;
   private int doublePadding;
   private TapTextBox listener;
   /**
    * Shared by every popup and created at most once, by loadBackground.
    */
   private static Image backgroundImage = null;
   private static boolean imageLoadPending = true;
   private boolean scrollable;
   /**
    * Row labels; values holds a matching Integer command only for rows added through addItem,
    * because addItems stores labels alone.
    */
   protected Vector items;
   private Vector values;
   private String leftLabel;
   private String rightLabel;
   private String[] lines;
   /**
    * The value 1 means the scroll timer has not started yet; paint replaces it with the current
    * time.
    */
   private long animationStart;
   private boolean showingFirst;
   private boolean animating;
   private boolean scrolledOnce;
   /**
    * Stays 0 until the first paint of a kind 3 popup and starts its two-second dismiss timer.
    */
   private long startTime;

   public ChoiceMenu(String text, int kind) {
      this.animationStart = 1L;
      this.kind = kind;
      this.items = new Vector();
      this.values = new Vector();
      switch(kind) {
      case 1:
         this.leftLabel = "Select";
         this.rightLabel = "Cancel";
         break;
      case 2:
         this.leftLabel = "Select";
         break;
      case 3:
         this.leftLabel = "OK";
      }

      this.setWidth(Layout.margin);
      this.setX(Layout.halfWidth);
      this.padding = Layout.width;
      this.doublePadding = this.padding << 1;
      // Text is wrapped to the box width minus doublePadding on each side, that is four paddings
      // in all.
      this.lines = TextUtils.splitLines(text, this.getWidth2() - (this.doublePadding << 1), AppFont.SMALL_PLAIN.getFont());
      // Height of the softkey bar: the bold font height plus twice a third of its line height.
      this.top = AppFont.SMALL_BOLD.getFontHeight() + (AppFont.SMALL_BOLD.getLineHeight() / 3 << 1);
      this.rowHeight = AppFont.SMALL_BOLD.getCapitalHeight() + Layout.height;
      this.layoutRows();
      this.showingFirst = true;
      this.animating = true;
   }

   public static synchronized void loadBackground() {
      // Creates the image only on devices with the weakReferences flag set and needsKeyFix unset.
      // Until it exists, paint keeps requesting repaints.
      if(DeviceProfile.hasWeakReferences && backgroundImage == null && imageLoadPending && !DeviceProfile.needsKeyFix) {
         // The flag is cleared before the image is built, so creation is tried at most once, even
         // if it yields no image.
         imageLoadPending = false;
         backgroundImage = ImageUtil.createCheckerImage(DeviceProfile.screenHeight, DeviceProfile.screenWidth, 0);
      }
   }

   private void layoutRows() {
      // Despite its name, this holds the number of item rows, not a height.
      int availHeight = this.items.size();
      int screenHeight = DeviceProfile.screenWidth - this.top;
      // The box may use at most two thirds of the space above the softkey bar.
      int maxHeight = screenHeight - screenHeight / 3;
      int textHeight = maxHeight - (this.padding << 1);
      int totalRows;
      if(availHeight > 0) {
         textHeight -= this.padding;
      }

      // Rows left for text once one row per item is reserved.
      totalRows = textHeight / this.rowHeight - availHeight;
      int totalContentHeight;
      // When fewer than min(3, lines) rows remain, the box grows past maxHeight to fit every item
      // plus up to three text lines. Otherwise it takes maxHeight, and any text beyond totalRows
      // scrolls.
      if(Math.min(3, this.lines.length) > totalRows) {
         this.setHeight((availHeight + Math.min(3, this.lines.length)) * this.rowHeight + (this.padding << 1) + (availHeight > 0?this.padding:0));
         totalContentHeight = availHeight + Math.min(3, this.lines.length);
         if(this.lines.length > 3) {
            this.scrollable = true;
         }
      } else {
         totalContentHeight = availHeight + Math.min(this.lines.length, totalRows);
         this.setHeight(maxHeight);
         if(this.lines.length > totalRows) {
            this.scrollable = true;
         }
      }

      // Centres the box in the area above the softkey bar.
      this.setY(screenHeight - this.getHeight2() >> 1);
      this.contentOffset = this.getHeight2() - totalContentHeight * this.rowHeight >> 1;
      this.firstRow = totalContentHeight - availHeight;
      // Example: a space of 300 gives maxHeight 200; with padding 4 and 2 items, textHeight is
      // 188, and rowHeight 20 gives 9 - 2 = 7 text rows. Ten lines then give firstRow 7,
      // scrollLimit (10 - 7) * 20 = 60 and contentOffset (200 - 9 * 20) / 2 = 10.
      this.scrollLimit = (this.lines.length - this.firstRow) * this.rowHeight;
   }

   private void applyTheme(Graphics2 g) {
      switch(this.kind) {
      case 1:
         g.setColor(15645440);
         break;
      case 2:
         g.setColor(13369344);
         break;
      case 3:
         g.setColor(3394560);
         break;
      default:
         g.setColor(0);
      }

   }

   /**
    * Sets the listener that receives the selection, so the command values are never read for these
    * rows.
    */
   public void addItems(TapTextBox textBox, String[] labels) {
      this.listener = textBox;

      for(int i = 0; i < labels.length; ++i) {
         this.items.addElement(labels[i]);
      }

      this.layoutRows();
   }

   public int getCursor() {
      return this.cursor;
   }

   public void addItem(String label, int command) {
      synchronized(this) {
         this.items.addElement(label);
         this.values.addElement(new Integer(command));
         this.layoutRows();
      }
   }

   public boolean isInteractive() {
      return true;
   }

   /**
    * Every branch returns true, so the popup consumes each key while it is on top.
    */
   public boolean handleKey(int key, int command, StackCanvas sublayer) {
      if(this.items.size() == 0) {
         // A popup with no rows closes on any key, but only if it is the top item.
         if(sublayer.peekItem() == this) {
            sublayer.popItem();
         }

         return true;
      } else if(key == DeviceProfile.keyRightSoft && this.kind == 1) {
         sublayer.removeItem(this);
         return true;
      } else {
         if(key == DeviceProfile.keyLeftSoft) {
            // The left soft key behaves like the select command 8.
            command = 8;
         }

         switch(command) {
         case 1:
            if(this.cursor > 0) {
               --this.cursor;
            }

            return true;
         case 6:
            if(this.cursor < this.items.size() - 1) {
               ++this.cursor;
            }

            return true;
         case 8:
            if(this.listener != null) {
               this.listener.setPopupSelection((String)this.items.elementAt(this.cursor), this.cursor);
            } else {
               // Reads the command stored for this row by addItem.
               sublayer.handleCommand(((Integer)this.values.elementAt(this.cursor)).intValue());
            }

            sublayer.removeItem(this);
         // Select falls through after removing the popup; every other command is ignored but still
         // consumed.
         default:
            return true;
         }
      }
   }

   private void drawLines(Graphics2 g, int offsetY) {
      // Each line is centred in its row, and offsetY shifts the whole block up to scroll it; paint
      // clips the lines to the text area.
      for(int i = 0; i < this.lines.length; ++i) {
         g.drawString(this.lines[i], this.getX() + (this.getWidth2() >> 1), this.getY() + this.contentOffset + i * this.rowHeight + (this.rowHeight >> 1) - offsetY, 3);
      }

   }

   public void paint(Graphics2 g, boolean paintBackground, StackCanvas layer) {
      g.setStyle(AppFont.SMALL_PLAIN);
      ChoiceMenu.loadBackground();
      if(this.kind == 3 && this.startTime == 0L) {
         this.startTime = System.currentTimeMillis();
      }

      // A scrollable kind 3 popup waits until the text has scrolled through once before the
      // two-second limit can close it.
      if(!this.scrollable || this.scrollable && this.scrolledOnce) {
         if(this.kind == 3 && System.currentTimeMillis() - this.startTime > 2000L) {
            layer.removeItem(this);
            ((Canvas)App.canvas).repaint();
         }
      }

      if(backgroundImage != null) {
         g.drawImage(backgroundImage, 0, 0, 0);
      } else {
         App.renderer.requestRepaint();
      }

      this.applyTheme(g);
      // The theme-coloured box is overlaid with a white rounded box inset by half of
      // Layout.height, leaving a coloured border.
      g.fillRoundRect(this.getX(), this.getY(), this.getWidth2(), this.getHeight2(), Layout.height, Layout.height);
      g.setColor(16777215);
      g.fillRoundRect(this.getX() + (Layout.height >> 1), this.getY() + (Layout.height >> 1), this.width - Layout.height, this.height - Layout.height, Layout.height, Layout.height);
      g.setColor(0);
      if(!this.scrollable) {
         this.drawLines(g, 0);
      } else {
         App.renderer.requestRepaint();
         // Limits drawing to the text rows so scrolled lines do not spill over the items.
         g.setClip(this.getX() + this.padding, this.getY() + this.contentOffset, this.getWidth2() + (this.padding << 1), this.firstRow * this.rowHeight - 2);
         if(this.animationStart == 1L) {
            this.animationStart = System.currentTimeMillis();
         }

         long elapsed = System.currentTimeMillis() - this.animationStart;
         int pos = 0;
         // Holds the first page for one second, scrolls to scrollLimit, holds the last page for
         // one second, then sets scrolledOnce and starts again from the first page.
         if(this.animating) {
            if(this.showingFirst) {
               this.drawLines(g, 0);
            } else {
               this.drawLines(g, this.scrollLimit);
            }

            if(elapsed >= 1000L) {
               if(this.showingFirst) {
                  this.animating = false;
                  this.showingFirst = false;
               } else {
                  this.scrolledOnce = true;
                  this.showingFirst = true;
               }

               this.animationStart = System.currentTimeMillis();
            }
         } else {
            // Scrolls one pixel every 33 ms; a scrollLimit of 60 takes about 2 seconds.
            pos = (int)(elapsed / 33L);
            this.drawLines(g, pos);
            if(pos >= this.scrollLimit) {
               this.animationStart = System.currentTimeMillis();
               this.animating = true;
            }
         }

         // Restores a full-screen clip before the items and the softkey bar are drawn.
         g.setClip(0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth);
      }

      for(int yOffset = 0; yOffset < this.items.size(); ++yOffset) {
         String label = (String)this.items.elementAt(yOffset);
         if(this.cursor == yOffset) {
            this.applyTheme(g);
            g.setStyle(AppFont.SMALL_BOLD);
            // The selected row gets a theme-coloured frame and white bold text.
            ImageUtil.drawCornerFrame(g, this.getX() + ((this.padding >> 1) + 1), this.getY() + this.contentOffset + (yOffset + this.firstRow) * this.rowHeight + this.padding, this.width - (this.padding + 2), this.rowHeight - 1);
            g.setColor(16777215);
         } else {
            g.setColor(0);
            g.setStyle(AppFont.SMALL_PLAIN);
         }

         g.drawString(label, this.getX() + (this.getWidth2() >> 1), this.getY() + this.contentOffset + (yOffset + this.firstRow) * this.rowHeight + (this.rowHeight >> 1) + this.padding, 3);
      }

      int inset = 4;
      g.setStyle(AppFont.SMALL_BOLD);
      g.setColor(11776947);
      // Softkey bar of height top, with a dividing line, at the bottom of the screen.
      g.fillRect(0, DeviceProfile.screenWidth - this.top, DeviceProfile.screenHeight, this.top);
      int labelOffset = DeviceProfile.screenWidth - this.top + (this.top >> 1);
      g.setColor(6908265);
      g.drawLine(0, DeviceProfile.screenWidth - this.top, DeviceProfile.screenHeight, DeviceProfile.screenWidth - this.top);
      g.setColor(0);
      if(this.leftLabel != null) {
         g.drawString(this.leftLabel, inset, labelOffset, 6);
      }

      if(this.rightLabel != null) {
         g.drawString(this.rightLabel, ((Canvas)layer).getWidth() - inset, labelOffset, 10);
      }

   }
}
