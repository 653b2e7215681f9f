/*
 * Static help page. onBuild fills the scrolling content area with headings, a selectable link
 * item, instruction text and an about block built from the MIDlet's descriptor attributes, then
 * prepares a one-entry menu. That menu is installed in the bottom bar each time the screen reaches
 * the top of the stack. Command 1 opens the help address through the midlet's pending-URL
 * mechanism.
 */
package unnamed;

import java.util.Vector;

public class HelpScreen extends Screen {
    
    public int getMode() {
        return 0;
    }
    
    public String getTitle() {
        return "Help";
    }
    
    protected void onDispose(int flags) {
        // After disposal menuItems is null, so onTopOfStack must not run again on this instance
        // without a rebuild.
        menuItems.removeAllElements();
        menuItems = null;
    }

    protected void onBuild(int index, Object data) {
        ScrollingObjectPlane scroller = this.getContentArea();

        TextPanel textPanel;
        scroller.addItem(textPanel = new TextPanel(0, 0, Layout.margin,
                -1, "Need some help?"));
        textPanel.setFont(AppFont.SMALL_BOLD);
        
        scroller.addItem(new MenuItem(1, "Click here to visit our help site", "",
                -1));

        scroller.addItem(new TextPanel(0, 0, Layout.margin, -1,
        "Or go to this page on your mobile browser:\nhttp://chatwave.example/help\n\nOr ask the Chatwave Guru in Contacts"));
        
        scroller.addItem(textPanel = new TextPanel(0, 0, Layout.margin, -1,
        "About Chatwave"));
        textPanel.setFont(AppFont.SMALL_BOLD);
        // getAppProperty returns null for an undefined attribute, and string concatenation shows
        // that as the text null.
        scroller.addItem(new TextPanel(0, 0, Layout.margin, -1,
                "Vendor: " + App.midlet.getAppProperty("MIDlet-Vendor")+
                "\nName: " + App.midlet.getAppProperty("MIDlet-Name")+
                "\nVersion: " + App.midlet.getAppProperty("MIDlet-Version")+
                "\nBuild No: "+App.midlet.getAppProperty("Build-Number")));

        scroller.setFocus(1);
        
        menuItems = new Vector();
        menuItems.addElement(new Object[] {new Integer(1), "Select", MenuScreen.DEFAULT_FLAG});
    }
    
    public void onTopOfStack() {
        super.onTopOfStack();
        Screen.bottomBar.popup.setItems(menuItems);
    }
    
    public void onCommand(int index) {
        switch(index) {
        case 1:
        	MessengerMidlet.setPendingUrl("http://chatwave.example/help", 1);
            MessengerMidlet.openPendingUrl();
            break;
        default:
            break; 
        }
    }
    
    private Vector menuItems;
}
