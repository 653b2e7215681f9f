/*
 * Lays out and paints a row of tokens from left to right; underlined tokens can be moved through
 * with UP and DOWN and activated with FIRE. paint both draws and keeps state: the static
 * selectedItem and pendingSelection fields, shared by all instances, record the highlighted token,
 * and handleKey and getCount read them, so FIRE and the returned flags follow the last paint. FIRE
 * stores the token's spell, or its text when there is none, as a pending URL and pushes a
 * confirmation menu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 *
 * A widget for menus whose items consist of a list of text tokens, some of which may be 
 * selectable. The widget draws itself by processing the text and 
 * formatting information of its tokens.
 */
public class MenuList extends Item2 implements Countable {

  /**
   * Position among the selectable tokens only, from 0 to selectableCount - 1.
   */
  int selected;
  Vector items;
  boolean hasSelectable;
  int itemWidth;
  int selectableCount;
  static Token selectedItem = null;
  /**
   * -3 means nothing is pending; any other value is a token's magicKey, and paint highlights
   * tokens whose magicLock equals it.
   */
  static int pendingSelection = -3;

  public MenuList(Vector items) {
    this.items = items;
    selectableCount = 0;    
    for(int x = 0; x < this.items.size(); x++) {
      if(((Token)this.items.elementAt(x)).type == 1 
         || ((Token)this.items.elementAt(x)).type == 2) {
        selectableCount++;
      }
    }
    if(selectableCount > 0)
      hasSelectable = true; 
    //paddings
    itemWidth = Math.min(2, Layout.height / 4);
    height = AppFont.SMALL_PLAIN.getLineHeight() + (itemWidth << 1);
  }
  
  /**
   * Grows the height by the given amount.
   * @param howFar
   */
  public void scrollBy(int howFar) {
    this.setHeight(getHeight2() + howFar);
  }
  
  public boolean isInteractive() {
    return hasSelectable;
  }
  
  public boolean handleKey(int keyCode, int gameAction, StackCanvas canvas) {
    if(! hasSelectable)
      return false;
    String spell;
    switch (gameAction) {
    case Canvas.UP:
        // UP and DOWN return false at either end, leaving the key for other handling.
        if (selected > 0) {
          selected--;
          return true;
        }
        break;
    case Canvas.DOWN:
        if (selected < selectableCount - 1) {
          selected++;
          return true;
        }
        break;
    case Canvas.FIRE:
      // Acts only when paint has set selectedItem, i.e. after this menu was painted while
      // selected.
      if(selectedItem != null) {
        if(selectedItem.spell == null) {
          spell = selectedItem.text;
        }else{
          spell = selectedItem.spell;
        }
        MessengerMidlet.setPendingUrl(spell, selectedItem.type);
        ChoiceMenu c = new ChoiceMenu("This will take you out of Mobichat.", 1);
        c.addItem("OK", -7);
        c.addItem("No Thanks", 0);
        ((StackCanvas) App.canvas).pushItem(c);
        return true;
      }
    }
    return false;
  }
    
  public void paint(Graphics2 g, boolean selected, StackCanvas canvas) {
    
    int x=0;
    int index = 0;
    for(int i = 0; i < items.size(); i++) {
        g.setStyle(AppFont.SMALL_PLAIN);
        Token temp = (Token)items.elementAt(i);
        // Type 3 tokens are icons: depth picks the pictogram and flags gives the horizontal
        // advance.
        if(temp.type == 3){
          TabIcons.draw(temp.depth, g, getX() + x, getY(), 20);
          x += temp.flags;
          continue;
        }

        // A type 0 token with a negative magicLock is plain text, colored from its start, end and
        // line fields and bold when index is 2; every other token takes the link path below.
        if(temp.type == 0 && temp.magicLock < 0) {
          g.setRgbColor(temp.start, temp.end, temp.line);
          if(temp.index == 2)
            g.setStyle(AppFont.SMALL_BOLD);
          else
            g.setStyle(AppFont.SMALL_PLAIN);
        }else{
           g.setStyle(AppFont.SMALL_PLAIN);
           g.setStyle(AppFont.SMALL_UNDERLINED);
           g.setColor(255);
            // Clears the shared selection when this token held it but the menu is now painted
            // unselected.
            if (!selected && index == this.selected && selectedItem == temp) {
              selectedItem = null;
              pendingSelection = -3;
            }
           if (selected && index == this.selected) {
             selectedItem = temp;
             if(selectedItem.spell != null) 
               pendingSelection = selectedItem.magicKey;
             else
               pendingSelection = -3;
             g.setColor(10027161);
             g.fillRect(getX() + x, getY(), temp.flags - AppFont.SMALL_UNDERLINED.charWidth(' '), height);
             g.setStyle(AppFont.SMALL_UNDERLINED);
             g.setColor(16777215);
           }else if(temp.magicLock == pendingSelection) {
             if(temp.spell == null || pendingSelection != temp.magicKey) {
               g.setColor(10027161);
               g.fillRect(getX() + x, getY(), temp.flags - AppFont.SMALL_UNDERLINED.charWidth(' '), height);
               g.setStyle(AppFont.SMALL_UNDERLINED);
               g.setColor(16777215);
             }else{
               pendingSelection = -3;
             }
           }
           // index counts only tokens painted on this link path and is compared with selected.
           index++;
        }
        g.drawString(temp.text, getX() + x, getY() + height / 2, 6);
        x += temp.flags;
    }
  } 

  public int getCount() {
    // Base flags are 5; with a selected token, type 1 adds 8 (giving 13) and any other type adds
    // 0x10 (giving 21).
    int offset = 5;
    if(selectableCount > 0 && selectedItem != null) {
      if(selectedItem.type == 1) {
        offset |= 8;
      }else{
        offset |= 0x10;
      }
    }
      
    return offset;
  }
}
