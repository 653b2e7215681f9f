/*
 * Shows one of three message views, chosen by the params given to onBuild. A conversation is
 * selected by its key, while the drafts folder and the other folder come from Integer params.
 * onBuild fills a MessageFolderList into the focus-tracking content area and builds that view's
 * menu entries. onTopOfStack passes the entries to the bottom-bar popup, and removes a
 * conversation that has become empty. onCommand runs menu commands on the focused message,
 * including a two-step delete in which the confirmation menu feeds command 19 back. onDispose
 * drops the references, so the screen must be built again before reuse.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Screen listing the messages of a conversation, the drafts or the sent messages.
 */
public class MessageListScreen extends Screen
{
    /**
     * Holds the records behind the content area; focus positions index into it in onCommand.
     */
    private MessageFolderList messageStore;
    /**
     * Holds the menu entries, each a {command id, label, filter flag} array as
     * MenuScreen.buildItems reads them.
     */
    private Vector menuItems;
    /**
     * Holds the conversation key; it is set only for the conversation view.
     */
    private ObjectKey conversation;
    /**
     * Selects the view: 0 is a conversation, 1 is drafts, and any other value is treated as the
     * sent folder by getMode and getTitle.
     */
    private int viewType;


    protected void onDispose(int destination)
    {
        messageStore = null;
        menuItems = null;

        conversation = null;
    }

    // Public methods
    // --------------

    public int getMode()
    {
        // The mode numbers run in the same order as getTitle's branches.
        if(viewType == 0) {
            return 36;
        } else if(viewType == 1) {
            return 33;
        } else {
            return 34;
        }
    }

    protected void createContentArea()
    {
        // The height leaves room for the top and bottom bars and Layout.width. When a side bar
        // exists, its height plus Layout.height is also subtracted.
        contentArea = new FocusTrackingList(margin,
            topBar.getHeight2() + margin,
            DeviceProfile.screenHeight - Layout.width,
            DeviceProfile.screenWidth - topBar.getHeight2() - bottomBar.getHeight2() -
            	Layout.width - (sideBar != null ? ((Item2) sideBar).getHeight2() + Layout.height : 0));
    }

    /**
     * Returns the title of the current view.
     */
    public String getTitle()
    {
        if(viewType == 0) {
            return "conversation";
        } else if(viewType == 1) {
            return "Drafts";
        } else {
            return "Sent";
        }
    }
    
    /**
     * Performs the given menu command on the focused message.
     *
     * @param command the command to perform
     */
    public void onCommand(int command)
    {
        StoredMessage message

        = null;

        try
        {
            // If the lookup fails, message stays null and the command below still runs with it.
            message = (StoredMessage) messageStore.getValue((getContentArea()).getFocus());
        }
        catch(Exception e)
        { 
        }

        switch(command)
        {
            case 22:
            onHide();
            break;

            case 10: { 
            MessageCompose compose = createDialog((ContactEntry) null);

            // Reply and reply all differ only in the flag passed to loadMessage: false here, true
            // below.
            compose.loadMessage(message, false);
            break; }

            case 11:
            {
                MessageCompose compose2 = createDialog((ContactEntry) null);

                compose2.loadMessage(message, true);
                break;
            }

            case 12: {
            	// Opens screen 43 with the id of the message's first media item.
            	Navigator.getInstance().pushWithData(
       				 ScreenFactory.createScreen(43), 
       				 message.media[0].mediaId,
       	             1, 
    	             App.canvas);
            	break;}
            case 13:
            {
                sendMessage(message.sender.contactId);
                break;
            }
                
            case 14: 
                 	 
            try {
				// The sender is added by id, type and display name; any exception shows the
				// apology instead of the confirmation.
				App.messenger.createContact(message.sender.contactId,
						message.sender.contactType,
						null,
						message.sender.displayName);
				MessengerMidlet.showError("Contact added");
			} catch (Exception e) {
				MessengerMidlet.showInfo("Adding that contact failed for some reason. Sorry!");
			}
			break;
            case 15:
            {
                MessageCompose compose3 = createDialog((ContactEntry) null); 
                compose3.setBody(message.subject);
                compose3.setSubject(message.body);
                // Only the first attachment is carried over, and only when the message has any.
                if ((message.media!=null)  && (message.media.length>0)){           	
                    compose3.setAttachment(message.media[0]);
                }
                break;
            }

            case 16:
            {
                // Yes carries command 19, which is the delete case below, and No carries 0.
                ChoiceMenu menu = new ChoiceMenu("Are you sure you want to delete this message?", 1);
                menu.addItem("Yes", 19);
                menu.addItem("No", 0);
                ((StackCanvas) App.canvas).pushItem(menu);
                break;
            }

            case 17:
            {
                messageStore.loadNextPage();
                break;
            }

            case 18:
            	// Pops to the given stack level and then refreshes the new top.
            	Navigator.getInstance().pop(2);
            	Navigator.getInstance().updateTop(App.canvas);
            break;

            case 19:
            {
              	ObjectKey key;
                key = null;

                try
                {
                    // The key is read before the delete so the conversation can still be found if
                    // it turns out to be empty.
                    key = message.conversation;
                 	// Drafts are removed through removeDraft. Other messages go through
                 	// deleteMessage, and the finally block refreshes the unread icon even if the
                 	// delete throws. Every exception here is swallowed and the code continues with
                 	// the list refresh.
                 	if (viewType == 1) {
                		App.messenger.removeDraft(message);
                	} else {
                		try {
                			App.messenger.deleteMessage(message);
                       		/* if we removed last message from conversation, remove conversation and go back to main */
                        	if (messageStore.countRecords() == 0 ) {
                               	Conversation delete = (Conversation) App.messenger.conversations.findEntry(key);
                               	App.messenger.removeConversation(delete);
                               	Navigator.getInstance().pop(0);
                               	Navigator.getInstance().updateTop(App.canvas);
                               	return;
                        	}
                 		} finally {
            	       		topBar.setShowIcon101(0 != App.messenger.getUnreadCount());
            			}
                	}
                }
                catch(Exception e) {
                }
                
                // When the focus is past the first row it is moved with move(true) before the
                // reload; the message then focused is expanded.
                if (getContentArea().getFocus() > 0) {
                    (getContentArea()).move(true);
                }
                (getContentArea()).reload();
                int unreadCount = App.messenger.getUnreadCount();
				topBar.setShowIcon101(0 != unreadCount);
   				// The live feeds receive the same unread count that drives the top-bar icon.
   				LiveFeedEntry.updateNewMessages(unreadCount, App.messenger.liveFeeds);
                Item2 item = getContentArea().getItem();
                if (item instanceof MessageItem) {
                	((MessageItem) item).setExpanded(true);
                }
               
                break;
            }

            case 20: { 
                final MessageCompose pseudo = this.createDialog((ContactEntry) null);

                pseudo.loadDraft(message);
                break;
            }
            
         case 21: {
        	 // Opens screen 30 with the message's own key.
        	 Navigator.getInstance().pushWithData(
					 ScreenFactory.createScreen(30), 
					 ((BaseObject) message).key,
		             1, 
	             App.canvas);
        	 break;
         }


        }
    }

    /**
     * Builds the message list and the menu for a folder (Integer) or a
     * conversation (its key).
     */
    protected void onBuild(int signal, Object params)
    {
        // An Integer param selects a folder view: the drafts store when it is 1, the message store
        // otherwise. Any other param is taken as a conversation key that filters the message
        // store.
        if(params instanceof Integer) {
            viewType = ((Integer) params).intValue();
            messageStore = new MessageFolderList(getContentArea(),
                viewType == 1 ? App.messenger.messageDrafts : App.messenger.messages, 
                viewType, 20);
        } else {
            viewType = 0;
            conversation = (ObjectKey) params;
            messageStore = new MessageFolderList(getContentArea(),
                App.messenger.messages, conversation, 17, 18);
        }

        ((getContentArea())).setStore(messageStore, 15);

        int count = messageStore.size();

        // A non-empty conversation opens focused on its last message; folder views keep the list's
        // default focus.
        if((count > 0) && (viewType== 0)) {
            ((getContentArea())).setFocus(count - 1);
        }

        // Prepare the soft key menu...
        menuItems = new Vector();

        // Each view gets its own commands; a viewType above 2 gets none, and the list then holds
        // only the separator.
        if(viewType==0) {
            menuItems.addElement(new Object[]{
                    new Integer(10), "Reply",
                    new Integer(32)
                });
            menuItems.addElement(new Object[]{
                    new Integer(11), "Reply all",
                    new Integer(1)
                });
            menuItems.addElement(new Object[]{
                    new Integer(12), "View image",
                    new Integer(2)
                });
            menuItems.addElement(new Object[]{
                    new Integer(13), "View profile",
                    new Integer(16)
                });
            menuItems.addElement(new Object[]{
                    new Integer(14), "Add to contacts",
                    new Integer(4)
                });
            menuItems.addElement(new Object[]{
                    new Integer(15), "Forward",
                    new Integer(32)
                });
            menuItems.addElement(new Object[]{
                    new Integer(16), "Delete",
                    new Integer(32)
                });
        }
        else if(viewType==1) {
            menuItems.addElement(new Object[]{
                    new Integer(16), "Delete",
                    new Integer(32)
                });
            menuItems.addElement(new Object[]{
                    new Integer(20), "Edit",
                    new Integer(32)
                });
        }
        else if(viewType==2) {
            menuItems.addElement(new Object[]{
                    new Integer(15), "Forward",
                    new Integer(32)
                });
            menuItems.addElement(new Object[]{
                    new Integer(21), "View",
                    new Integer(32)
                });
            menuItems.addElement(new Object[]{
                    new Integer(16), "Delete",
                    new Integer(32)
                });
        }
    	
        // The separator is added last, so MenuScreen places its line after this screen's commands
        // and before its standard Help/Hide/Exit entries.
        menuItems.addElement(MenuScreen.SEPARATOR);
        }
 
    public void onTopOfStack()
    {
        super.onTopOfStack();
        /* an empty conversation is removed and the main screen shown */
        if((viewType==0) && (messageStore.size() == 0)) {
    		try{
    		// A failure to remove the empty conversation is only printed, and the rest of the
    		// refresh still runs.
    		Conversation delete = (Conversation) App.messenger.conversations.findEntry(conversation);
    		App.messenger.removeConversation(delete);
        	Navigator.getInstance().pop(0);
        	Navigator.getInstance().updateTop(App.canvas);
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        // menuItems is null after onDispose, and in that case the popup keeps whatever items it
        // already has.
        if (menuItems != null) {
        	bottomBar.popup.setItems(menuItems); 	
		}

        (getContentArea()).clampFocus();
        getContentArea().reload();
        Item2 item = getContentArea().getItem();
        if (item instanceof MessageItem) {
        	((MessageItem) item).setExpanded(true);
        }
        getContentArea().layout();
        getContentArea().ensureVisible();
      }
    

    public void onHide()
    {
        // As in onTopOfStack, the focus is clamped and the focused message expanded, then the
        // whole canvas is repainted.
        super.onHide();
        (getContentArea()).clampFocus();
        Item2 item = getContentArea().getItem();
        if (item instanceof MessageItem) {
        	((MessageItem) item).setExpanded(true);
        }     
        ((Canvas) App.canvas).repaint();
    }
}
