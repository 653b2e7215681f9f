/*
 * Lists the user's stored services, blogs and IM accounts, through a LocalServicesButtonFactory
 * store and handles the popup commands for them. Edit commands remember the focused object in
 * pendingTarget and request its transport description. onResult then opens the blog or IM setup
 * screen and loads the remembered object into it. Delete asks for confirmation, which comes back
 * as command 13 to remove the entry and reload the list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public  class ServicesScreen extends Screen implements ResultListener{

	/**
	 * Static, so command 12 can reach a blog set from outside this instance; onDispose clears it.
	 */
	public static Blog currentBlog;
	
	private Vector menuItems;
	/**
	 * Holds the object being edited between the request and onResult or onError, which both clear
	 * it.
	 */
	private BaseObject pendingTarget;
	
	protected void onDispose(int mode) {
		currentBlog = null;
		menuItems = null;
		pendingTarget = null;
	}

	public int getMode() {
		return 94;
	}

	public String getTitle() {
		return "my services";
	}

	protected void onBuild(int flags, Object attachment) {
		this.getContentArea().setStore(new LocalServicesButtonFactory(),15);
		menuItems = new Vector();
		// Each entry is an array of command number, label and flag.
		menuItems.addElement(new Object[]{ new Integer(101),"Select", new Integer(2) });
		menuItems.addElement(new Object[]{ new Integer(102), "Edit", new Integer(4) });
		menuItems.addElement(new Object[]{ new Integer(104), "Edit", new Integer(16) });
		menuItems.addElement(new Object[]{ new Integer(103),"Delete", new Integer(8) });
		menuItems.addElement(MenuScreen.SEPARATOR);
	}
	
	public void onTopOfStack(){
		super.onTopOfStack();
		// Reloads on every return so services added or removed on other screens show up.
		this.getContentArea().reload();
		this.bottomBar.popup.setItems(menuItems);
	}
	
	@Override
	public void onCommand(int c){
		switch(c){
			case 12:
				this.createDialog(null).addBlogPost(currentBlog);
				break;
			case 13:
				{
					// Reached through the confirmation raised by command 103, and acts on whatever
					// entry has focus at that moment.
					Blog blog = null;
					ImAccount acc = null;
					String param;
					if(this.getSelectedEntry().wrapped instanceof Blog){
						blog = (Blog) this.getSelectedEntry().wrapped;
						param = blog.describe();
					}else{
						acc = (ImAccount) this.getSelectedEntry().wrapped;
						param = acc.getDisplayName();
					}
					String msg = MessageFormat.formatPlaceholder("%1 deleted. You can add it again at any time!", 1, param, 0);
					try{
						if(blog != null){
							App.messenger.removeTransport(blog);
						}else{
							App.messenger.contactList.removeContact(acc);
						}
					}catch(Exception e){
						MessengerMidlet.showInfo("There was a problem deleting this blog, please try again later.");
						// On failure the finally block still resets focus and reloads, but the
						// success notice is skipped.
						break;
					}finally{
						this.getContentArea().setFocus(0);
						this.getContentArea().reload();
						bottomBar.endWait();
					}
					// Shows a message built before the removal, naming the deleted item.
					ChoiceMenu confirm = new ChoiceMenu(msg, 3);
					((StackCanvas)App.canvas).pushItem(confirm);
				}
				break;
			case 101:
				// Opens the screen for adding a new service.
				Navigator.getInstance().pushScreen(new TransportsScreen("add service"), 1, App.canvas);
				break;
			case 102:
				{
					this.pendingTarget = this.getSelectedEntry().wrapped;
					// Treats the focused entry as a Blog and requests its transport with code 28.
					ObjectKey progress = App.messenger.requestTransport(this, (byte) 28, ((Blog)this.pendingTarget).transport);
					bottomBar.requestInput(progress);
				}
				break;
			case 104:
				{
					this.pendingTarget = this.getSelectedEntry().wrapped;
					// Treats the focused entry as an ImAccount and requests its transport by key
					// with code 13.
					ObjectKey progress = App.messenger.requestTransport(this, (byte) 13, ((BaseObject)(ImAccount)this.pendingTarget).key);
					bottomBar.requestInput(progress);
				}
				break;
			case 103:
				{
					String param;
					if(this.getSelectedEntry().wrapped instanceof Blog){
						param = ((Blog) this.getSelectedEntry().wrapped).describe();
					}else{
						param = ((ImAccount) this.getSelectedEntry().wrapped).getDisplayName();
					}
					// Command 13 is the one that performs the removal once the user confirms.
					MessengerMidlet.showConfirm(MessageFormat.formatPlaceholder("Are you sure you want to delete %1?", 1, param, 0), 13);
				}
   				break;
		}
	}

	private StoredTransport getSelectedEntry(){
		// The store index is two less than the focus, so focus 2 maps to store entry 0.
		int index = this.getContentArea().getFocus() - 2;
		return (StoredTransport) this.getContentArea().store.getValue(index);
	}
	
	public void onError(byte errorCode, String msg) {
		// Clears the pending edit so a late result cannot reuse it.
		bottomBar.endWait();
		this.pendingTarget = null;
		MessengerMidlet.showInfo("There was a problem, give it another try later.");
	}

	public void onResult(Object result) {
			bottomBar.endWait();
			// The reply is a Vector whose element 1 is an array; only its first object is used.
			StreamableObject value = ((StreamableObject[])((Vector)result).elementAt(1))[0];
			((Canvas)App.canvas).repaint();
			((Canvas)App.canvas).serviceRepaints();
			// A ServiceDescriptor opens the blog edit screen and an ImTransport opens the IM setup
			// screen, each loaded with the pending object; any other value opens nothing.
			if(value instanceof ServiceDescriptor){
				ServiceDescriptor service = (ServiceDescriptor)value;
				AccountEditScreen editScreen = (AccountEditScreen)(ScreenFactory.createScreen(3));
				Navigator.getInstance().pushWithData(editScreen, service, 1, App.canvas);
				editScreen.loadAccount((Blog)this.pendingTarget);
			}else if (value instanceof ImTransport){
				ImTransport im = (ImTransport)value;
				ImSetupScreen editScreen = (ImSetupScreen)(ScreenFactory.createScreen(22));
				Navigator.getInstance().pushWithData(editScreen, im, 1, App.canvas);
				editScreen.loadAccount((ImAccount)this.pendingTarget);
			}
			this.pendingTarget = null;
			((Canvas)App.canvas).repaint();
	}
}
