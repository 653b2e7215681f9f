/*
 * Draws and drives an eight-item ring menu that slides up above a soft key bar, together with a
 * popup menu and a loading spinner shown while a request is pending. handleKey tries the waiting
 * state first, then the open popup, then the soft keys, then scrolling and selection, and it only
 * changes fields such as scrollOffset, slideDirection, animState and their start times. paint
 * reads those times against the clock to place the panel and glide the icons, asking for repaints
 * until each animation ends. The request methods put the menu into a waiting state that swallows
 * keys until the right soft key dispatches the pending action through a DispatchThread. Horizontal
 * extents come from DeviceProfile.screenHeight and vertical positions from
 * DeviceProfile.screenWidth.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an MIDP list menu in the shape of circular ring.
 */
public class RingMenu extends Item2 
{
    /**
     * Length in ms of the panel sliding in or out; set to 250 in the constructor.
     */
    private final int animDuration;
    /**
     * Length in ms of the one-slot icon glide after each scroll key.
     */
    private final int slideDuration=500;
    
    /**
     * Easing table for paintSlider: the elapsed share of slideDuration picks an entry, and 127
     * minus that entry scales the glide offset.
     */
    private final static byte[] angleTable={0, 6, 13, 19, 
        26, 32, 39, 45, 51, 57, 63, 69,
        74, 79, 84, 89, 94, 98, 102, 106, 
        109, 113, 116, 118, 120, 122, 124, 125, 
        126, 126};
    
    
    /**
     * STATE_CLOSE_SLOW is also the resting state after any slide ends and paints the panel fully
     * raised while not idle; OPEN_SLOW slides it in and CLOSE_FAST slides it out.
     */
    private final static byte STATE_CLOSE_SLOW=0;
    private final static byte STATE_OPEN_SLOW=1;
    private final static byte STATE_CLOSE_FAST=2;
    
    private byte animState; // STATE_CLOSE_SLOW | STATE_OPEN_SLOW | STATE_CLOSE_FAST
    /**
     * Clock time the current panel slide is measured from; startSlide shifts it back so a reversed
     * slide resumes from where the panel is.
     */
    private long animStart;
    
    /**
     * Clock time of the latest scroll key, the start of the icon glide.
     */
    private long slideStart;
    private byte slideDirection;
    private final static byte SLIDE_STILL=0;
    private final static byte SLIDE_UP=1;
    private final static byte SLIDE_DOWN=2;  
    /**
     * ACTION_CALL_VALUE dispatches on a new thread, ACTION_ENTER runs the dispatch inside the key
     * handler.
     */
    private final static byte ACTION_ENTER=1;
    private final static byte ACTION_CALL_VALUE=0;    
    /**
     * Each row pairs a label with a ScreenFactory code, or an Integer array that pushes one screen
     * per entry in order; paintItems and getRelativeIndex wrap with % 8, so the table must keep
     * eight rows.
     */
    private final static Object[][] menuItems={
        {MessageFormat.search,new Integer(36)},
        {MessageFormat.profile,new Integer(12)},
        {MessageFormat.contacts,new Integer(8)},
        {"Home",new Integer(18)},
        {MessageFormat.im,new Integer(20)},
        {MessageFormat.inbox,new Integer[]{new Integer(13),new Integer(10)}},
        {MessageFormat.myServices,new Integer(25)},
        {MessageFormat.settings,new Integer(39)}
    };
    /**
     * Set by every slide and key move and read through isSelecting; nothing in this class clears
     * it.
     */
    private boolean selecting=false;    
    /**
     * True once a scroll key moved the ring since the last slide; only then can paintItems ask for
     * the pointer over the selected icon.
     */
    private boolean keyMoved;
    /**
     * True while the panel is hidden; markStarted and startSlide clear it, and a finished close
     * sets it again.
     */
    private boolean idle=true;
    /**
     * Unbounded step count in either direction; slot i shows item (i - scrollOffset) mod 8.
     */
    private int scrollOffset;

    private final Image background;
    private final Image highlight;
    
    /**
     * paintCell shifts this strip left by menuIndex*iconHeight and clips, so each icon is a square
     * iconHeight wide.
     */
    private final Image icons; // the image holding all the icons
    final int itemSize; // iconHeight + ringSize
        
    private final static int[] panelColors={0x00FFFFFF,0x00BEBEBE};
    private final static int[] highlightColors={0x006B15DF,0x006B15DF};

    /*
     * Represents the index of the currently selected item in the menu.
     */
    public int selectedIndex = 3;
    private final int spinnerBase;
    private final int iconHeight;
    private final int startY;
    private final int rowSpacing;
    private final int padding;
    private final int centerIndex; // middle index of the odd number of visible items
    private final int ringSize; // whitespace arround icon
    
    final int cornerRadius=10;    
    private String title;
    private String softLabel;
    private boolean disabled;
    private ItemSource source; // where the menu gets its current item from
    private ButtonLabels commands;
    /**
     * Used by findActiveItem when the source's current item is not a TapTextBox.
     */
    private TapTextBox fallbackItem;
    public MenuScreen popup;
    /**
     * While true, paint adds the spinner and handleKey swallows every key, acting only on the
     * right soft key.
     */
    private boolean waiting; 
    /**
     * pendingAction, pendingValue and pendingInput are set by the request methods and read back
     * through the static accessors.
     */
    private byte pendingAction;
    private int pendingValue=0;
    private ObjectKey pendingInput;
    /**
     * Set through setLoadedImage and drawn above the spinner box.
     */
    private Image loadedImage;
    /**
     * Eight shades rotated one slot per 100 ms in paintLoadingSpinner.
     */
    private final static int[] spinnerColors={0x00333333, 0x00666666, 0x00999999, 0x00CCCCCC, 0x00DDDDDD, 0x00EEEEEE, 0x00FFFFFF, 0x00FFFFFF };
    final int cellWidth;
    final int cellMargin;
    /**
     * Set under this object's lock in loadIconAsync so only one loader starts while loadedImage is
     * null.
     */
    boolean loading=false;
    
    /**
     * Height of the soft key bar and the popup: one small bold font height plus padding above and
     * below.
     */
    public int preferredHeight()
    {
        return AppFont.SMALL_BOLD.getFontHeight()+padding*2;
    }

    /**
     * Constructs a MIDP list menu with a list of predefined commands.
     */
    public RingMenu() 
    {
        super();
        // Spinner box sizes: a sixth of screenHeight per cell, a third of that as margin.
        cellWidth=DeviceProfile.screenHeight/6;
        cellMargin=cellWidth/3;
        icons=ImageCache.getInstance().loadImage("/res/c_all.png");
        iconHeight=icons.getHeight();
        spinnerBase=8;
        padding=AppFont.SMALL_BOLD.getLineHeight()/3; // a third of the line height
        // Panel layout from the top: padding, label line, padding, icon row, padding.
        setHeight(iconHeight+AppFont.SMALL_BOLD.getLineHeight()+padding*3);
        // needsKeyFix devices skip the prebuilt gradient and highlight images, and the paint code
        // fills flat colours instead.
        if(!DeviceProfile.needsKeyFix)
            background=ImageUtil.createGradientImage(DeviceProfile.screenHeight,getHeight2(),panelColors,1);
        else
            background=null;
        // Counts slots of iconHeight+5 fitting in screenHeight less half an icon, capped at 8;
        // e.g. screenHeight 176 and icons 24 leave 164, which loses 29 five times to 19, so
        // visibleCount reaches 6 and drops to 5 below.
        int size=5;
        int visibleCount=1;
        int availableHeight=DeviceProfile.screenHeight-iconHeight/2;
        int itemHeight=iconHeight+size;
        while(visibleCount<8 && availableHeight>itemHeight){
            availableHeight-=itemHeight;
            visibleCount++;
        }
        if(visibleCount%2==0)
            visibleCount--; // keep an odd count so one item sits in the middle
        // Splits the leftover space into visibleCount+1 equal gaps; with the numbers above,
        // (176-120-12)/6 = 7.
        rowSpacing=(DeviceProfile.screenHeight-iconHeight*visibleCount-iconHeight/2)/(visibleCount+1); // rowSpace around each icon
        // Division binds tighter than the shift, so this is (rowSpacing/3)*2; 7 gives 4.
        int availSpace=rowSpacing/3<<1; // must be divisible by 2
        if(availSpace%2!=0)
            availSpace--; // must be divisible by 2 to ensure correct center factor 
        ringSize=availSpace;        
        itemSize=iconHeight+ringSize;
        startY=-iconHeight*3/4; // start three quarters of an icon before the edge
        if(!DeviceProfile.needsKeyFix)
        {
            // Fills the mask with the key colour and a black rounded square over it, then passes
            // it with a gradient of the same size to applyColorKeyMask.
            Image mask=Image.createImage(itemSize,itemSize);
            Graphics maskGraphics=mask.getGraphics();
            maskGraphics.setColor(ImageUtil.getKeyColor());
            maskGraphics.fillRect(0,0,itemSize,itemSize);
            maskGraphics.setColor(0);
            maskGraphics.fillRoundRect(0,0,itemSize,itemSize,10,10);
            highlight=ImageUtil.applyColorKeyMask(mask,ImageUtil.createGradientImage(itemSize,itemSize,
                     highlightColors, 1));
        }
        else
            highlight=null;
        animDuration=250;
        // visibleCount is odd here, so this is visibleCount/2+1; 5 gives 3, which is also the
        // starting selectedIndex.
        centerIndex=(visibleCount/2)+visibleCount%2;
        // Widest label, so paintItemLabel can place its pointers at a fixed spot whatever label is
        // shown.
        int maxWidth=0;
        for(int i=0;i<menuItems.length;i++)
        {
            int tWidth=AppFont.SMALL_BOLD.stringWidth((String)(menuItems[i][0]));
            if(tWidth>maxWidth)
                maxWidth=tWidth;
        }
        maxLabelWidth=maxWidth;
        title="Options";
        softLabel=MessageFormat.hideMenu;
        disabled=false;
        // The popup is built with the soft key bar height.
        int popupHeight=preferredHeight();    
        popup=new MenuScreen(popupHeight);
        animState=STATE_CLOSE_SLOW;
        // May start the image load now so it can be ready before the spinner first shows.
        loadIconAsync();
    }
    
    public boolean isInteractive()
    {
        return true;
    }

    /**
     * Initiates the slide of the menu out of its container canvas or back into it.
     */
    public void animate()
    {
        // Only ever closes: with idle false, startSlide moves either of these states to
        // STATE_CLOSE_FAST; while idle or already closing fast it does nothing.
        if (!idle && (animState == STATE_CLOSE_SLOW || animState == STATE_OPEN_SLOW))
        {
            startSlide();
        } 
    }

    /**
     * Marks the menu as no longer idle.
     */    
    public void markStarted()
    {
        // Shows the panel fully raised without running the opening slide, since animState stays
        // STATE_CLOSE_SLOW.
        idle = false;
    }

   /**
    * Starts or reverses the panel slide and clears keyMoved so no pointer shows until the next
    * scroll.
    */
   private void startSlide() {
      selecting=true;
      // The offset value is adjusted so that the slide out/in 
      // starts from where it left off.
      if (animState == STATE_CLOSE_SLOW)
         animStart = System.currentTimeMillis();
      else
      {
         // Mirrors the time already run: e.g. 100 ms into a 250 ms slide gives progress 40 and
         // offset (100-40)*250/100 = 150, so the reversed slide starts at progress 60, the same
         // panel height counted the other way.
         int offset = (100 - (int)((System.currentTimeMillis() - animStart) * 100 / animDuration)) * animDuration / 100;
         animStart = System.currentTimeMillis() - offset;
      }

      // From hidden, re-centres the ring on selectedIndex and opens; centerIndex 3 with
      // selectedIndex 3 gives scrollOffset 0, so getRelativeIndex returns 3 again.
      if (idle)
      {
         scrollOffset = centerIndex - selectedIndex;
         idle = false;
         animState = STATE_OPEN_SLOW;
         softLabel = MessageFormat.hideMenu;
      }
      else if (animState == STATE_CLOSE_FAST) 
      {
         animState = STATE_OPEN_SLOW;
         softLabel = MessageFormat.hideMenu;
      }
      else
      {
         animState = STATE_CLOSE_FAST;
         softLabel = MessageFormat.showMenu;
      }
      keyMoved=false;
   }

   /**
    * Runs a DelayedTask for this menu with the given period on its own thread.
    */
   public void runTask(int period) {
      Thread imThread=new Thread(new DelayedTask(this,period));      
      imThread.start();
   }
    
    //--------- Key Event handling ---------------

    public boolean handleKey(int code, int type, StackCanvas display) 
    {
        if (disabled)
        {
            // This will allow canvas event to trickle down to the listener when the 
            // ringMenu is disabled.
            return false;
        }
        if(waiting)
        {
            // The right soft key is the only key that acts while waiting; paintSoftKeys labels it
            // Cancel.
            if(code==DeviceProfile.keyRightSoft)
            {
                // endWait runs after a synchronous run returns, but a started thread may read the
                // pending fields later; they stay set until the next request.
                Thread caller=new DispatchThread(this,display);
                switch(pendingAction)
                {
                    case ACTION_CALL_VALUE:
                        caller.start();
                        break;
                    case ACTION_ENTER:
                        caller.run();
                        break;
                }
                endWait();
            }
            return true; // swallow all keys while waiting
        }
        else if(popup.isOpen())
        {
            // An open popup takes all remaining keys, soft keys included.
            return popup.handleKey(code,type,display);
        }
        // handle softkey events
        if(code==DeviceProfile.keyRightSoft)
        {
            // clear the active text item first, if there is one
            if(findActiveItem()!=null)
            {
                // findActiveItem returns an item only if it holds text and is not in native
                // editing, on devices whose keyCodeClear is Integer.MIN_VALUE.
                findActiveItem().reset();
                return true;
            }
            // The right soft key sends the left command, matching paintSoftKeys, which draws
            // getLeftLabel on the right.
            if(commands!=null)
            {
                // forward command to whatever's listening
                display.handleCommand(commands.getLeftCommand());
                return true;
            }
            // With nothing to clear and no commands, the right soft key opens or closes the ring.
            startSlide();
            return true;
        }
        else if(code==DeviceProfile.keyLeftSoft)
        {
            // forward command to whatever's listening
            if(commands!=null){
                // Likewise the left soft key sends the right command, whose label is drawn on the
                // left.
                display.handleCommand(commands.getRightCommand());
                return true;
            }
            // When hidden and without commands, the left soft key goes to the popup; the key is
            // consumed either way.
            if(this.idle){
                popup.handleKey(code, type, display);
            }
            return true;
        }
        else if (!idle && !waiting)
        {
            // Types 2 and 5 each scroll one step and restart the glide; every slideDirection value
            // takes the same path, so a key during a glide cuts it short instead of queueing.
            switch(type)
            {
                case 2:
                    selecting=true;
                    switch (slideDirection)
                    {
                        case SLIDE_STILL:
                        case SLIDE_UP:
                        case SLIDE_DOWN:
                            // Each item moves one slot higher, and the positive SLIDE_DOWN offset,
                            // applied as -slideOffset in paintCell, draws it starting one slot
                            // back.
                            scrollOffset++;
                            slideStart = System.currentTimeMillis();
                            slideDirection = SLIDE_DOWN;
                            keyMoved=true;
                            return true;
                        default:
                            return true;
                     }
                case 5:
                    selecting=true;
                    switch (slideDirection)
                    {
                        case SLIDE_STILL:
                        case SLIDE_UP:
                        case SLIDE_DOWN:
                           // The opposite step: items move one slot lower, and SLIDE_UP negates
                           // the glide offset.
                           scrollOffset--;
                           slideStart = System.currentTimeMillis();
                           slideDirection = SLIDE_UP;
                           keyMoved=true;
                           return true;
                        default:
                           return true;
                     }
                case 8:
                    // open the screen(s) of the selected menu item
                    selecting=true;
                    // Selection follows the centre slot, so selectedIndex is recomputed from
                    // scrollOffset before the table lookup.
                    selectedIndex=getRelativeIndex();
                    // The canvas colour is set to 0 while the stack is flushed and rebuilt, then
                    // to 5.
                    Object dest=menuItems[selectedIndex][1];
                    if(dest!=null)
                    {
                        if(dest instanceof Integer){
                            ((StackCanvas)(App.canvas)).setColor(0);
                            Navigator.getInstance().flushStack();
                            Navigator.getInstance().pushScreen
                               (ScreenFactory.createScreen(((Integer)dest).intValue()),
                                  1,(BaseCanvasScreen)display);
                            ((StackCanvas)(App.canvas)).setColor(5);
                        }
                        else if(dest instanceof Integer[]){
                            Integer[] stackedScreen=(Integer[])dest;
                            ((StackCanvas)(App.canvas)).setColor(0);
                            Navigator.getInstance().flushStack();
                            // One push per array entry, in array order, onto the freshly flushed
                            // stack.
                            for(int i=0;i<stackedScreen.length;i++){
                                Navigator.getInstance().pushScreen
                                    (ScreenFactory.createScreen(stackedScreen[i].intValue()),
                                       1,(BaseCanvasScreen)display);
                            }
                            ((StackCanvas)(App.canvas)).setColor(5);
                        }
                        
                    }
                    // Closes the ring after the choice, through animate's fast close.
                    animate();
                    return true;
                default:
                    // idle is false inside this branch, so other key types are consumed here.
                    return !idle;
            }        
        }
        // Reached only while idle with no soft key matched, so the key passes on to the caller.
        return false;
    }
    //--------- Rendering Routines ---------------

    public void paint(Graphics2 graphics, boolean selected, StackCanvas caller) {
        // The popup replaces the ring and spinner; the soft key bar is drawn last in every case so
        // it sits on top.
        if(popup.isOpen()){
            popup.paint(graphics,selected,caller);
        }
        else{
            if (!idle) {
                paintSlider(graphics);
            }
            if(waiting){
                paintLoadingSpinner(graphics);
            }
        }
        paintSoftKeys(graphics, caller);
    }

    private void paintLoadingSpinner(Graphics2 graphics) {
      // A repaint is requested every frame so the spinner keeps turning while waiting.
      App.renderer.requestRepaint();
      // A centred square box a third of screenWidth less two margins; cellTop centres against
      // screenWidth and cellLeft against screenHeight.
      int choiceSize=DeviceProfile.screenWidth/3-cellMargin*2;
      int cellTop=(DeviceProfile.screenWidth-choiceSize)>>1;
      int cellLeft=(DeviceProfile.screenHeight-choiceSize)>>1;
      // Eight dots, each a fifth of the inner box, sit at the corners, pulled in by offset, and at
      // the edge midpoints.
      int diameter=(choiceSize-cellMargin*2)/5;
      int halfWidth=diameter/2;
      int offset=cellMargin*2/3;
      // Called on every frame; the loading flag limits it to one loader.
      loadIconAsync();
      if(null!=loadedImage)
      {
          graphics.drawImage(loadedImage,(DeviceProfile.screenHeight-loadedImage.getWidth())>>1,
                DeviceProfile.screenWidth>>2,Graphics.TOP|Graphics.LEFT);
      }
      int cellColor=0xFFFFFF;
      graphics.setColor(cellColor);
      graphics.fillRoundRect(cellLeft,cellTop,choiceSize,choiceSize,cellMargin,cellMargin);
      cellColor=0x000000;
      graphics.setColor(cellColor);
      // The outline is drawn only on devices without weak references.
      if(!DeviceProfile.hasWeakReferences)
         graphics.drawRoundRect(cellLeft,cellTop,choiceSize,choiceSize,
                cellMargin,cellMargin);
      // rotate the 8 colors by one step every 100 ms
      int colorIdx=(int)(System.currentTimeMillis()%800L)/100;
      // Steps colorIdx backwards while walking spinnerColors forwards, so shade k lands at slot
      // (start - k) mod 8; start 2 puts the first shade at slot 2, the next at 1, then 0, then 7.
      int[] activeColors=new int[8];
      for(int i=0;i<spinnerColors.length;i++)
      {
         activeColors[colorIdx]=spinnerColors[i];
         if(0==colorIdx)
            colorIdx=7;
         else
            colorIdx--;
      }
      // Slots run clockwise from the top: 0 top, 1 top-right, 2 right, 3 bottom-right, 4 bottom, 5
      // bottom-left, 6 left, 7 top-left, so the first shade moves one dot clockwise every 100 ms.
      graphics.setColor(activeColors[0]);
      graphics.fillArc(cellLeft+(choiceSize>>1)-halfWidth,cellTop+cellMargin-halfWidth,
            diameter,diameter,0,360); 
      graphics.setColor(activeColors[7]);
      graphics.fillArc(cellLeft+cellMargin-halfWidth+offset,cellTop+cellMargin+offset-halfWidth,
            diameter,diameter,0,360); 
      graphics.setColor(activeColors[1]);
      graphics.fillArc(cellLeft+choiceSize-cellMargin-halfWidth-offset,cellTop+cellMargin+offset-halfWidth,
            diameter,diameter,0,360); 
      graphics.setColor(activeColors[5]);
      graphics.fillArc(cellLeft+cellMargin-halfWidth+offset,cellTop+choiceSize-cellMargin-offset-halfWidth,
            diameter,diameter,0,360); 
      graphics.setColor(activeColors[3]);
      graphics.fillArc(cellLeft+choiceSize-cellMargin-halfWidth-offset,cellTop+choiceSize-cellMargin-offset-halfWidth,
            diameter,diameter,0,360); 
      graphics.setColor(activeColors[6]);
      graphics.fillArc(cellLeft+cellMargin-halfWidth,cellTop+(choiceSize>>1)-halfWidth,
            diameter,diameter,0,360);  
      graphics.setColor(activeColors[2]);
      graphics.fillArc(cellLeft+choiceSize-cellMargin-halfWidth,cellTop+(choiceSize>>1)-halfWidth,
            diameter,diameter,0,360);   
      graphics.setColor(activeColors[4]);
      graphics.fillArc(cellLeft+(choiceSize>>1)-halfWidth,cellTop+choiceSize-cellMargin-halfWidth,
            diameter,diameter,0,360);   
   }
   
   /**
    * Starts a GroupImageLoader at most once while no image is loaded, only with weak references
    * and no key fix; the lock keeps the null check and the flag together across the constructor
    * and paint callers.
    */
   private void loadIconAsync()
   {
      if(DeviceProfile.hasWeakReferences && !DeviceProfile.needsKeyFix)
      {
         synchronized(this)
         {
            if(null==loadedImage && !loading){
               loading=true;
               new GroupImageLoader(this).start();
            }
         }
      }
   }
   
   private void paintSlider(Graphics2 graphics)
   {
        int slideOffset = 0;
       // Eases the slide using the angle table.
       if (slideDirection != SLIDE_STILL)
       {
            // Keeps repainting until the glide ends.
            App.renderer.requestRepaint();
           int n = angleTable.length;
           // Elapsed share of slideDuration as a table index; with 30 entries over 500 ms it
           // advances about every 17 ms.
           int index = (int)((System.currentTimeMillis() - slideStart) * n / slideDuration);
           if (index >= n)
               slideDirection = SLIDE_STILL;
           else
           {
               // The calculation below computes the sine of a gliding angle 
               // depending on where the slide is in the animation process.
                slideOffset = (iconHeight + rowSpacing) * (127 - angleTable[index]) / 127;

               // SLIDE_UP negates the offset so the glide runs the other way.
               if (slideDirection == SLIDE_UP)
                   slideOffset *= -1;
           }
       }
       // y starts at the bottom edge and is raised by the panel's visible share.
       int y=DeviceProfile.screenWidth;
       if (animState != STATE_CLOSE_SLOW)
       {
            // progress scales 0-100
           App.renderer.requestRepaint();
            // Percent of animDuration elapsed, e.g. 125 ms of 250 gives 50.
            int progress = (int)((System.currentTimeMillis() - animStart) * 100 / animDuration);
           if (progress >= 100)
           {
               // A finished close hides the panel; a finished open leaves it fully raised. Both
               // settle in STATE_CLOSE_SLOW.
               if (animState ==STATE_CLOSE_FAST)
               {
                   idle = true;
               }
                  else
                  {
                     y-=getHeight2();
                  }
               animState = STATE_CLOSE_SLOW;
           }
           else
           {
               // Opening raises with progress and closing lowers with it, so at 50 half of
               // getHeight2 shows either way; the clamp stops it rising past fully raised.
               int temp = animState != STATE_OPEN_SLOW ? 100 - progress : progress;
               y -= temp * getHeight2() / 100;
               if (y < DeviceProfile.screenWidth - getHeight2())
                   y = DeviceProfile.screenWidth - getHeight2();
           }
       }
       else
       {
           y -= getHeight2();
       }
       // Lifts the whole panel above the soft key bar.
       y-=(preferredHeight());
       if(null!=background){
           graphics.drawImage(background,0,y,0); 
       }
       else{
           graphics.setColor(panelColors[0]); // implied top left anchor
           graphics.fillRect(0,y,DeviceProfile.screenHeight,getHeight2());
       }           
       // Moves past the top padding, label line and gap to the icons' top edge; the label is drawn
       // back up at y - padding - line height.
       y+=(padding<<1)+AppFont.SMALL_BOLD.getLineHeight();

        // Returns the item in the centre slot, so during a glide the label names what sits there,
        // highlighted only when it equals selectedIndex.
        int tindex = paintItems(graphics,
                              slideOffset,
                              selectedIndex,
                              y);

        paintItemLabel(graphics,
                y-padding-AppFont.SMALL_BOLD.getLineHeight(),            
                (String)(menuItems[tindex][0]),
                tindex==selectedIndex);
    }
    
    private int paintItems(Graphics2 graphics,
            int slideOffset,
            int tindex,
            int y)
    {
       // Draws the slots from one before the first visible position onwards.
       for (int i = -1; i < 8; i++)
       {
           // Java's % keeps the sign, so negatives are moved into 0-7; i -1 with scrollOffset 2
           // gives -3, then 5.
           int index = (i - scrollOffset) % 8;
           if (index < 0)
            index += 8;
           boolean show = true;
           // During a glide the pointer is hidden on the centre slot and on the slot before it for
           // SLIDE_UP, or after it for SLIDE_DOWN.
           int d = centerIndex - i;
           if (slideOffset != 0)
           {
               if (slideDirection == SLIDE_UP)
               {
                   if (d == 0 || d == 1)
                       show = false;
               }
               else if (slideDirection == SLIDE_DOWN)
               {   
                   if (d == 0 || d == -1)
                       show = false;
               }
           }
           // Slots are iconHeight + rowSpacing apart from startY; slot -1 and slots past the
           // visible count are drawn too, so gliding items are already in place.
           paintCell(graphics,
                    startY+(iconHeight+rowSpacing)*i,
                    y,index,
                    i==centerIndex,
                    show&&keyMoved&&index==selectedIndex,
                    -slideOffset);
           
           // centerIndex is always between 1 and 4 here, so tindex is always overwritten and the
           // passed-in value is never returned.
           if (i == centerIndex)
               tindex = index;
       }
       return tindex;
    }
    
    /**
     * Widest menu label, computed once in the constructor.
     */
    private final int maxLabelWidth;
    
    private void paintItemLabel(Graphics2 graphics, int y, String command, boolean selected)
    {
       graphics.setStyle(AppFont.SMALL_BOLD);
       graphics.setColor(selected ? 0x005B0FC6 : 0x00000000);
       int startX = (DeviceProfile.screenHeight - AppFont.SMALL_BOLD.stringWidth(command)) / 2;
       graphics.drawString(command, startX, y, Graphics.TOP | Graphics.LEFT);
       
       // paint the left and right pointers
        graphics.setColor(0);
        // The pointers sit 5 px outside the widest label on each side, so they stay put when the
        // label width changes.
        startX = (DeviceProfile.screenHeight - maxLabelWidth) / 2 - 5;
        // Centres the triangles on the text line; each is size wide and twice size tall.
        y+=AppFont.SMALL_BOLD.getFontHeight()>>1;
        int size=AppFont.SMALL_BOLD.getFontHeight()>>2;
        ImageUtil.drawTriangle(graphics,startX-size,y-size,size,size<<1,true);
        ImageUtil.drawTriangle(graphics,startX+maxLabelWidth+10,y-size,size,size<<1,false);
    }
    
    public void setSource(ItemSource c)
    {
        source=c;
        // The popup shares the same item source.
        popup.setItemSource(source);
    }

    private TapTextBox findActiveItem()
    {
        // Only devices with no clear key code let the right soft key double as Clear.
        if(DeviceProfile.keyCodeClear==Integer.MIN_VALUE)
        {
            TapTextBox result=null;
            if(source != null)
            {
                // The source's own text box wins; the fallback is used only when the current item
                // is some other type.
                if(source.getItem() instanceof TapTextBox)
                    result=(TapTextBox)source.getItem();
                else if(null!=fallbackItem)
                    result=fallbackItem;
                if(result!=null && !result.isNativeEditing() && result.getText()!=null && result.getText().length()>0)
                    return result;
            }
        }
        return null;
    }
    
    public void setFallbackItem(TapTextBox aFallback)
    {
        fallbackItem=aFallback;
    }
    
    public void setCommands(ButtonLabels aCommands)
    {
        commands=aCommands;
    }
    
    private void paintLeftKey(Graphics2 graphics,int paddingX,int paddingY,int textWidth)
    {
        // paintSoftKeys passes the 4 px padding as paddingX and the bar height as paddingY, so the
        // backdrop starts 4 px off the left edge and is textWidth+16 wide.
        graphics.fillRoundRect(0-paddingX,DeviceProfile.screenWidth-paddingY-paddingX,textWidth+paddingX*4,paddingX+paddingY-1,paddingX<<1,paddingX<<1);
    }
    
    private void paintRightKey(Graphics2 graphics,int paddingX,int paddingY,int textWidth)
    {
        // Here the arguments arrive the other way round, paddingX the bar height and paddingY 4,
        // so the backdrop starts 12 px before the text and ends 4 px past the right edge.
        graphics.fillRoundRect(DeviceProfile.screenHeight-textWidth-paddingY*3,DeviceProfile.screenWidth-paddingX-paddingY,textWidth+paddingY*4
                ,paddingY+paddingX-1,paddingY<<1,paddingY<<1);
    }
    
    private void paintSoftKeys(Graphics2 graphics, StackCanvas caller)
    {
       // Paints the soft key bar at the bottom of the screen.
       int height = this.preferredHeight();
       int keyPadding=4;
       graphics.setStyle(AppFont.SMALL_BOLD); 
       graphics.setColor(0x00A9ABD5);
       // Bar background across the full width at the bottom, preferredHeight tall.
       graphics.fillRect(0, DeviceProfile.screenWidth-height, DeviceProfile.screenHeight, height);
       boolean gotCommand=false;
       if(waiting){
          // Key backdrops are drawn in white inside a clip limited to the bar.
          graphics.setClip(0, DeviceProfile.screenWidth - height, DeviceProfile.screenHeight, height);
          graphics.setColor(0x00FFFFFF);
          gotCommand=true;
          paintRightKey(graphics,height,keyPadding,AppFont.SMALL_BOLD.stringWidth("Cancel"));
       }
       else{
           if(findActiveItem()!=null && !popup.isOpen()){
               graphics.setClip(0, DeviceProfile.screenWidth - height, DeviceProfile.screenHeight, height);
               graphics.setColor(0x00FFFFFF);
               gotCommand=true;
               paintRightKey(graphics,height,keyPadding,AppFont.SMALL_BOLD.stringWidth("Clear"));
           }
           if(commands!=null){
               graphics.setClip(0, DeviceProfile.screenWidth - height, DeviceProfile.screenHeight, height);
               graphics.setColor(0x00FFFFFF);
               String tLabel=commands.getRightLabel();
               if(null!=tLabel){
                   paintLeftKey(graphics,keyPadding,height,AppFont.SMALL_BOLD.stringWidth(tLabel));
               }
               // A command's right backdrop is skipped when the Clear backdrop already holds that
               // side.
               if(findActiveItem()==null){
                   String rightLabel=commands.getLeftLabel();
                   if(null!=rightLabel)
                       paintRightKey(graphics,height,keyPadding,AppFont.SMALL_BOLD.stringWidth(rightLabel));
               }
           }
       }
       // separator line above the soft keys
       graphics.setColor(0x005A10CE);
       graphics.drawLine(0, DeviceProfile.screenWidth-height, DeviceProfile.screenHeight, DeviceProfile.screenWidth-height);
       graphics.setColor(0x00000000);
       String leftStub=null;
       String rightStub=null;
       // Left text is blank while waiting, else the command, Select for the popup, or the title
       // when idle; a shown ring with no command gets no left text.
       if(waiting){
           leftStub="";
       }
       else if(commands!=null){
           leftStub=commands.getRightLabel();
       }
       else if(popup.isOpen())
           leftStub="Select";
       else if (idle) 
           leftStub=title;

       // Right text priority: Cancel, then Clear if its backdrop was drawn, then the command, then
       // the ring's show or hide label.
       if (waiting||popup.isOpen()) rightStub="Cancel";
       else if(gotCommand) rightStub="Clear";
       else if(commands!=null) rightStub=commands.getLeftLabel();
       else rightStub=softLabel;
      
       // Text is centred vertically in the bar.
       int y=DeviceProfile.screenWidth- height + (height >> 1);
       if (leftStub != null){
           graphics.drawString(leftStub, keyPadding , y, Graphics.LEFT | Graphics.VCENTER);
       }
       if (rightStub != null)
          graphics.drawString(rightStub, ((Canvas)caller).getWidth() - keyPadding, y, Graphics.RIGHT | Graphics.VCENTER);
    }

    /*
     * Returns the index of the menu item in the center slot, always within 0-7.
     */    
    private int getRelativeIndex()
    {
        // Same mapping paintItems uses for slot centerIndex, so the selection matches the
        // highlighted slot.
        int index = (centerIndex - scrollOffset) % 8;
        if (index < 0)
            index += 8;
        return index;
    }

    public void setSelectedIndex(int newIndex)
    {
        // Does not move the ring; startSlide re-centres on it the next time the panel opens from
        // idle.
        selectedIndex = newIndex;
    }
    
    /*
     * Draws and offsets each item depending on their proximity to the center index.
     */
    private void paintCell(Graphics2 graphics,        
            int x,
            int y,
            int menuIndex,
            boolean highlights,
            boolean triangle,
            int dx)
    {
       int origColor = graphics.getColor();
       graphics.setColor(0x006B15DF);
       int triWidth=3;

       // The highlight appears only once the glide has settled (dx 0), centred on the icon by a
       // ringSize border.
       if (highlights == true && dx == 0)
       {
          int highlightX=x-ringSize/2;
          int highlightY=y-ringSize/2;
          if(null!=highlight)
             graphics.drawImage(highlight, highlightX, highlightY, Graphics.TOP | Graphics.LEFT);
          else{
             graphics.setColor(highlightColors[0]);
             graphics.fillRoundRect(highlightX,highlightY,itemSize,itemSize,10,10);
          }
       }

       // draw a pointer above the selected item when it is not in the center slot
       if (triangle == true && !highlights)
       {
           // Pointer centred on the icon, tip 3 px above it and base 6 px above, 2*iconHeight/7
           // wide.
           graphics.fillTriangle(dx+x+iconHeight/2, y-triWidth, dx+x+iconHeight/2+iconHeight/7, y-triWidth*2
                   ,dx+x+iconHeight/2-iconHeight/7, y-triWidth*2);
       }
       // Clips to one icon square so only this item's part of the strip shows, then restores a
       // full-screen clip.
       graphics.setClip( x+dx, y,iconHeight,iconHeight);
       graphics.drawImage(icons, x+dx-(menuIndex*iconHeight), y, 
                    Graphics.TOP | Graphics.LEFT);
       graphics.setClip(0,0,DeviceProfile.screenHeight,DeviceProfile.screenWidth);
       graphics.setColor(origColor);
    }
    
    public void requestValue(int index)
    {
        beginWait();
        pendingValue=index;
        pendingAction=ACTION_ENTER;
        pendingInput=null;
    }
    
    public void requestInput(ObjectKey aChannel)
    {
        beginWait();
        pendingValue=0;
        pendingAction=ACTION_ENTER;
        pendingInput=aChannel;
    }
   
    /**
     * Resets the pending fields to a plain ENTER with no input, so each request method sets only
     * what it needs after calling this.
     */
    public void beginWait()
    {
        waiting=true;
        pendingValue=0;
        pendingAction=ACTION_ENTER;
        pendingInput=null;
    }
    
    public void requestInputAt(ObjectKey aChannel,int index)
    {
        beginWait();
        pendingInput=aChannel;
        pendingValue=index;
        pendingAction=ACTION_ENTER;
    }
    
    public void requestAction(int index)
    {
        beginWait();
        pendingValue=index;
        // The only request whose dispatch runs on a new thread.
        pendingAction=ACTION_CALL_VALUE;
        pendingInput=null;
    }
    
    public void endWait()
    {
        // Leaves the pending fields as they were for the dispatcher to read.
        if(waiting)
        {
            waiting=false;
        }
    }

    /**
     * Package-level static accessors for private fields used by other classes in the package.
     */
    static boolean isSelecting(RingMenu menu)
    {
        return menu.selecting;
    }

    static boolean isIdle(RingMenu menu)
    {
        return menu.idle;
    }

    static ObjectKey getPendingInput(RingMenu menu)
    {
        return menu.pendingInput;
    }

    static int getPendingValue(RingMenu menu)
    {
        return menu.pendingValue;
    }

    /**
     * Stores the image drawn above the spinner; once it is set, loadIconAsync starts no more
     * loaders.
     */
    static Image setLoadedImage(RingMenu menu, Image image)
    {
        menu.loadedImage=image;
        return image;
    }

    static Image getLoadedImage(RingMenu menu)
    {
        return menu.loadedImage;
    }
}
