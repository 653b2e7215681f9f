/*
 * Lays out a vertical stack of Item2 children and scrolls through it, keeping each child in a
 * Hashtable under its index inside a Bucket that records its pixel span (start, end), its index
 * (flags) and a generation stamp (count). In direct mode, children are added and removed one by
 * one. In store mode, relayout loads only the focused item and up to lookAhead neighbours on each
 * side from a SelectableList. Stamps mark the buckets inside that window, and layout drops the
 * others through removeStale. layout and paint walk consecutive indices starting at dirtyFrom and
 * stop at the first missing one. Focus movement scrolls by scrollStep through items taller than
 * the view, and smart scrolling skips non-interactive items.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScrollingObjectPlane extends Item2 implements ItemSource {
   Hashtable items;
   /**
    * Lowest index in the current window; layout and paint start here, and addItemAt and
    * refreshItem lower it.
    */
   protected int dirtyFrom;
   /**
    * Stamp for the current window; it changes only in relayout, so in direct mode no bucket ever
    * goes stale.
    */
   protected int generation;
   protected int scrollStep;
   protected int focus;
   /**
    * Scroll position in pixels: how far the content's top lies above the plane's top edge.
    */
   protected int offset;
   /**
    * Total height of the buckets laid out from dirtyFrom, rebuilt by each layout pass.
    */
   protected int contentSize;
   public boolean wrapping;
   boolean smartScroll;
   /**
    * When set, up and down page through the content instead of moving focus, and no child is
    * painted as focused.
    */
   boolean frozen;
   public SelectableList store;
   private int lookAhead;
   boolean autoPosition;
   private int totalLength;
   /**
    * Height of the first bucket seen by recomputeTotals; it is never reset and is used to estimate
    * items that are not loaded.
    */
   private int itemLength;
   public boolean ready;
   private boolean dirty;

   public ScrollingObjectPlane(int x, int y, int width, int height) {
      this.dirtyFrom = 2147483647;
      this.generation = 0;
      this.scrollStep = 15;
      this.focus = 0;
      this.offset = 0;
      this.contentSize = 0;
      this.wrapping = false;
      this.smartScroll = false;
      this.frozen = false;
      this.lookAhead = -1;
      this.autoPosition = true;
      this.totalLength = 0;
      this.itemLength = -1;
      this.ready = false;
      this.dirty = false;
      this.setX(x);
      this.setY(y);
      this.setWidth(width);
      this.setHeight(height);
      this.setWrapping(false);
      this.setSmartScroll(true);
      this.items = new Hashtable();
   }

   public void setFocus(int newFocus) {
      // Accepts values from 0 to size() inclusive; anything else throws.
      if(newFocus >= 0 && newFocus <= this.size()) {
         this.focus = newFocus;
         this.layout();
      } else {
         throw new ArrayIndexOutOfBoundsException("Focus outside of range available range.");
      }
   }

   public Bucket itemAt(int i) {
      return (Bucket)this.items.get(new Integer(i));
   }

   /**
    * Scrolls so the focused item's top meets the plane's top, if that item is loaded.
    */
   public void syncOffset() {
      Bucket item = this.itemAt(this.focus);
      if(item != null) {
         this.offset = item.start;
      }

      this.layout();
   }

   public synchronized void reload() {
      if(this.store != null) {
         this.relayout(true);
      }

   }

   private void bumpGeneration() {
      ++this.generation;
   }

   // Loads the focused item and up to lookAhead items on each side of it from the store.
   private synchronized void relayout(boolean reset) {
      this.bumpGeneration();
      this.dirtyFrom = 2147483647;
      int off = 0;
      boolean g1 = true;
      boolean g2 = true;

      // The focused item always enters the window with the new stamp; if the store has none, only
      // layout runs.
      Item2 item = this.store.getItem(this.focus);
      if(item == null) {
         this.layout();
         return;
      }

      this.addItemAt(item, this.focus);

      // Both directions advance together until lookAhead is reached or each side hits the store's
      // edge or a null item.
      while(off++ < this.lookAhead && (g1 || g2)) {
         boolean nextOffset;
         if(g1) {
            nextOffset = this.focus - off < 0;
            if(nextOffset) {
               g1 = false;
            } else {
               // An already loaded item is only restamped unless reset asks for a fresh copy.
               boolean item1 = this.refreshItem(this.focus - off, this.generation);
               if(reset || !item1) {
                  Item2 nextItem1 = this.store.getItem(this.focus - off);
                  if(!item1 && nextItem1 != null) {
                     // A newly loaded item above the focus pushes later content down, so offset
                     // grows by its height to keep the view in place.
                     this.offset += nextItem1.getHeight2();
                  }

                  if(nextItem1 == null) {
                     this.items.remove(new Integer(this.focus - off));
                     g1 = false;
                  } else {
                     this.addItemAt(nextItem1, this.focus - off);
                  }
               }
            }
         }

         if(g2) {
            nextOffset = this.focus + off > this.store.size() - 1;
            if(nextOffset) {
               g2 = false;
            } else {
               boolean item2 = this.refreshItem(this.focus + off, this.generation);
               if(!reset && item2) {
                  continue;
               }

               Item2 nextItem = this.store.getItem(this.focus + off);
               if(nextItem == null) {
                  this.items.remove(new Integer(this.focus + off));
                  g2 = false;
               } else {
                  this.addItemAt(nextItem, this.focus + off);
               }
            }
         }
      }

      this.layout();
   }

   public void addItemAt(Item2 item, int index) {
      Bucket bucket = new Bucket();
      bucket.current = item;
      bucket.count = this.generation;
      if(index == -1) {
         // Appends after the highest key, assuming keys run from 0 to size - 1 without gaps.
         index = this.items.size();
      }

      if(index < this.dirtyFrom) {
         this.dirtyFrom = index;
      }

      Integer k = new Integer(index);
      // flags stores the bucket's index, which removeStale and paint read back.
      bucket.flags = index;
      this.items.put(k, bucket);
   }

   public boolean refreshItem(int index, int generation) {
      Bucket item = this.itemAt(index);
      if(item != null) {
         item.count = generation;
         if(index < this.dirtyFrom) {
            this.dirtyFrom = index;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Drops buckets with an older stamp. Those below dirtyFrom also lower offset by their height,
    * so the remaining content keeps its screen position.
    */
   public void removeStale(int generation) {
      Enumeration e = this.items.keys();

      while(e.hasMoreElements()) {
         Object o = e.nextElement();
         Bucket bucket = (Bucket)this.items.get(o);
         if(bucket.count != generation) {
            this.items.remove(o);
            if(bucket.flags < this.dirtyFrom) {
               this.offset -= bucket.current.getHeight2();
            }
         }
      }

   }

   /**
    * Sums the heights of all loaded buckets; itemLength is set only the first time a bucket is
    * seen.
    */
   private void recomputeTotals() {
      this.totalLength = 0;
      Enumeration e = this.items.keys();

      while(e.hasMoreElements()) {
         Object k = e.nextElement();
         Bucket bucket = (Bucket)this.items.get(k);
         this.totalLength += bucket.current.getHeight2();
         if(this.itemLength == -1) {
            this.itemLength = bucket.current.getHeight2();
         }
      }

   }

   public synchronized void move(boolean back) {
      this.moveFocus(back, true);
   }

   /**
    * Moves by scrollStep and clamps only at 0; the far end is not limited here.
    */
   public void scrollBy(boolean back) {
      if(back) {
         this.offset -= this.scrollStep;
      } else {
         this.offset += this.scrollStep;
      }

      if(this.offset < 0) {
         this.offset = 0;
      }

      this.layout();
   }

   public synchronized void moveFocus(boolean back, boolean _default) {
      int newFocus;
      if(back) {
         newFocus = this.focus - 1;
      } else {
         newFocus = this.focus + 1;
      }

      // While the focused item still reaches past the edge in the direction of travel, the plane
      // scrolls within it instead of moving focus.
      if(!back && this.itemAt(this.focus).end > this.offset + this.getHeight2() || back && this.itemAt(this.focus).start < this.offset) {
         this.scrollBy(back);
      } else if(this.size() != 0 && newFocus >= 0 && newFocus <= this.size() - 1) {
         int proposal = newFocus;
         Bucket item1;
         Bucket item2;
         int off;
         // Counts past non-interactive items that are already fully visible. If it stops on a
         // non-interactive item that is only partly visible, the plane scrolls toward it and focus
         // stays put.
         if(this.smartScroll) {
            // Skip over non-interactive items that are still fully visible.
            off = 1;
            if(back) {
               while(this.focus - off >= 0 && this.itemAt(this.focus - off) != null && !this.itemAt(this.focus - off).current.isInteractive() && this.itemAt(this.focus - off).start >= this.offset) {
                  ++off;
               }

               item1 = this.itemAt(this.focus - off);
               if(item1 != null && !item1.current.isInteractive()) {
                  if(!this.isVisible(item1)) {
                     this.scrollBy(back);
                     this.layout();
                  }

                  return;
               }

               proposal = this.focus - off;
            } else {
               while(this.focus + off <= this.size() - 1 && this.itemAt(this.focus + off) != null && !this.itemAt(this.focus + off).current.isInteractive() && this.itemAt(this.focus + off).end - this.offset <= this.getHeight2()) {
                  ++off;
               }

               item1 = this.itemAt(this.focus + off);
               if(item1 != null && !item1.current.isInteractive()) {
                  if(!this.isVisible(item1)) {
                     this.scrollBy(back);
                     this.layout();
                  }

                  return;
               }

               // The proposal is an interactive item, or an index with no loaded bucket, which is
               // handled below.
               proposal = this.focus + off;
            }
         }

         if(this.itemAt(proposal) != null) {
            item2 = this.itemAt(proposal);
            if(this.isVisible(item2)) {
               this.focus = proposal;
            } else {
               this.alignOffset(item2, back);
               this.focus = proposal;
            }
         } else if(this.store != null) {
            // The target is not loaded, so the window is rebuilt around the current focus and the
            // move is retried once; _default false stops a second retry.
            this.reload();
            if(_default) {
               this.moveFocus(back, false);
            }

            return;
         }

         this.layout();
      }
   }

   public void ensureVisible() {
      this.layout();
      Bucket item = this.itemAt(this.focus);
      if(item == null) {
         this.syncOffset();
      } else {
         if(item.end - this.offset > this.getHeight2()) {
            this.alignOffset(item, false);
         }

         if(item.start < this.offset) {
            this.alignOffset(item, true);
         }

         this.layout();
      }
   }

   /**
    * An item shorter than the view is aligned to the edge it enters from: moving back puts its top
    * at the top, moving forward puts its bottom at the bottom. A taller item shows its nearer end
    * instead. Example: with a view of 100, moving forward to a span of 150..190 gives offset 90,
    * and to a span of 150..350 gives offset 150.
    */
   private void alignOffset(Bucket item, boolean back) {
      if(item.current.getHeight2() < this.getHeight2()) {
         if(back) {
            this.offset = item.start;
         } else {
            this.offset = item.end - this.getHeight2();
         }
      } else if(back) {
         this.offset = item.end - this.getHeight2();
      } else {
         this.offset = item.start;
      }

   }

   public void pageForward() {
      // Clamps offset to contentSize - height so the last content rests at the bottom.
      if(this.offset < this.contentSize - this.height) {
         this.offset += this.scrollStep;
         if(this.offset > this.contentSize - this.height) {
            this.offset = this.contentSize - this.height;
         }
      }

      this.layout();
   }

   public void pageBack() {
      if(this.offset > 0) {
         this.offset -= this.scrollStep;
         if(this.offset < 0) {
            this.offset = 0;
         }
      }

      this.layout();
   }

   public boolean isInteractive() {
      return true;
   }

   public boolean handleKey(int key, int command, StackCanvas sublayer) {
      synchronized(this) {
         if(this.items.size() == 0) {
            return false;
         } else {
            // The focused child gets the key first, unless the plane is frozen or the child is
            // hidden or not interactive.
            if(!this.frozen && this.itemAt(this.focus).current.isInteractive() && this.itemAt(this.focus).current.getVisible() && this.itemAt(this.focus).current.handleKey(key, command, sublayer)) {
               return true;
            } else {
               switch(command) {
               case 1:
                  // Key code 50, KEY_NUM2 in MIDP, is returned unhandled rather than moving up; 56
                  // (KEY_NUM8) below does the same for down.
                  if(key == 50) {
                     return false;
                  } else {
                     if(this.frozen) {
                        this.pageBack();
                     } else {
                        this.move(true);
                     }

                     return true;
                  }
               case 6:
                  if(key == 56) {
                     return false;
                  }

                  if(this.frozen) {
                     this.pageForward();
                  } else {
                     this.move(false);
                  }

                  return true;
               default:
                  return false;
               }
            }
         }
      }
   }

   public boolean getPaintable() {
      return true;
   }

   public void paint(Graphics2 g, boolean paintBackground, StackCanvas layer) {
      synchronized(this) {
         Enumeration temp = null;
         int offset = 0;
         Bucket bucket = this.itemAt(this.dirtyFrom);
         if(bucket == null) {
            return;
         }

         do {
            boolean hasFocus = false;
            if(this.isVisible(bucket)) {
               // Only a fully visible focused bucket is painted as focused.
               hasFocus = bucket.flags == this.focus && !this.frozen;
            }

            int bucketHeight = bucket.end - bucket.start;
            // A child whose height changed since the last layout triggers a new layout so later
            // spans are up to date.
            if(bucket.current.getHeight2() != bucketHeight) {
               this.layout();
            }

            // With wrapping on, layout moves off-view children to x = DeviceProfile.screenHeight,
            // which skips painting them.
            if(!this.wrapping || this.wrapping && bucket.current.getX() < DeviceProfile.screenHeight) {
               bucket.current.pushState(g);
               bucket.current.paint(g, hasFocus, layer);
               bucket.current.popState(g);
            }

            ++offset;
            bucket = this.itemAt(this.dirtyFrom + offset);
         } while(bucket != null);

         this.recomputeTotals();
      }
   }

   public synchronized void layout() {
      int oldContentSize = this.contentSize;
      this.contentSize = 0;
      // Stale buckets are removed before the walk, so the positions count only the current window.
      this.removeStale(this.generation);
      String io = null;
      int offset = 0;
      Bucket bucket = this.itemAt(this.dirtyFrom);
      // With no bucket at dirtyFrom, contentSize stays 0 and the totals are left as they were.
      if(bucket == null) {
         return;
      }

      do {
         bucket.current.setX(super.x);
         // Children get absolute screen positions: the plane's y plus their content position minus
         // the scroll offset.
         bucket.current.setY(super.y + this.contentSize - this.offset);
         if(this.autoPosition && bucket.current.getWidth2() < 0) {
            bucket.current.setWidth(this.getWidth2());
         }

         if(this.wrapping && (bucket.current.getY() < super.y || bucket.current.getY() > super.y + this.height)) {
            bucket.current.setX(DeviceProfile.screenHeight);
         }

         bucket.start = this.contentSize;
         bucket.end = this.contentSize + bucket.current.getHeight2();
         this.contentSize += bucket.current.getHeight2();
         ++offset;
         bucket = this.itemAt(this.dirtyFrom + offset);
      } while(bucket != null);

      this.recomputeTotals();
   }

   public synchronized void addItem(Item2 item) {
      this.addItemAt(item, -1);
      this.layout();
   }

   public synchronized void removeItemAt(int index) {
      // Finds the child by index and removes it by identity, so this also throws in store mode.
      this.removeItem((Object)((Bucket)this.items.get(new Integer(index))).current);
   }

   public synchronized void clear() {
      this.items.clear();
      this.layout();
   }

   public int getFocus() {
      return this.store == null?this.focus:this.focus;
   }

   public void setWrapping(boolean newWrapping) {
      this.wrapping = newWrapping;
   }

   public int size() {
      // In store mode this reports the store's count, which can exceed the number of loaded
      // buckets.
      return this.store == null?this.items.size():this.store.size();
   }

   /**
    * Any Throwable from the lookup is logged and turns into null.
    */
   private synchronized Item2 fetchCurrentItem() {
      try {
         Bucket t = this.itemAt(this.focus);
         return t == null?null:t.current;
      } catch (Throwable e) {
         Log.log(new StringBuffer().append("CactusScrollingObjectPlane.getCurrentItem_Internal(): Caught throwable ").append(e.getClass().getName()).append(", ").append(e.getMessage()).append(". returning null. Are you using a Nokia 6280? See case 16067").toString());
         e.printStackTrace();
         return null;
      }
   }

   public Item2 getItem() {
      try {
         return this.fetchCurrentItem();
      } catch (Throwable e) {
         Log.log(new StringBuffer().append("CactusScrollingObjectPlane.getCurrentItem(): Caught throwable ").append(e.getClass().getName()).append(", ").append(e.getMessage()).append(". returning null. Are you using a Nokia 6280? See case 16067").toString());
         return null;
      }
   }

   private boolean isVisible(Bucket item) {
      // True only when the whole span lies inside the view.
      return item.end - this.offset <= this.getHeight2() && item.start >= this.offset;
   }

   /**
    * Estimated scroll position: in store mode, items before dirtyFrom count as itemLength each.
    */
   public int getFlags() {
      return this.store == null?this.offset:this.offset + this.dirtyFrom * this.itemLength;
   }

   public int getIndex() {
      // Returns the viewport height, to be read alongside getFlags and getCount.
      return this.height;
   }

   public int getCount() {
      // In store mode, unloaded items are estimated at itemLength each. Example: 3 loaded items of
      // 90 px in all, a store of 10 and itemLength 30 give 90 + 7 * 30 = 300.
      return this.store == null?this.contentSize:this.totalLength + (this.store.size() - this.items.size()) * this.itemLength;
   }

   public void setSmartScroll(boolean smartScroll) {
      this.smartScroll = smartScroll;
   }

   public void scrollToEnd() {
      this.offset = this.contentSize - this.height;
      this.layout();
   }

   /**
    * Enters store mode and loads the first window around the current focus.
    */
   public void setStore(SelectableList store, int lookAhead) {
      this.store = store;
      this.lookAhead = lookAhead;
      this.relayout(true);
   }

   public void removeItem(Object item) {
      if(this.store != null) {
         throw new IllegalArgumentException("can\'t be called when in store mode");
      } else {
         int offset = 0;
         Enumeration e = this.items.keys();

         while(e.hasMoreElements()) {
            Integer i = (Integer)e.nextElement();
            if(((Bucket)this.items.get(i)).current == item) {
               this.items.remove(i);

               // Shifts each later bucket down one key and decrements its flags, keeping indices
               // contiguous for the walks that stop at a gap.
               for(int j = i.intValue() + 1; j <= this.items.size(); ++j) {
                  Bucket b = (Bucket)this.items.remove(new Integer(j));
                  this.items.put(new Integer(j - 1), b);
                  --b.flags;
               }

               // Removing an item above focus keeps the same item focused. Removing the focused
               // item focuses the one above it, or at index 0 the one that moved up into its place.
               if(i.intValue() <= this.focus && this.focus > 0) {
                  --this.focus;
               }

               this.layout();
               return;
            }
         }

      }
   }

   public Vector getItems() {
      Vector v = new Vector();
      int offset = 0;
      Enumeration e = this.items.keys();

      while(e.hasMoreElements()) {
         Object i = e.nextElement();
         v.addElement(((Bucket)this.items.get(i)).current);
      }

      return v;
   }

   /**
    * Keeps focus within the list. An empty list ends with focus 0, and in store mode a focus that
    * is not loaded triggers a reload.
    */
   public void clampFocus() {
      if(this.store != null) {
         if(this.focus > this.store.size() - 1) {
            this.focus = this.store.size() - 1;
         }

         if(this.focus < 0) {
            this.focus = 0;
         }

         if(this.itemAt(this.focus) == null) {
            this.reload();
         }
      } else {
         if(this.focus > this.items.size() - 1) {
            this.focus = this.items.size() - 1;
         }

         if(this.focus < 0) {
            this.focus = 0;
         }
      }

   }
}
