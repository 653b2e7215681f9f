package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Pop-up menu listing the given items followed by the standard commands.
 */
public class MenuScreen
    extends FilteredList
{
    /** Filter flag given to the standard commands. */
    public static final Integer DEFAULT_FLAG = new Integer(1);

    private AppFont cachedFont;
    // If this is given as one of the items in a call to buildItems, it will
    // show up as a menu separator at that position.
    public static final Object SEPARATOR = new Object();

    private static String[] commandLabels;
    private static int[] commandIds;

    /**
     * Row height is the small font's line height plus a quarter of the layout unit.
     */
    private static int rowHeight() {
    	return AppFont.SMALL_PLAIN.getLineHeight() + (Layout.height>>2)	;
    }
  
    static {
    	// The Hide command is offered only when the device reads key codes.
    	if (DeviceProfile.keyCodeReadable){
    		commandLabels= new String[]{"Help", "Hide", "Exit"};
    		commandIds= new int[]{-8,-1,-2};
    	} else {
    		commandLabels= new String[]{"Help", "Exit"};
    		commandIds= new int[]{-8,-2};
    	}
    }
    /**
     * Initializes a new MenuScreen instance.
     */
    public MenuScreen(int offset)
    {
        super(null, null, null, null, null, null);
        
        // Width comes from the screen height, which suits a screen that lays out rotated.
        setWidth(DeviceProfile.screenHeight * 3/4);

        cachedFont = AppFont.SMALL_PLAIN;

        margin = offset;
       
        setItems((Vector) null);       
      
        setPaintable(false);

    }

    public void refresh() {
    	super.refresh();

        // One extra row leaves room for the separator line; the extra pixel is for the border.
        setHeight((this.optionLabels.length+1) * rowHeight() + 1);

        setY(DeviceProfile.screenWidth - margin - getHeight2() - 1 /* 1pixel border */);
        updateScrollState();
    }

    private int margin;

    /**
     * Selects row 1 when the separator comes at index 2 or later, and row 0 otherwise.
     */
    private void updateScrollState(){
    	if (selectedPosition>=2){	
			selectedIndex=1;
    	} else {
    		selectedIndex=0;
    	}
    }

    /**
     * Shows the given items followed by the standard commands.
     */
    public void setItems(Vector items) {
     buildItems(items, true);
    }

    /**
     * Configures this menu screen to the given set of menu items.
     */
    public void buildItems(Vector items, boolean allowHome) 
    {
        // Pick apart the array to get command IDs and label strings.
        int size = 0;
        int i = 0;

        if(items != null) {
            size = items.size();

            // If a separator is present, take one away.
            if(items.contains(SEPARATOR)) {
                // Only one separator is allowed for; a second one would overflow the arrays
                // allocated below.
                size--;
            }
        }

        // Allocate arrays for the items and the standard commands.
        valueIds = new int[size + commandLabels.length];
        labels = new String[size + commandLabels.length];
        filterFlags = new int[size + commandLabels.length];

        int count = 0;

        // Grab information from the list if it is non-empty:
        if(items != null)
        {
            Enumeration items2 = items.elements();
            // The separator position is reset here, so with null items it keeps its earlier value.
            selectedFilter = -1;

            while(items2.hasMoreElements())
            {
                Object x = items2.nextElement();
                if(SEPARATOR.equals(x)) {
                    // The separator position equals the number of real items before it, for
                    // example 2 after two items.
                    selectedFilter = count;
                } else {
                   Object[] arr = (Object[]) x;

                   valueIds[count] = ((Integer) arr[0]).intValue();
                   labels[count] = (String) arr[1];
                   filterFlags[count] = ((Integer) arr[2]).intValue();
                   count++;
                }
            }
            // With no separator, it goes between the caller's items and the standard commands.
            if(selectedFilter == -1) {
                // Make sure the separator goes up before all predefined commands.
                selectedFilter = count;
            }
        }
        // Add the control options:
        for(i = 0; i < commandIds.length; i++)
        {
        	int index = count + i; 
            // This compares references, which works because the label comes from the static array
            // literal.
            if (allowHome && commandLabels[i]=="Exit") {
            	valueIds[index] = -9;
            	labels[index] = "Home";
            } else {
            	valueIds[index] = commandIds[i];
            	labels[index] = commandLabels[i];
            }
            filterFlags[index] = DEFAULT_FLAG.intValue();
        }
        included = new boolean[filterFlags.length];
    }

   /**
    * Passes the key on to the list and updates the scroll state once
    * the list is no longer interactive.
    */
   public boolean handleKey(int key, int count, StackCanvas host) {
       boolean consumed;

       consumed = super.handleKey(key, count, host);

       if(isInteractive() == false)
       {
           // Something happened in super.handleKey that ended interactive
           // state, so update the scroll state to take it into account.
           updateScrollState();
       }
       return consumed;
   }

    /**
     * Draws the menu with its border, a separator line and the selected row highlighted.
     */
   public void paint(Graphics2 g, boolean haveFocus, StackCanvas host)
   {
       int segment, i;
       g.setStyle(cachedFont);
       // Start with a blank, white menu:        
       g.setColor( 0xFFFFFF);
       g.fillRect(0, getY(), getWidth2(), getHeight2());
       	g.setColor(0x676767);
       	g.drawRect(0, getY(), getWidth2(), getHeight2());	
		int slack = rowHeight() >> 1;
		// The segment counter runs one ahead of i after the separator, so the rows below it shift
		// down by one row.
		for(i = 0, segment = 0; i < this.optionLabels.length; i++, segment++) {
			if(i==selectedPosition) {
		   		 	int screenY = getY()+1+segment*rowHeight()+(rowHeight()>>1);
				 g.setColor(0x676767);
		   		 // The line is drawn at mid-height of the separator's own segment.
		   		 g.drawLine((Layout.height<<1)>>1, screenY, getWidth2()-(Layout.height<<1), screenY);
		   		 segment++;
		     }            

			if(i == selectedIndex)
			{
				 g.setColor(0x5D10C9);
				 g.fillRect(0, (1+getY()+segment * rowHeight()), getWidth2(), rowHeight());
				 g.setColor(0xFFFFFF);
			}
			else
			{
				 g.setColor( 0x515151);
			}
			g.drawString(optionLabels[i], Layout.height, getY()+1+segment*rowHeight() + slack, 6);
		}
    }
}
