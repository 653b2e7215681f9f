/*
 * Supplies the rows of a services list: a fixed 'add new service' menu item, a divider, then
 * either a non-interactive hint panel when the transport store is empty or one menu item per
 * stored transport. getItem builds each row on demand from the current store contents, and size
 * reports the matching row count, so the two must stay in step.
 */
package unnamed;

/**
 * A SelectableList implementation that vends clickable MenuItem buttons
 */
public class LocalServicesButtonFactory implements SelectableList {
	
	SortedRecordStore store;
	
	public LocalServicesButtonFactory() {
		store = App.messenger.transports;
	}

	public Item2 getItem(int index) {

        Item2 ri = null;

        switch (index) {
	        case 0: // 'add new service' button
	        	
	        	ri = new MenuItem(101, "add new service", "", 95);
	    		((MenuItem) ri).setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 2);
	    		return ri;
	    		
	    	case 1: // divider
	    		ri = new Divider();
	    		return ri;
	    		
	        case 2: // Info (if nothing set up)
	        	if(store.getCount() == 0) {
	        		// No services set up yet, info
	        		ri = new TextPanel(0, 0, Layout.margin, -1, "To get started with IM, blogging, photo sharing and loads of great content click 'add new service'");
	        		((TextPanel)ri).setInteractive(false);
	        		return ri;
	        	}
	        	break; 
	    }
       
        // From position 2 on, rows map to store records shifted by two, so row 2 is record 0
        // whenever any record exists.
        if(this.store.getCount() > 0) { // else null
        	
			StoredTransport entry = (StoredTransport)getValue(index - 2);

			// Account and blog entries get menu items with different ids and level flags; any
			// other type code is logged and yields no row.
			switch (entry.typeCode) {
				case 1:
		    		ri = createAccountButton((ImAccount)entry.wrapped);
		    		break;
				case 20:
					ri = createServiceButton((Blog)entry.wrapped);
					break;
				default:
				{
					Log.log("TODO: Implement LocalServicesButtonFactory.getObject(int) for object type " + entry.typeCode);
	    			return null;
	        	}
			}
        }
       
        return ri;
	}
	
	private Item2 createServiceButton(Blog sph) {
		
		MenuItem ri = new MenuItem(102, sph.describe(), null, 94);
		ri.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 4 | 8);
		return ri;
	}
		
	private Item2 createAccountButton(ImAccount st) {
		
		MenuItem ri = new MenuItem(104, st.getDisplayName(), null, TabIcons.getTabIndexFor(st.iconSet, st.key));
		
		ri.setLevel(MenuScreen.DEFAULT_FLAG.intValue() | 0x10 | 8);
		return ri;
	}

	/**
	 * Lookup failures are logged and give null instead of throwing.
	 */
	public Object getValue(int index) {
		try {
			return store.getRecordAt(index);
		} catch (Exception e) {
			Log.log("LocalServicesButtonFactory.getRawObject(). Caught exception whilst trying to get element " + index + " from the store.");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Two fixed rows plus one per record, plus the hint row when empty: 3 records give 5 rows,
	 * none give 3.
	 */
	public int size() {
		return store.getCount() + 2 + (store.getCount() == 0 ? 1 : 0);
	}
}
