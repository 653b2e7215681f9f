/*
 * Composes, sends and saves messages on a stacked screen where the user picks recipients, types a
 * subject and body, may attach one photo and may tick a Bcc box. Recipients live in one Hashtable
 * from ObjectKey to AddressFlags, whose bit flags pick the delivery kind. addRecipient,
 * addBlogPost, loadMessage (through addEnvelopes) and loadDraft fill the table, and it is also
 * handed to the recipient picker. onTopOfStack re-measures the list and rebuilds the Bcc box each
 * time the screen returns to the top. onCommand dispatches soft keys and menu choices: Send
 * expands each flag bit into a Recipient, stamps contact records and hands the array to the
 * messenger, while save-to-drafts goes through buildDraftMessage. onBuild creates the fields and
 * the table, so the other methods need it to have run first; onDispose empties and releases them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;

public class MessageCompose extends Screen implements ButtonLabels
{
    /**
     * Shows the recipients table; onBuild creates it around that table with command 18, which
     * opens the recipient picker.
     */
    RecipientField recipientList;
    MenuItem addPictureCommand = null;
    MenuItem saveDraftsCommand = null;
    TapTextBox subjectField;
    TapTextBox bodyField;
    CheckBoxItem bccField;
    boolean pickingPhoto;
    /**
     * Set by loadMessage and reset by onBuild; it picks the reply title and mode and routes Send
     * through sendChatMessage with replyTo.
     */
    boolean isReply = false;
    /**
     * When true, Send skips stamping lastSent on footprint records for keys that have no contact
     * entry.
     */
    boolean isSaving = false;
    /**
     * The item a reply is tied to; Send passes it to sendChatMessage when isReply is set.
     */
    ObjectKey replyTo;

    /**
     * Key of the draft being edited, set by loadDraft. When non-null, Cancel closes without
     * asking, the save item is removed, and a successful send deletes the draft.
     */
    ObjectKey draftAddress = null;

    /**
     * Maps each recipient ObjectKey to its AddressFlags, and one key may carry several bits; bits
     * 4 and 8 make the set non-plain, 8 is the SMS bit, and addBlogPost uses 16.
     */
    public Hashtable recipients;

    /**
     * Set just before sending: 0 when the Bcc box is ticked and 1 otherwise. It goes back to -1
     * when the send fails.
     */
    int sendMode = -1;

    /**
     * Slot 0 holds the attached photo's JPEG bytes or null; command 20 hands this array to screen
     * 5, and slot 0 is read back as a byte array.
     */
    private Object[] photoData = new Object[2];

    /**
     * Media set through setAttachment; Send uses it as the only attachment when there is no photo
     * and clears it afterwards.
     */
    private Media pendingAttachment;

    public LockableList getMenu()
    {
        return super.root;
    }

    /**
     * Handles every soft key and menu choice of this screen; any command not listed, including 0
     * from the confirmation menus' Cancel and No items, does nothing.
     */
    public void onCommand (int commandId)
    {
        switch (commandId)
        {
            // Discard: closes this screen without saving; the exit prompt's No item leads here.
            case 15:
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);
                break;

            // Cancel soft key. The prompt appears only for a new message with a subject, body or
            // photo; a loaded draft or an empty message closes at once, so unsaved edits to an
            // existing draft are dropped.
            case 16:
            {
                if (null == draftAddress && ((bodyField.getText().length() > 0) || (subjectField.getText().length() > 0) || (photoData[0] != null)))
                {
                    // Yes saves through command 17, No discards through 15, and Cancel sends 0,
                    // which leaves the screen open.
                    ChoiceMenu confirmExit = new ChoiceMenu("Save this message to drafts?", 1);
                    confirmExit.addItem("Yes", 17);
                    confirmExit.addItem("No", 15);
                    confirmExit.addItem("Cancel", 0);
                    ((StackCanvas) App.canvas).pushItem(confirmExit);
                }
                else
                {
                    Navigator.getInstance().pop(1);
                    Navigator.getInstance().updateTop(App.canvas);
                }

                break;
            }

            // Save to drafts. buildDraftMessage stores no media, so an attached photo needs the
            // user's consent first; Yes continues at 29.
            case 17:
            {
                if (photoData[0] != null)
                {
                    ChoiceMenu confirmWipePhoto = new ChoiceMenu("Your photo won't be saved with your message. Continue?", 1);
                    confirmWipePhoto.addItem("Yes", 29);
                    confirmWipePhoto.addItem("No", 0);
                    ((StackCanvas) App.canvas).pushItem(confirmWipePhoto);
                    break;
                }
                // no photo: falls through and saves the draft
            }

            // Reached directly from the photo confirmation, or by fall-through from 17 when there
            // is no photo. A save failure is shown and the screen stays open with the message.
            case 29:
            {
                try
                {
                    // Any exception from building or storing the draft lands in the catch below.
                    StoredMessage msg = buildDraftMessage();
                    App.messenger.storeDraft (msg);
                }
                catch (Exception x)
                {
                    Log.log("WARNING: Failed to save draft.");
                    MessengerMidlet.showInfo("This message couldn't be saved to your drafts. Try it again later.");
                    break;
                }
                // The screen closes and the confirmation is pushed only after a successful store.
                Navigator.getInstance().pop(1);
                Navigator.getInstance().updateTop(App.canvas);

                ChoiceMenu saved = new ChoiceMenu("This message will be saved in your drafts folder", 3);
                ((StackCanvas) App.canvas).pushItem(saved);
                break;
            }

            // Opens the recipient picker with the recipients table; on return, onTopOfStack
            // re-measures the list and updates the Bcc box.
            case 18:
            {
                pickingPhoto = false;
                Navigator.getInstance().pushWithData (ScreenFactory.createScreen(34), recipients, 1, App.canvas);
                break;
            }

            case 20:
            {
                // The device must support both snapshots and weak references; otherwise an error
                // is shown and nothing opens.
                if(!DeviceProfile.hasSnapshot || !DeviceProfile.hasWeakReferences)
                {
                    MessengerMidlet.showError("This feature is not supported on your handset. Sorry!");
                    break;
                }

                ((StackCanvas)App.canvas).setColor(0);
                // The photo screen gets photoData itself; onTopOfStack later reads slot 0 to label
                // the add picture item.
                Navigator.getInstance().pushWithData(ScreenFactory.createScreen(5), photoData, 1, App.canvas);
                break;
            }


            // Send soft key. canSend shows its own notice when there are no recipients or nothing
            // to send.
            case 24:
            {
                if (canSend())
                {
                    // photos can't go to SMS recipients
                    if(hasSmsRecipient(recipients) && (photoData[0] != null))
                    {
                        MessengerMidlet.showInfo("You can't send photos to SMS contacts. Remove any SMS contacts or the photo and try again.");
                        break;
                    }

                    {
                        // The Bcc box can be null after updateBccField removed it for a single
                        // plain recipient; in that case the send is not Bcc.
                        if (bccField != null && bccField.isChecked())
                        {
                            sendMode = 0;
                        }
                        else
                        {
                            sendMode = 1;
                        }

                        Media[] attachments;
                        // The attachment array holds nothing, the pending attachment alone, or the
                        // photo, which takes priority over a pending attachment.
                        if(photoData[0] == null)
                        {
                            if (null == pendingAttachment)
                            {
                                attachments = new Media[0];
                            }
                            else
                            {
                                attachments = new Media[1];
                                attachments[0] = pendingAttachment;
                            }
                        }
                        else
                        {
                            // A fresh key names the photo. The image packet goes out first, and
                            // the Media entry refers to it by that same key, size and JPEG type. A
                            // failed sendPacket is only printed, and sending continues.
                            ObjectKey key = IdGenerator.nextId();
                            ProfileImage img = new ProfileImage(key.appId, key.instId, key.objectId);
                            img.data = (byte[]) ((byte[]) photoData[0]);
                            img.mimeType = "image/jpeg";
                            img.size = ((byte[]) ((byte[]) photoData[0])).length;

                            //before adding an attachment to a message, save the associated image
                            try
                            {
                                App.messenger.sendPacket(img);
                            }
                            catch (Exception x)
                            {
                                x.printStackTrace();
                            }

                            //stash it in an array so it can be sent
                            attachments = new Media[1];
                            attachments[0] = new Media(key.appId, key.instId, key.objectId, "image/jpeg", img.size);

                        }

                        //package up the recipients
                        Enumeration keys = recipients.keys();
                        Vector processedRecips = new Vector();
                        Recipient r;
                        // Each key expands into one Recipient per set flag bit, so flags 1|8 give
                        // two Recipients for the same target.
                        while (keys.hasMoreElements())
                        {
                            r = new Recipient();
                            ObjectKey k = (ObjectKey) keys.nextElement();
                            AddressFlags idx = (AddressFlags)(recipients.get(k));
                            try
                            {
                                // A key found in the contacts is addressed through its replyOid
                                // when that is valid, else its targetOid, and its lastSent is
                                // stamped; an unknown key is addressed as itself.
                                ContactEntry c = (ContactEntry)(App.messenger.contacts.findEntry(k));
                                ObjectKey target;

                                if(c == null)
                                {
                                    target = k;
                                    if (!isSaving)
                                    {
                                        ContactEntry footprint = null;
                                        try
                                        {
                                            // Looks for a kind 7 record whose hash range is
                                            // exactly this key's hash; a failed lookup counts as
                                            // none.
                                            footprint = (ContactEntry) App.messenger.contacts.getRecordInRange((byte) 7, target.computeHash(), target.computeHash(), 0);
                                        }
                                        catch(Exception iri2)
                                        {
                                            footprint = null;
                                        }
                                        if(footprint != null)
                                        {
                                            long now = System.currentTimeMillis();
                                            footprint.lastSent = now;
                                            App.messenger.contacts.addRecord(footprint);
                                        }
                                    }
                                }
                                else
                                {
                                    if ((c.replyOid != null) && (c.replyOid.isValid()))
                                    {
                                        target = c.replyOid;
                                    }
                                    else
                                    {
                                        target = c.targetOid;
                                    }

                                    // The changed entry is passed back to addRecord so the new
                                    // lastSent is stored.
                                    long now = System.currentTimeMillis();
                                    c.lastSent = now;
                                    App.messenger.contacts.addRecord(c);
                                }
    
                                // Bit 1 gives Recipient type 2 with delivery 1. The display name
                                // comes from the contact when known, else from the label kept in
                                // AddressFlags; the blocks below follow the same pattern.
                                if((idx.flags & 1) > 0)
                                {
                                    r = new Recipient((byte) 2, target.appId, target.instId, target.objectId,
                                        (byte) 1, (byte) 0);
                                    if(c != null)
                                    {
                                        r.setDisplayName(c.getDisplayName());
                                    }
                                    else
                                    {
                                        r.setDisplayName(idx.label);
                                    }
                                    processedRecips.addElement(r);
                                }
                                // Bit 2 gives type 1 with delivery 1, or type 3 when the contact
                                // itself is of type 3.
                                if((idx.flags & 2) > 0)
                                {
                                    int contactType = 1;
                                    if (c != null)
                                    {
                                       if (c.type == 3)
                                       {
                                          contactType = 3;
                                       }
                                    }
                                    r = new Recipient((byte)contactType, target.appId, target.instId, target.objectId,
                                        (byte) 1, (byte) 0);
                                    if(c != null)
                                    {
                                        r.setDisplayName(c.getDisplayName());
                                    }
                                    else
                                    {
                                        r.setDisplayName(idx.label);
                                    }
                                    processedRecips.addElement(r);
                                }
                                // Bit 4 gives type 0 with delivery 4.
                                if((idx.flags & 4) > 0)
                                {
                                    r = new Recipient((byte) 0, target.appId, target.instId, target.objectId,
                                        (byte) 4, (byte) 0);
                                    if(c != null)
                                    {
                                        r.setDisplayName(c.getDisplayName());
                                    }
                                    else
                                    {
                                        r.setDisplayName(idx.label);
                                    }
                                    processedRecips.addElement(r);
                                }
                                // Bit 8, the SMS bit, gives type 0 with delivery 2. It also starts
                                // a separate thread that sends the subject and body to the
                                // contact's attribute 2 string.
                                if((idx.flags & 8) > 0)
                                {
                                    r = new Recipient((byte) 0, target.appId, target.instId, target.objectId,
                                        (byte) 2, (byte) 0);
                                    if(c != null)
                                    {
                                        r.setDisplayName(c.getDisplayName());
                                    }
                                    else
                                    {
                                        r.setDisplayName(idx.label);
                                    }
                                    processedRecips.addElement(r);

                                    SmsSender sms = new SmsSender(c.attributes.getString((byte) 2), subjectField.getText(), bodyField.getText());
                                    Thread t = new Thread(sms);
                                    t.start();
                                }
                                // Bit 16 gives type 7, the same type addBlogPost uses for blog
                                // posts.
                                if((idx.flags & 0x10) > 0)
                                {
                                    r = new Recipient((byte) 7, target.appId, target.instId, target.objectId,
                                        (byte) 1, (byte) 0);
                                    if(c != null)
                                    {
                                        r.setDisplayName(c.getDisplayName());
                                    }
                                    else
                                    {
                                        r.setDisplayName(idx.label);
                                    }
                                    processedRecips.addElement(r);
                                }
                                // Bit 32 gives type 8.
                                if((idx.flags & 0x20) > 0)
                                {
                                    r = new Recipient((byte) 8, target.appId, target.instId, target.objectId,
                                        (byte) 1, (byte) 0);
                                    if(c != null)
                                    {
                                        r.setDisplayName(c.getDisplayName());
                                    }
                                    else
                                    {
                                        r.setDisplayName(idx.label);
                                    }
                                    processedRecips.addElement(r);
                                }

                            }
                            catch(Exception ex)
                            {
                                // Any failure while building recipients returns at once, so
                                // nothing is sent and the screen stays open. lastSent stamps and
                                // SMS threads already made for earlier keys stay in effect.
                                Log.log("Exception thrown in MessageCompose.command(COMMAND_SEND_SHOUT_OK) <1> " + ex.getClass().getName() + " " + ex.getMessage());
                                return;
                            }
                        }
                        System.out.println("a");

                        // Copies the Vector into an array in the same order, which follows the
                        // Hashtable's enumeration order.
                        Recipient[] recipientArray = new Recipient[processedRecips.size()];
                        for (int i = 0; i < processedRecips.size(); i++)
                        {
                            recipientArray[i] = ((Recipient)(processedRecips.elementAt(i)));
                        }
                        System.out.println("b");
                        String body = "";
                        String subject = subjectField.getText();
                        System.out.println("c");

                        try
                        {
                            // Replies go through sendChatMessage with replyTo, and new messages
                            // through sendMessage; both use the local display name as the sender
                            // and sendMode as a byte.
                            if(isReply)
                            {
                                App.messenger.sendChatMessage(App.messenger.getDisplayName(), subject, bodyField.getText(), attachments, (byte)sendMode, replyTo, recipientArray, (byte) 2);
                            }
                            else
                            {
                                App.messenger.sendMessage(App.messenger.getDisplayName(), subject, bodyField.getText(), attachments, (byte)sendMode, recipientArray, (byte) 2);
                            }
                        }
                        catch(Exception ex)
                        {
                            Log.log("Exception thrown in MessageCompose.command(COMMAND_SEND_SHOUT_OK) <2> " + ex.getClass().getName() + " " + ex.getMessage());
                            // A send failure is shown; the screen stays open and a draft is kept.
                            sendMode = -1;
                            MessengerMidlet.showInfo("This message couldn't be sent. Try it again later.");
                            break;
                        }

                        // a sent draft is removed from the drafts folder
                        if (null != draftAddress)
                        {
                            try
                            {
                                // A failed removal is only printed; the send still counts as done.
                                App.messenger.messageDrafts.remove(draftAddress);
                            }
                            catch (Exception x)
                            {
                                x.printStackTrace();
                            }
                        }

                    }
                    // Success path: closes the screen and reports either sent or queued, depending
                    // on whether the messenger is connected at this moment.
                    Navigator.getInstance().pop(1);
                    Navigator.getInstance().updateTop(App.canvas);
                    String message;
                    if (App.messenger.isConnected())
                    {
                        message = "Message sent.";
                    }
                    else
                    {
                        message = "This message will be sent the next time you go online.";
                    }
                    ChoiceMenu confirmSend = new ChoiceMenu(message, 3);
                    ((StackCanvas) App.canvas).pushItem(confirmSend);
                    System.out.println("d");
                    // Cleared so that a later send from this object does not reattach it.
                    pendingAttachment = null;
                    System.out.println("e");
                    break;
                }
                else
                {
                    break;
                }
            }

            // Pops the top item that was pushed onto the canvas.
            case 28:
            {
                ((StackCanvas)App.canvas).popItem();
                break;
            }



            default:
                break;
        }
    }

    /**
     * Returns true as soon as any entry has bit 8 set; an empty table gives false.
     */
    private boolean hasSmsRecipient(Hashtable recipients)
    {
        Enumeration keys = recipients.keys();
        while (keys.hasMoreElements())
        {
            ObjectKey k = (ObjectKey) keys.nextElement();
            AddressFlags idx = (AddressFlags)(recipients.get(k));
            if((idx.flags & 8) > 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false if any entry has bit 4 or bit 8, and true otherwise, including for an empty
     * table.
     */
    private boolean isPlainRecipientSet(Hashtable recipients)
    {
        Enumeration keys = recipients.keys();
        while (keys.hasMoreElements())
        {
            ObjectKey k = (ObjectKey) keys.nextElement();
            AddressFlags idx = (AddressFlags)(recipients.get(k));

            if((idx.flags & 4) > 0)
            {
                return false;
            }
            if ((idx.flags & 8) > 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Called on every return to the top of the stack. One plain recipient hides the box. Any
     * non-plain recipient shows it checked and locked. Otherwise it is shown and editable, keeping
     * the user's choice; a box that was locked on is unchecked as it is freed.
     */
    public void updateBccField()
    {
        // An empty table counts as plain but does not have size 1, so it falls to the last branch
        // and shows an editable box.
        if(recipients.size() == 1 && isPlainRecipientSet(recipients))
        {
            if(bccField != null)
            {
                getContentArea().removeItem((Object)bccField);
                bccField = null;
            }
        }
        else
        {
            if(!isPlainRecipientSet(recipients))
            {
                if(bccField != null)
                {
                    bccField.setChecked(true);
                    bccField.setEnabled(false);
                }
                else
                {
                    bccField = new CheckBoxItem("Bcc");
                    bccField.setChecked(true);
                    bccField.setEnabled(false);
                    getContentArea().addItem (bccField);
                }
            }
            else
            {
                if(bccField != null)
                {
                    bccField.setChecked(bccField.isChecked() && bccField.isInteractive());
                    bccField.setEnabled(true);
                }
                else
                {
                    bccField = new CheckBoxItem("Bcc");
                    bccField.setChecked(false);
                    bccField.setEnabled(true);
                    getContentArea().addItem (bccField);
                }
            }
        }
    }

    /**
     * Builds the draft as a StoredMessage with unset ids and no media. The body text is stored in
     * subject and the subject text in body; loadDraft reads them back the same crossed way, so
     * both sides must change together. Each flag bit becomes one Recipient keyed by the table's
     * own key.
     */
    public StoredMessage buildDraftMessage()
    {
        StoredMessage msg = new StoredMessage( -1, -1, -1L);
        // The timestamp is in whole seconds, not milliseconds.
        msg.timestamp = System.currentTimeMillis() / 1000L;
        msg.subject = bodyField.getText();
        // An empty subject leaves msg.body as constructed.
        if(subjectField != null && subjectField.getText().length() > 0)
        {
            msg.body = subjectField.getText();
        }
        msg.media = new Media[0];

        //package up the recipients
        Enumeration keys = recipients.keys();
        Vector processedRecips = new Vector();
        Recipient r;
        while (keys.hasMoreElements())
        {
            r = new Recipient();
            ObjectKey k = (ObjectKey) keys.nextElement();
            AddressFlags idx = (AddressFlags)(recipients.get(k));

            // Bits 1, 4 and 8 all store type 2 and differ only in delivery method (1, 4 and 2);
            // loadDraft relies on that pair to recover the bit.
            if((idx.flags & 1) > 0)
            {
                r = new Recipient();
                r.deliveryMethod = 1;
                r.type = 2;
                r.oid = k;
                r.setDisplayName(idx.label);
                r.replyTo = 0;
                processedRecips.addElement(r);
            }
            if((idx.flags & 2) > 0)
            {
                r = new Recipient();
                r.deliveryMethod = 1;
                r.oid = k;
                r.type = 1;
                r.setDisplayName(idx.label);
                processedRecips.addElement(r);
            }
            if((idx.flags & 4) > 0)
            {
               r = new Recipient();
               r.deliveryMethod = 4;
               r.oid = k;
               r.type = 2;
               r.setDisplayName(idx.label);
               processedRecips.addElement(r);
            }
            if((idx.flags & 8) > 0)
            {
               r = new Recipient();
               r.deliveryMethod = 2;
               r.type = 2;
               r.oid = k;
               r.setDisplayName(idx.label);
               processedRecips.addElement(r);
            }
            if((idx.flags & 0x20) > 0)
            {
               r = new Recipient();
               r.deliveryMethod = 1;
               r.type = 8;
               r.oid = k;
               r.setDisplayName(idx.label);
               processedRecips.addElement(r);
            }
            if((idx.flags & 0x10) > 0)
            {
               r = new Recipient();
               r.deliveryMethod = 1;
               r.type = 7;
               r.oid = k;
               r.setDisplayName(idx.label);
               processedRecips.addElement(r);
            }
        }
        Recipient[] recipientArray = new Recipient[processedRecips.size()];
        for (int i = 0; i < processedRecips.size(); i++)
        {
            recipientArray[i] = ((Recipient)(processedRecips.elementAt(i)));
        }
        msg.recipients = recipientArray;
        // The sender is built from the current session's key and the messenger's display name.
        Session sess = Session.getInstance();
        msg.sender = new ContactRecord((byte) 0, new ObjectKey(sess.appId, sess.instId, sess.objectId), App.messenger.getDisplayName());

        return msg;
    }

    public void setBody(String body)
    {
        bodyField.setText(body);
    }

    public void setSubject(String subject) {
        subjectField.setText(subject);
    }

    /**
     * Kept until Send uses it; if a photo is attached, the photo is sent instead.
     */
    public void setAttachment(Media attachment)
    {
        this.pendingAttachment = attachment;
    }

    /**
     * Adds a blog post as a recipient with bit 16 and makes it the reply target. The Recipient is
     * built only to get its display label, which becomes the entry's label; an existing entry for
     * the same key is replaced.
     */
    public void addBlogPost(Blog post)
    {
        recipientList.setShowIcon(false);
        getContentArea().setFocus(1);
        replyTo = post.key; 
        Log.log("BLOG OID: " + post.key);
        Recipient[] added = new Recipient[1];
        added[0] = new Recipient((byte) 7, post.key.appId, post.key.instId, post.key.objectId,
            (byte) 0, (byte) 0);
        added[0].setDisplayName(post.describe());

        AddressFlags newFlags = new AddressFlags();
        newFlags.flags = 16;
        newFlags.label = added[0].getDisplayLabel();
        recipients.put(post.key, newFlags);

        recipientList.measureContent();
    }

    /**
     * Adds a plain recipient with bit 1. A key known as a local contact must have contact type 2,
     * or IllegalArgumentException is thrown; it is stored under the contact's targetOid, and
     * replyTo becomes the contact's replyOid. Any other key is stored as given and becomes replyTo
     * itself. A non-null optDisplay overrides the contact's name; isReply is not changed here.
     */
    public void addRecipient (ObjectKey oid, String optDisplay)
    {
        if (App.messenger.hasLocalContact(oid.computeHash()))
        {
            ContactEntry c = App.messenger.getLocalContact(oid.computeHash());
            if (c.type != 2)
            {
                throw new IllegalArgumentException("Must be a brightline contact to populate using this method.  Contact type: " + c.type);
            }

            replyTo = c.replyOid;
            Recipient[] added = new Recipient[1];
            added[0] = new Recipient((byte) 0, c.targetOid.appId, c.targetOid.instId, c.targetOid.objectId,
                (byte) 0, (byte) 0);
            added[0].setDisplayName((optDisplay == null) ? c.getDisplayName() : optDisplay);

            AddressFlags newFlags = new AddressFlags();
            newFlags.flags = 1;
            newFlags.label = added[0].getDisplayLabel();
            recipients.put(c.targetOid, newFlags);
        }
        else
        {
            recipientList.setShowIcon(false);
            getContentArea().setFocus(1);
            replyTo = oid;
            Recipient[] added = new Recipient[1];
            added[0] = new Recipient((byte) 0, replyTo.appId, replyTo.instId, replyTo.objectId,
                (byte) 0, (byte) 0);
            added[0].setDisplayName(optDisplay);

            AddressFlags newFlags = new AddressFlags();
            newFlags.flags = 1;
            newFlags.label = added[0].getDisplayLabel();
            recipients.put(replyTo, newFlags);
        }
        recipientList.measureContent();
    }

    /**
     * Fetches the kind 2 message record whose hash range is exactly the conversation key's hash
     * and loads it as a reply; any failure is printed and otherwise ignored.
     */
    public void loadRecord(Conversation contact, boolean editReplyReplace)
    {
        StoredMessage record2 = null;
        try
        {
            record2 = (StoredMessage) App.messenger.messages.getRecordInRange((byte) 2, contact.key.computeHash(), contact.key.computeHash(), 0);
            loadMessage(record2, editReplyReplace);
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Turns the screen into a reply to record2. With a nonzero status and editReplyReplace, every
     * original recipient is kept and the local session's entry is swapped for the sender:
     * recipients A, self, B become A, sender, B. Otherwise the sender alone is the recipient. The
     * record's body goes into the subject field through addEnvelopes.
     */
    public void loadMessage(StoredMessage record2, boolean editReplyReplace)
    {
        isReply = true;
        replyTo = record2.conversation;
        Recipient[] buddyArray;
        if (record2.status != 0 && editReplyReplace)
        {
            buddyArray = new Recipient[record2.recipients.length];
            for (int i = 0; i < buddyArray.length; i++)
            {
                if (record2.recipients[i].oid.matches(new ObjectKey(Session.getInstance().appId, Session.getInstance().instId, Session.getInstance().objectId)))
                {
                    buddyArray[i] = new Recipient(
                        record2.sender.contactType,
                        record2.sender.contactId.appId, record2.sender.contactId.instId, record2.sender.contactId.objectId,
                        (byte) 0, (byte) 1);
                    buddyArray[i].setDisplayName(record2.sender.displayName);
                }
                else
                {
                    buddyArray[i] = record2.recipients[i];
                }
            }
        }
        else
        {
            buddyArray = new Recipient[1];
            buddyArray[0] = new Recipient(
                record2.sender.contactType,
                record2.sender.contactId.appId, record2.sender.contactId.instId, record2.sender.contactId.objectId,
                (byte) 0, (byte) 0);
            buddyArray[0].setDisplayName(record2.sender.displayName);
        }

        addEnvelopes(buddyArray, record2.body);
    }

    /**
     * Loads a saved draft for editing: it remembers the draft's key, rebuilds the recipients
     * table, and restores the crossed subject and body.
     */
    public void loadDraft (StoredMessage record2)
    {
        draftAddress = ((BaseObject) record2).key;

        // hide the save-to-drafts item when editing an existing draft
        try
        {
            // Any failure removing the item is ignored, and loading goes on.
            if (null != draftAddress)
            {
                getContentArea().removeItem((Object)saveDraftsCommand);
            }
        }
        catch (Exception x)
        {

        }

        Recipient[] buddyArray;
        {
            buddyArray = new Recipient[record2.recipients.length];
            for (int i = 0; i < buddyArray.length; i++)
            {
                // As in loadMessage, the local session's own entry is swapped for the draft's
                // sender.
                if (record2.recipients[i].oid.matches(new ObjectKey(Session.getInstance().appId, Session.getInstance().instId, Session.getInstance().objectId)))
                {
                    buddyArray[i] = new Recipient(
                        record2.sender.contactType,
                        record2.sender.contactId.appId, record2.sender.contactId.instId, record2.sender.contactId.objectId,
                        (byte) 0, (byte) 1);
                    buddyArray[i].setDisplayName(record2.sender.displayName);
                }
                else
                {
                    buddyArray[i] = record2.recipients[i];
                }
            }
        }

            for (int i = 0; i < buddyArray.length; i++)
            {
                AddressFlags newFlags = new AddressFlags();
                // Maps recipient type back to flag bits, the reverse of buildDraftMessage: 1 gives
                // 2, 2 gives 1 (4 with delivery 4, 8 with delivery 2, the SMS), 7 gives 16, 8
                // gives 32, and anything else falls back to 1. A key saved as several recipients
                // gets all their bits back.
                switch(buddyArray[i].type)
                {
                    case 1:
                        newFlags.flags = 2;
                        break;

                    case 2:
                        newFlags.flags = buddyArray[i].deliveryMethod == 4 ? 4 : buddyArray[i].deliveryMethod == 2 ? 8 : 1;
                        break;

                    case 7:
                        newFlags.flags = 16;
                        break;

                    case 8:
                        newFlags.flags = 32;
                        break;

                    default:
                        newFlags.flags = 1;
                }
                newFlags.label = buddyArray[i].describe();
                // For example, a key saved with flags 9 comes back as type 2 delivery 1, giving 1,
                // then as type 2 delivery 2, giving 8; the OR makes 9 again.
                if (recipients.get(buddyArray[i].oid) != null)
                {
                    newFlags.flags |= ((AddressFlags) recipients.get(buddyArray[i].oid)).flags;
                }
                recipients.put(buddyArray[i].oid, newFlags);
            }

        // Re-measures so the recipient field reflects the rebuilt table.
        recipientList.measureContent();

        // A null or empty part leaves its field as it is.
        if(record2.body != null && record2.body.length() > 0)
        {
            setSubject(record2.body);
        }
        if(record2.subject != null && record2.subject.length() > 0)
        {
            setBody(record2.subject);
        }
    }

    /**
     * Checks for at least one recipient first, then for any body, subject or photo; a failed check
     * shows a notice and returns false.
     */
    private boolean canSend()
    {
        int recipientCount = recipients.size();

        if ((recipientCount == 0))
        {
            MessengerMidlet.showInfo("You can't send a message to no-one.");
            return false;
        }

        else if ((bodyField.getText().length() == 0) && (subjectField.getText().length() == 0) && (photoData[0] == null))
        {
            MessengerMidlet.showInfo("This message is empty, you can't send an empty message.");
            return false;
        }

        else
        {
            return true;
        }
    }

    /**
     * Adds each Recipient under its own oid: type 1 gets bit 2 and every other type gets bit 1,
     * and a repeated key overwrites rather than merges. A non-empty signature replaces the subject
     * field's text.
     */
    public void addEnvelopes(Recipient[] buddyArray, String signature)
    {
        if(null != signature && signature.length() > 0)
            setSubject(signature);

        recipientList.setShowIcon(false);
        getContentArea().setFocus(1);
        for (int i = 0; i < buddyArray.length; i++)
        {
            AddressFlags newFlags = new AddressFlags();
            switch(buddyArray[i].type)
            {
                case 1:
                    newFlags.flags = 2;
                    break;
                    
                case 2:
                    newFlags.flags = 1;
                    break;
                    
                default:
                    newFlags.flags = 1;
            }
            newFlags.label = buddyArray[i].describe();
            recipients.put(buddyArray[i].oid, newFlags);
        }
        recipientList.measureContent();

    }


    public int getMode()
    {
        if (isReply)
        {
            return 40;
        }
        else
        {
            return 44;
        }
    }


    public String getTitle()
    {
        if (isReply)
        {
            return "reply";
        }
        else
        {
            return "new message";
        }
        
    }

    /**
     * Starts each build as a new message: clears draft and reply state, creates a fresh recipients
     * table for the recipient field, and adds the items in display order. The save item starts
     * disabled, and the Bcc box starts present; updateBccField adjusts it once the screen reaches
     * the top.
     */
    protected void onBuild(int mode, Object state)
    {
        draftAddress = null;
        replyTo = null;
        isReply = false;

        getContentArea().addItem (recipientList = new RecipientField(recipients = new Hashtable(), 18));
        getContentArea().addItem (subjectField = new TapTextBox(-1, 300, 0, "Type subject here", null, "", false));
        getContentArea().addItem (bodyField = new TapTextBox(-1, 1000, 0, "Type message here", null, "", true));
        getContentArea().addItem (addPictureCommand = new MenuItem(20, "add picture", null, 45));
        getContentArea().addItem (saveDraftsCommand = new MenuItem(17, "save to drafts", null, 47));
        saveDraftsCommand.setEnabled(false);

        getContentArea().addItem (bccField = new CheckBoxItem("Bcc"));
    }

    /**
     * The left soft key sends command 16, the Cancel path in onCommand.
     */
    public int getLeftCommand()
    {
        return 16;
    }

    public String getLeftLabel()
    {
        return "Cancel";
    }

    /**
     * The right soft key sends command 24, the Send path in onCommand.
     */
    public int getRightCommand()
    {
        return 24;
    }

    public String getRightLabel()
    {
        return "Send";
    }

    /**
     * Runs on every return to the top, for example after the recipient picker or photo screen
     * closes, and refreshes the list size, the Bcc box and the picture label.
     */
    public void onTopOfStack()
    {
        super.onTopOfStack();

        recipientList.measureContent();

        updateBccField();

        topBar.setPendingCommand(16);

        if (photoData[0] != null)
        {
            // The label shows whole kilobytes by integer division: 5000 bytes gives 4 k, and fewer
            // than 1024 bytes gives 0 k.
            addPictureCommand.setLabel(((((byte[])((byte[])photoData[0])).length)/1024) + " k");
        }
        else
        {
            addPictureCommand.setLabel("add picture");
        }
    }

    /**
     * Releases the photo bytes and every item reference, then empties and drops the recipients
     * table; the photoData array itself is kept but emptied.
     */
    protected void onDispose(int mode)
    {
        if(photoData != null)
        {
            photoData[0] = null;
            photoData[1] = null;
        }
        recipientList = null;
        addPictureCommand = null;
        saveDraftsCommand = null;
        subjectField = null;
        bodyField = null;
        bccField = null;
        replyTo = null;
        draftAddress = null;

        System.out.println("hash");

        recipients.clear();

        System.out.println("hash");
        recipients = null;
        pendingAttachment = null;
    }

}
