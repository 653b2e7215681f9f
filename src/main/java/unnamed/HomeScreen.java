/*
 * Home screen showing the messenger's live feed, with nickname and location fields whose edits
 * arrive as commands 10 and 11. Its first build per class load queues onboarding prompts on
 * UndoStack when App.showWelcome is set. Each return to the top offers the head prompt as a Yes/No
 * menu whose choices come back as commands. While built, the screen is the LiveFeedEntry listener,
 * so feed updates reload the list, and a selected entry opens a detail screen chosen by its type.
 */
package unnamed;

import java.util.Vector;

public class HomeScreen extends Screen implements ResultListener {
    
    private Vector menuItems;
    
    public static int lastIndex = 0;
    
    private StatusComposer feedList;
    
    protected void onBuild(int flags, Object data) {
        // The numbers 10, 11 and 14 match the nickname, location and feed-entry cases in
        // onCommand.
        feedList = new StatusComposer(App.messenger.liveFeeds, 10, 11, 14);
        ScrollingObjectPlane contentArea = this.getContentArea();
        contentArea.setStore(feedList, 15);
     
        menuItems = new Vector();
        menuItems.addElement(new Object[] {new Integer(19), "Invite friend", MenuScreen.DEFAULT_FLAG});
        menuItems.addElement(new Object[] {new Integer(16), "Chatwave community", MenuScreen.DEFAULT_FLAG});

        // firstRun is static, so the prompts and the pending-count reset happen on the first build
        // per class load, not once per instance.
        if(firstRun) {
            firstRun = false;            
            if (App.showWelcome) {
		        UndoStack.append("Welcome to chatwave! To move around Chatwave, use the Menu, then scroll left and right in each section. You'll get the hang of it. ;) Would you like us to help you get started?", 12, 13, -1, 0, 3);
		        UndoStack.append("To make the most of Chatwave add your chat (e.g MSN, Yahoo) and other accounts.\nAdd these now?", 12, 13, 20, 2, 0);
		        UndoStack.append("Tell your friends on Chatwave about yourself by filling in your Profile. Don't be shy!\nDo this now?", 12, 13, 12, 2, 0);
		        UndoStack.append("To find your friends on Chatwave and meet new people, try our amazing Search tool!\nDo this now?", 12, 13, 36, 2, 0);
            }
            
            App.messenger.setPendingCount(0);

        }         
        LiveFeedEntry.setListener(this);
    }
    
    public int getMode() {
        return 103;
    }
    
    public String getTitle() {
        return "Home";
    }

    protected void onDispose(int flags) {
        menuItems.removeAllElements();
        menuItems = null;
        // Clearing the listener stops feed updates from reaching a disposed screen.
        LiveFeedEntry.setListener((ResultListener) null);
    }
    
    public void onCommand(int index) {
        Navigator navigator;
        switch(index) {
        case 10:
            // change nickname
            App.messenger.setNickname(feedList.statusField.getText());
            break;
        case 11:
            // change location            
            App.messenger.setStatusText(feedList.locationField.getText());
            break;
        // Show the current pending prompt
        case 12:
            // Yes on the head prompt: a head with index -1 opens nothing and is popped before the
            // next prompt is shown. Otherwise the bottom bar is set to head.width, the stack is
            // flushed, screen head.index is pushed, and the prompt is popped afterwards.
            if (-1 == UndoStack.head.index) {
                UndoStack.pop();
                showConfirm();
            }
            else {
            	Screen.bottomBar.setSelectedIndex(UndoStack.head.width);
            	showInfo(UndoStack.head.index);
            	UndoStack.pop();
            }
            
            break;
        case 13:
            // No discards every queued prompt before showConfirm checks the head.
            UndoStack.popAll();
            showConfirm();
            break;
        case 14:
            doLiveFeedAction();
            break;
        case 19:
            navigator = Navigator.getInstance();
            navigator.pushScreen(ScreenFactory.createScreen(11), 1, App.canvas);
            break;
        case 16:
            Screen.bottomBar.setSelectedIndex(0);
        	showInfo(36);
            break;
        case 17:
        	// reciprocalAdds must be non-empty, since firstElement throws on an empty Vector. The
        	// entry is removed before the add, so it is dropped even when createContact fails;
        	// either way the flow continues as a Yes on the current prompt.
        	ContactEntry contact = (ContactEntry) App.messenger.reciprocalAdds.firstElement();
        	App.messenger.reciprocalAdds.removeElementAt(0);
        	try {
        		App.messenger.createContact(contact.key, contact.type, contact.attributes.getString((byte) 1), contact.attributes.getString((byte) 0));
        		MessengerMidlet.showError(MessageFormat.formatPlaceholder("%1 has been added as a friend.\n" +
        				"\nNow you can see their status/location" +
        				" and send Chatwave messages to them", 1, contact.getDisplayName(), 0));
        	}
        	catch(Exception e) {
        		MessengerMidlet.showInfo("Adding that contact failed for some reason. Sorry!");
        	}
        	onCommand(12);
        	break;
        case 18:
        	// Declining drops the first pending entry and continues as a No, which clears the
        	// prompts.
        	App.messenger.reciprocalAdds.removeElementAt(0);
        	onCommand(13);
        	break;
        }
    }
    
    public void onTopOfStack() {
    	super.onTopOfStack();
        // Each return to the top rebuilds the bottom-bar menu, re-offers the head prompt, and
        // clamps focus before reloading the feed.
        Screen.bottomBar.popup.buildItems(menuItems, false);
        showConfirm();
        Screen.bottomBar.runTask(3000);
        this.getContentArea().clampFocus();
        this.getContentArea().reload();
    }
    
    private void doLiveFeedAction() {
        // The focused row's value must be a LiveFeedEntry. Negative types open fixed screens or
        // resolve an account or contact by target. Types 1 to 3 look the contact up by key and log
        // any failure instead of opening a screen.
        LiveFeedEntry entry = (LiveFeedEntry)feedList.getValue(this.getContentArea().getFocus());
        Navigator navigator = Navigator.getInstance();
        switch(entry.type) {
        case -4:
            navigator.pushScreen(ScreenFactory.createScreen(10), 1, App.canvas);
            break;
        case -3:
            navigator.pushScreen(ScreenFactory.createScreen(33), 1, App.canvas);
            break;
        case -2:
            ImAccount sub = (ImAccount)App.messenger.contactList.cachedContacts.get(entry.target);
            navigator.pushWithData(ScreenFactory.createScreen(4), sub, 1, App.canvas);
            break;
        case -1:
            ImContact buddy = App.messenger.contactList.getContact(entry.title, entry.target);
            navigator.pushWithData(ScreenFactory.createScreen(6), buddy, 1, App.canvas);
            break;
        case 1:
        case 2:
        case 3:
            try {
                ContactEntry contact = (ContactEntry)App.messenger.contacts.findEntry(entry.key);
                navigator.pushWithData(ScreenFactory.createScreen(7), contact, 1, App.canvas);
            }
            catch (Exception e) {
                Log.log("HomeScreen.doLiveFeedAction(): " + e);
            }
            break;
        default:
            Log.log("HomeScreen.doLiveFeedAction(): Unknown FeedEntry type " + entry.type);
        }
    }

    private void showInfo(int screenId) {
        ((StackCanvas)App.canvas).setColor(0);
        Navigator.getInstance().flushStack();
        Navigator.getInstance().pushScreen(ScreenFactory.createScreen(screenId),
        		1,App.canvas);
        ((StackCanvas)App.canvas).setColor(5);
    }
    
    public void showConfirm() {
        // With no queued prompt nothing is pushed; otherwise Yes and No carry the head's left and
        // top values as their commands.
        if (null == UndoStack.head) return;
        
        ChoiceMenu choiceMenu = new ChoiceMenu(UndoStack.head.label , 1);
        choiceMenu.addItem("Yes", UndoStack.head.left);
        choiceMenu.addItem("No", UndoStack.head.top);
        ((StackCanvas)App.canvas).pushItem(choiceMenu);
    }

    public void onError(byte errorCode, String reason) {
    }

    public void onResult(Object value) {
        // Focus is clamped on both sides of reload so it stays in range if the feed gets shorter.
        this.contentArea.clampFocus();
        this.contentArea.reload();
        this.contentArea.clampFocus();
    }

    private static boolean firstRun = true;
}
