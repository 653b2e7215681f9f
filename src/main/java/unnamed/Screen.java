/*
 * Base for app screens that share one top tab bar and one bottom ring menu, held in static fields.
 * onKeyData builds a fresh menu with a content area, white separator boxes, a search box for
 * screens that listen for text changes, and a progress panel; it calls the subclass's onBuild
 * before adding the shared items. onKey releases these parts and then calls onDispose.
 * onTopOfStack points the shared bars at this screen's content area and commands.
 */
package unnamed;

public abstract class Screen extends StackableScreen
{
	protected LockableList root;
	public static TabBarScreen topBar = new TabBarScreen();
	public static RingMenu bottomBar = new RingMenu();
	
	private static boolean initialized = false;
	public static int margin = (Layout.width >> 1);
	/**the center section that holds the screen's content*/
	protected ScrollingObjectPlane contentArea;
	/**the search box, only created when the screen listens for text changes*/
	protected SearchBox sideBar;
	protected ProgressBarPlane statusPanel;
	
	private static boolean layoutDone = false;
	
	public Screen()
	{
		super();
		
		// The canvas clip is set on the first construction only; every later screen reuses it.
		if (!layoutDone)
		{
			((StackCanvas)App.canvas).setClip(0, topBar.getHeight2(), DeviceProfile.screenHeight, DeviceProfile.screenWidth - topBar.getHeight2() - bottomBar.getHeight2());
			layoutDone = true;
		}
	}
	
	public LockableList getMenu()
	{
		return root;
	}
	
	/**
	 * contentArea is cleared without a null check, so onKeyData must have run before this.
	 */
	public final void onKey(int _id)
	{
		root = null;
		sideBar = null;
		contentArea.clear();
		contentArea = null;
		
		//other pointers must be nullified by child
		onDispose(_id);
	}
	protected ScrollingObjectPlane getContentArea()
	{
		return contentArea;
	}
	public final void onKeyData(int _id, Object _data)
	{

		root = new LockableList();
		
		if (this instanceof TextChangeListener)
		{
			sideBar = new SearchBox(DeviceProfile.screenWidth - bottomBar.getHeight2() - (Layout.height >> 1), 32, 0);
			sideBar.setListener((TextChangeListener)this);
		}
		
		ColorBox upperBox = new ColorBox(0xffffff, 0, topBar.getHeight2(), DeviceProfile.screenHeight, 1);
		createContentArea();
		
		ColorBox lowerBox = null;
		
		if (this instanceof TextChangeListener)
			lowerBox = new ColorBox(0xffffff, 0, sideBar.getY() - 1, DeviceProfile.screenHeight, sideBar.getHeight2() * 2);
		else lowerBox = new ColorBox(0xffffff, 0, DeviceProfile.screenWidth - bottomBar.getHeight2() - 1, DeviceProfile.screenHeight, 1);
		
		
		// onBuild runs after statusPanel is made, so a subclass can replace or clear it; the null
		// check when adding covers that.
		statusPanel = new ProgressBarPlane(contentArea);
		
		onBuild(_id, _data);
		
		getMenu().addItem(contentArea);
		getMenu().addItem(upperBox);
		getMenu().addItem(lowerBox);
		getMenu().addItem(topBar);
		if (this instanceof TextChangeListener)
			getMenu().addItem(sideBar);
		if (null != statusPanel)
			getMenu().addItem(statusPanel);
		getMenu().addItem(bottomBar);
		
	}
	
	protected void createContentArea()
	{
		// Width is screenHeight minus Layout.width, which leaves margin on both sides since margin
		// is half of Layout.width. Height also subtracts the search box and Layout.height when
		// sideBar exists, so sideBar must be built before this call.
		contentArea = new ScrollingObjectPlane(margin, topBar.getHeight2() + margin, DeviceProfile.screenHeight - Layout.width, DeviceProfile.screenWidth - topBar.getHeight2() - bottomBar.getHeight2() - Layout.width - (sideBar != null ? (sideBar.getHeight2() + Layout.height) : 0));

	}
	public void onTopOfStack()
	{
		super.onTopOfStack();
		
		topBar.setScreenHolder(contentArea);
		bottomBar.setSource(contentArea);
		
		if (this instanceof ButtonLabels)
			bottomBar.setCommands((ButtonLabels)this);
		else bottomBar.setCommands((ButtonLabels)null);
		
		if (null != sideBar)
			bottomBar.setFallbackItem(sideBar);
		else bottomBar.setFallbackItem((TapTextBox)null);
		
		
		// The bottom bar is marked started the first time a HomeScreen comes on top; on every
		// other call it animates.
		if (this instanceof HomeScreen && !initialized)
		{
			initialized = true;
			bottomBar.markStarted();
		}
		else bottomBar.animate();
		
		topBar.setPendingCommand(-1);
	}
	
	
	/**builds the screen's own items; called before the shared items are added to the menu*/
	protected abstract void onBuild(int _id, Object _data);
	
	/**called after the shared parts of the screen have been released*/
	protected abstract void onDispose(int _id);
	
	public abstract String getTitle();
	
	public abstract int getMode();
	
	public MessageCompose createDialog(ContactEntry _c)
	{
		return createDialog(_c, 0);
	}
	public MessageCompose createDialog(ContactEntry _c, int _sendMode)
	{
		MessageCompose d = (MessageCompose)ScreenFactory.createScreen(27);
		
		Navigator.getInstance().pushWithData(d, null, 1, App.canvas);
		
		if (null != _c)
		{

			AddressFlags flags = new AddressFlags();
			// Mode 0 takes the flags from RecipientCheckList for the contact, and any other mode
			// is used as the flags itself. Mode 4 labels with attribute 3, mode 8 with attribute
			// 2, and any other mode with the display name.
			if (_sendMode == 0)
				flags.flags = RecipientCheckList.getItemFlags(_c);
			else flags.flags = _sendMode;
			if (_sendMode == 4)
				flags.label = _c.attributes.getString((byte)3);
			else if (_sendMode == 8)
				flags.label = _c.attributes.getString((byte)2);
			else flags.label = _c.getDisplayName();
			
			d.recipients.put(_c.key, flags);
		}
		
		d.onTopOfStack();
		return d;
	}
	
	public void sendMessage(ObjectKey _rid)
	{
		Navigator.getInstance().pushWithData(ScreenFactory.createScreen(44), _rid, 1, App.canvas);
	}
	
	public void onHide()
	{
		// The list may have shrunk meanwhile (a contact gone offline): the focus stays on a row.
		getContentArea().clampFocus();
		getContentArea().reload();
	}
}
