/*
 * Picks and draws tab icons from one horizontal strip of square cells, each as wide as the strip
 * is tall. The getTabIndexFor overloads map IM contacts, recipients, contact records and types to
 * a cell index, and draw copies that cell. Several return the next cell for a variant such as an
 * absent key. The strip loads on first use and stays in a static field, and a static table caches
 * each IM account's icon set by payload.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Utility class for the icons shown in tabs.
 */
public class TabIcons {
  private static Image tabIcon;
  private static Hashtable cache = new Hashtable();

  public static int getTabHeight() {
    loadIcon();
    return tabIcon.getHeight();
  }

  public static void draw(int pictogram, Graphics2 g, int x, int y, int anchor) {
    // -1 means no icon, so nothing is drawn.
    if(-1 == pictogram) return;
    loadIcon();
    // Cell n starts at n times the strip height, e.g. with 16 pixel cells index 3 is the 16 by 16
    // region starting at x 48.
    g.drawRegion(tabIcon, (getTabHeight() * pictogram), 0, tabIcon.getHeight(), tabIcon.getHeight(), Sprite.TRANS_NONE, x, y, anchor) ;
  }
  
  private static void loadIcon() {
    if (null != tabIcon) return;
    tabIcon = ImageCache.getInstance().loadImage("/res/tab_icon.png");
  }
 
  public static int getTabIndexFor(ImContact contact) {
    int bytes = 0;
    // The buddy's IM account keeps its network's icon set in iconSet (ImSetupScreen), cached
    // per account key. If the lookup fails, nothing is cached and 0 is used, so it is retried next
    // time.
    if(!cache.containsKey(contact.payload)) {
      try {
        ImAccount entry = (ImAccount)((StoredTransport) App.messenger.transports.findEntry(contact.payload)).wrapped;
        bytes = entry.iconSet;
        cache.put(contact.payload, new Integer(bytes));
      } catch(Exception e) {
        e.printStackTrace();
      }
    } else {
      bytes = ((Integer)cache.get(contact.payload)).intValue();
    }
    
    // The icon set picks the network's tab; any value outside 0 to 15 maps to 51.
    int index = getTabPosition(bytes);
    
    // Contacts of kind 2 use the cell after the network's base cell.
    if(contact.kind == 2) {
      return index + 1;
    }
    
    return index;
  }
  
  public static int getTabIndexFor(int type, ObjectKey objectKey) {
    return getTabIndexFor(type, objectKey, true);
  }
  
  public static int getTabIndexFor(int type, ObjectKey objectKey, boolean stripHash) {
    int index = getTabPosition(type);
    
    // With stripHash set, a key not present in the messenger moves to the next cell, e.g. type 1
    // gives 59 when present and 60 otherwise.
    if(stripHash && !App.messenger.isPresent(objectKey)) {
      return index + 1;
    }
    
    return index;
  }
  
  public static int getTabPosition(int type) {
    switch(type) {
      case 0:
        return 51;
      case 1:
        return 59;
      case 2:
        return 61;
      case 3:
        return 63;
      case 4:
        return 65;
      case 5:
        return 67;
      case 6:
        return 69;
      case 7:
        return 71;
      case 8:
        return 51;
      case 9:
        return 73;
      case 10:
        return 75;
      case 11:
        return 51;
      case 12:
        return 77;
      case 13:
        return 79;
      case 14:
        return 81;
      case 15:
        return 83;
      default:
        return 51;
    }
  }
  
  public static int getTabIndexFor(Recipient r) {
    
    // Delivery bits are tested before the type: bit 4 gives cell 5 and wins even when bit 2, which
    // gives 6, is also set.
    if((r.deliveryMethod & 4) > 0)
      return 5;

    if((r.deliveryMethod & 2) > 0)
      return 6;
    
    return getTabIndexFor(r.type, r.oid, true);
  }  
  
  public static int getTabIndexFor(ContactRecord contact) {
    return getTabIndexFor(contact.contactType, contact.contactId, true);
  }  
  
  public static int getTabIndexFor(ContactEntry contact) {
    // ContactEntry keys are used as they are, skipping the contact lookup.
    return getTabIndexFor(contact.type, contact.key, false);
  }  

  public static int getTabIndexFor(byte type, ObjectKey key, boolean doKeyCheck) {
    switch (type) {
      case 0:
      case 2:
        if(doKeyCheck) {
          try {
            // Looks up the contact whose index 7 value equals the key's hash and uses that
            // contact's key; a failed or empty lookup keeps the given key.
            ContactEntry contact = (ContactEntry) App.messenger.contacts.getRecordInRange((byte) 7,
                                                              key.computeHash(),
                                                              key.computeHash(),
                                                              0);
            if(contact != null) {
              key = contact.key;
            }
          } catch (Exception e) {
            // ignore
          }
        }
        try {
          if (App.messenger.isPresent(key))
            return 14;
          else
            return 15;
        } catch(Exception e) {
          // An exception from the presence check leaves the switch, so the method returns 0.
          break;
        }

      case 1:
        return 22;

      case 3:
        return 22;

      case 7:
        return 94;

      case 8:
        return 79;
    } 
    return 0;
  }
  
  public static int getTabIconFor(ImAccount entry) {
    // Levels 4 and 6 have icons; any other level yields -1, which draw treats as no icon.
    switch (entry.level) {
      case 4: {
        return 112; 
      } 
  
      case 6: {
        return 110; 
      }
    }
    
    return -1;
  }
  
  public static int getTabIconFor(ImContact contact) {
    // Priority 3 takes precedence over kind.
    if (contact.priority == 3)
      return 111;
    
    switch (contact.kind) {
      case 4: {
        return 112; 
      } 
  
      case 6: {
        return 110; 
      }
    }
    
    return -1;
  }
}
