/*
 * Shows one user's profile for the ObjectKey passed as attachment, fetching it in two asynchronous
 * steps tracked by loadState. onBuild asks for the status history and sets state 1. onResult in
 * that state takes the Profile, rebuilds the content area in populateProfile and, when the profile
 * has a valid thumbnail key, asks for a scaled photo and sets state 2. A second onResult then
 * decodes it into the ProfileItem. Menu and content-area items send numbered commands to
 * onCommand, which blocks, unblocks, adds, views the picture or opens a message dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ProfileScreen  extends Screen implements ResultListener{
	private Profile contact;
	private ProfileItem photo;
	ObjectKey profileOid;
	MenuItem blockMenuItem;
	MenuItem addContactMenuItem;
	/**
	 * 0 means nothing pending, 1 a profile request, 2 a photo request; onResult and onError choose
	 * their branch by it.
	 */
	private int loadState;
	

	protected void onDispose(int mode) {
		contact = null;
		profileOid = null;
		photo = null;
		blockMenuItem = null;
		addContactMenuItem = null;
	}
	

	public int getMode() {
		return 12;
	}

	public String getTitle() {
		return "Profile";
	}

	protected void onBuild(int flags, Object attachment) {
		loadState = 0;
		if(attachment instanceof ObjectKey){
			profileOid = (ObjectKey)attachment;
			// An unset key only shows a message and leaves loadState at 0, so no request is sent
			// and later replies are ignored.
			if(!profileOid.isValid()){
				ChatTextFormatter.wrapText("Can't get the profile for unset OID: (" + attachment + ")", Layout.margin, this.getContentArea());
				return;
			}
		}else {
			ChatTextFormatter.wrapText("Can't get the profile for object type (" + attachment.getClass().getName() + ")", Layout.margin, this.getContentArea());
			return;
		}
		//fetch the profile data
		loadState = 1;
		ChatTextFormatter.wrapText("Getting profile...", Layout.margin, this.getContentArea());
		// 10 is the same command number that onCommand handles by popping this screen.
		bottomBar.requestInputAt(App.messenger.requestStatusHistory(this, profileOid), 10);
	}
	
	public void onTopOfStack(){
		super.onTopOfStack();
		// Moves focus to content item 1 each time the screen comes back to the top.
		this.getContentArea().setFocus(1);
		this.buildMenu();
		// Refetches the photo only when a ProfileItem exists whose photo is empty and the contact
		// has a valid thumbnail key; onStackPop clears the image when the screen leaves the top.
		if(photo != null && !photo.hasPhoto() && contact != null && contact.thumbnailOid.isValid()){
			loadState = 2;
			App.messenger.requestPhotoScaled(this, contact.thumbnailOid, "image/png",
					(short)photo.getPhotoWidth(),
					(short)photo.getPhotoHeight());				
		}
	}
	
	public void onStackPop(){
		super.onStackPop();
		// Drops the decoded image when the screen leaves the top; onTopOfStack fetches it again on
		// return.
		if(photo != null)
			photo.setPhoto(null);
	}
	
	private void buildMenu(){
		// Each popup entry is an array of command number, label and flag; commands match the cases
		// in onCommand.
		Vector items = new Vector();
		items.addElement(new Object[]{ new Integer(18), "Go to URL", new Integer(8) });
		items.addElement(new Object[]{ new Integer(18), "Call number", new Integer(16) });
		if(contact != null && contact.thumbnailOid.isValid()){
			items.addElement(new Object[]{ new Integer(16), "View picture", MenuScreen.DEFAULT_FLAG });
		}
		items.addElement(new Object[]{ new Integer(17), "Send message", MenuScreen.DEFAULT_FLAG });
		// Block or Unblock appears only for a contact stored locally, chosen by whether that
		// contact is hidden.
		if(App.messenger.hasLocalContact(profileOid.computeHash())){
			if(App.messenger.isLocalContactHidden(profileOid.computeHash())){
				items.addElement(new Object[]{ new Integer(12), "Unblock", MenuScreen.DEFAULT_FLAG });
			}else{
				items.addElement(new Object[]{ new Integer(11), "Block", MenuScreen.DEFAULT_FLAG });
			}
		}
		items.addElement(MenuScreen.SEPARATOR);
		bottomBar.popup.setItems(items);
	}

	public void onCommand(int command) {
		switch(command){
			case 10:
				// Pops this screen and redraws the new top screen.
				Navigator.getInstance().pop(0);
				Navigator.getInstance().updateTop(App.canvas);
				break;
			case 11:
				{
					// Choosing Yes sends command 13, which sets the blocked bit; No sends 0, which
					// no case handles.
					String msg = MessageFormat.formatPlaceholder("Block %1? If you block this contact they won't be able to send you Trutap messages. Block anyway?",
							1, App.messenger.getLocalContact(profileOid.computeHash()).getDisplayName(), 0);
					ChoiceMenu confirm = new ChoiceMenu(msg, 1);
					confirm.addItem("Yes", 13);
					confirm.addItem("No", 0);
					((StackCanvas)App.canvas).pushItem(confirm);
				}
				break;
			case 12:
				{
					// Yes sends command 14, which clears the blocked bit.
					String msg = MessageFormat.formatPlaceholder("Unblock %1?", 1, App.messenger.getLocalContact(profileOid.computeHash()).getDisplayName(), 0);
					ChoiceMenu confirm = new ChoiceMenu(msg, 1);
					confirm.addItem("Yes", 14);
					confirm.addItem("No", 0);
					((StackCanvas)App.canvas).pushItem(confirm);
				}
				break;
			case 13:
				     {
				    	// Sets bit 8 in the stored contact's flags, the same bit getItemType in
				    	// RecipientCheckList tests to show a contact as blocked.
				    	ContactEntry c = App.messenger.getLocalContact(profileOid.computeHash());
				    	// For example, flags 0x40 become 0x48; the save error is only logged, so
				    	// the labels below change either way.
				    	c.flags |= 8;
				    	try {
							App.messenger.saveContact(c);
						} catch (Exception e) {
							e.printStackTrace();
						} 
				    	// Turns the content-area item into its opposite, so a second press sends
				    	// the other command.
				    	blockMenuItem.setLabel("Unblock");
						blockMenuItem.setCommand(12);
						this.buildMenu();
				     }
					 break;
			case 14:
				     {
				    	ContactEntry c = App.messenger.getLocalContact(profileOid.computeHash());
				    	// Clears only bit 8 and leaves the other flag bits as they were.
				    	c.flags &= ~8;
				    	try {
							App.messenger.saveContact(c);
						} catch (Exception e) {
							e.printStackTrace();
						} 
				    	blockMenuItem.setLabel("Block");
						blockMenuItem.setCommand(11);
						this.buildMenu();
				     }
					 break;
			case 15:
				// Creates the local contact with type 2 from status strings 1 and 0 of the loaded
				// profile.
				try {
					App.messenger.createContact(profileOid, (byte) 2, 
							contact.status.getString((byte) 1), 
							contact.status.getString((byte) 0));
					MessengerMidlet.showError("Contact added");
				} catch (Exception e) {
					MessengerMidlet.showInfo("Adding that contact failed for some reason. Sorry!");
				}
				// The add item is removed whether creation succeeded or not.
				this.getContentArea().removeItem(addContactMenuItem);
				this.buildMenu();
				break;
			case 16:
				// Opens screen 43 with the thumbnail key so the full picture can be fetched there.
				Navigator.getInstance().pushWithData(ScreenFactory.createScreen(43), contact.thumbnailOid, 1, App.canvas);
				break;
			case 17:
				// Opens a message dialog with this profile's key and display name as the
				// recipient.
				this.createDialog(null).addRecipient(profileOid, contact.getDisplayName());
				break;
			case 18:
				// Both Go to URL and Call number send command 18 and end here, passing 8 to the
				// focused item's handleKey.
				this.getContentArea().getItem().handleKey(0, 8, App.canvas);
				break;
		}
		
	}
	

	public void onError(byte errorCode, String msg) {
		// Only a failed profile request is acted on: the wait ends, the screen pops and a message
		// is shown. A failed photo request changes nothing and leaves loadState at 2.
		switch(loadState){
			case 1:
				loadState = 0;
				bottomBar.endWait();
				this.onCommand(10);
				MessengerMidlet.showInfo("We were unable to get that profile, try again later.");
		}
	}

	public void onResult(Object result) {
		switch(loadState){
			case 1:
				Vector accounts = (Vector)result;
				// The reply is a Vector whose element 1 is an array; its first object is taken as
				// the Profile.
				StreamableObject[] statuses = ((StreamableObject[]) accounts.elementAt(1));
				contact = (Profile)statuses[0];
				// populateProfile resets loadState and may set it to 2 before the menu is rebuilt
				// from the new contact.
				this.populateProfile();
				this.buildMenu();
				break;
			case 2:
				try {
					// load photo here
					ProfileImage img = (ProfileImage) ((StreamableObject[]) ((Vector) result)
							.elementAt(1))[0];
					// Decodes the returned bytes as an image; a bad reply is only logged, so the
					// ProfileItem stays without a photo.
					photo.setPhoto(Image.createImage(img.data, 0,
							img.data.length));
					((Canvas) App.canvas).repaint();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		
	}
	
	private void populateProfile(){
		loadState = 0;
		// Clears and rebuilds the whole content area, so each call shows only the latest profile.
		this.getContentArea().clear();
		String photoAltText = contact.status.getString((byte) 0);
		String photoLink = contact.status.getString((byte) 1);
		String photoCaption = contact.avatar == null ? "" : contact.avatar.text;
		// photo is assigned before the photo request below, which reads its width and height.
		this.getContentArea().addItem(photo = new ProfileItem(photoAltText, photoLink, photoCaption, null));
		this.getContentArea().addItem(new MenuItem(17, "Send message", null, 44));
		if(contact.thumbnailOid.isValid()){
			// Set before the request so its reply goes to the photo branch of onResult.
			loadState = 2;
			this.getContentArea().addItem(new MenuItem(16, "View Picture", null, 45));
			App.messenger.requestPhotoScaled(this, contact.thumbnailOid, "image/png",
					(short)photo.getPhotoWidth(),
					(short)photo.getPhotoHeight());
		}
		// A locally stored contact gets a Block or Unblock item held in blockMenuItem; any other
		// contact gets the add item held in addContactMenuItem.
		if(App.messenger.hasLocalContact(profileOid.computeHash())){
			if(App.messenger.isLocalContactHidden(profileOid.computeHash())){
				blockMenuItem = new MenuItem(12, "Unblock", null, 2);
				this.getContentArea().addItem(blockMenuItem);
			}else{
				blockMenuItem = new MenuItem(11, "Block", null, 2);
				this.getContentArea().addItem(blockMenuItem);
			}
		}else{
			addContactMenuItem = new MenuItem(15, "Add to contacts", null, 11);
			this.getContentArea().addItem(addContactMenuItem);
		}
		this.getContentArea().addItem(new Separator());
		Vector labels = new Vector(4);
		// The display name is always added, so labels is never empty and the row list is always
		// shown.
		labels.addElement(new ListItem(contact.getDisplayName(),AppFont.SMALL_BOLD));
		if(contact.status.hasValue((byte) 4))
			labels.addElement(new ListItem(contact.status.getString((byte) 4)));
		if(contact.status.hasValue((byte) 5)){
			labels.addElement(new ListItem(new Integer(13)));
			labels.addElement(new ListItem(contact.status.getString((byte) 5)));
		}
		if(labels.size() > 0){
			RowList nameList = new RowList(labels, true, true);
			this.getContentArea().addItem(nameList);
		}
		if(contact.country > 0){
			// The country value is shown as its number, for example 44 becomes "44".
			this.getContentArea().addItem(new MenuItem(null, contact.country + "", 26));
		}
		// Makes sure only one Divider goes before the first trait line shown. For example, with
		// code 0, name 3 and id 2, one divider is added, then the orientation and purpose lines.
		boolean needRuler = false;
		if(contact.gender > 0){
			String gender = contact.describe();
			this.getContentArea().addItem(new MenuItem(null, gender, 27));
		}
		if(contact.status.hasValue((byte) 6)){
			this.getContentArea().addItem(new MenuItem(null, contact.status.getString((byte) 6), 28));
		}
		if(contact.traits.code > 0){
			if(!needRuler){
				this.getContentArea().addItem(new Divider());
				needRuler = true;
			}
			this.getContentArea().addItem(new MenuItem(null,contact.getRelationshipName(), 29));
		}
		if(contact.traits.name > 0){
			if(!needRuler){
				this.getContentArea().addItem(new Divider());
				needRuler = true;
			}
			this.getContentArea().addItem(new MenuItem(null, contact.getOrientationName(), 30));
		}
		if(contact.traits.id > 0){
			if(!needRuler){
				this.getContentArea().addItem(new Divider());
				needRuler = true;
			}
			this.getContentArea().addItem(new MenuItem(null, contact.getPurposeName(), 31));
		}
		// This closing divider is added even when no trait line was shown.
		this.getContentArea().addItem(new Divider());
		// data on the bio
		if(contact.status.hasValue((byte) 7)){
			// Each bio section appears only when its status key has a value; key 13 (TV) comes
			// before keys 11 and 12.
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "About me " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 7), Layout.margin, this.getContentArea());
		}
		if(contact.status.hasValue((byte) 8)){
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "Interests " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 8), Layout.margin, this.getContentArea());
		}
		if(contact.status.hasValue((byte) 9)){
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "Favourite films " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 9), Layout.margin, this.getContentArea());
		}
		if(contact.status.hasValue((byte) 10)){
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "Favourite music " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 10), Layout.margin, this.getContentArea());
		}
		if(contact.status.hasValue((byte) 13)){
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "Favourite TV " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 13), Layout.margin, this.getContentArea());
		}
		if(contact.status.hasValue((byte) 11)){
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "Favourite books " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 11), Layout.margin, this.getContentArea());
		}
		if(contact.status.hasValue((byte) 12)){
			ChatTextFormatter.wrapTextWithOffset(ChatTextFormatter.emptyPrefix() + "Favourite quotes " + ChatTextFormatter.emptySuffix(), Layout.margin, Layout.height, this.getContentArea());
			ChatTextFormatter.wrapText(contact.status.getString((byte) 12), Layout.margin, this.getContentArea());
		}
		// Ends the wait started in onBuild once the content is in place.
		bottomBar.endWait();
		((Canvas)App.canvas).repaint();
	}
}
