/*
 * Waits on a background thread until the session has an id, then finishes sign-up on the owner
 * screen: it clears the code entry items from the form and issues command 11.
 */
package unnamed;

class SignupRetryThread extends Thread 
{
	 private final ActionCallback target;
	
	SignupRetryThread(ActionCallback signupScreen)
	{
	  target = signupScreen;
	}
	
	public void run() 
	{
		// wait until the session has been established
		while (Session.getInstance().sessionId == 0)
			try
			{
				// Polls every 300 ms; an interrupt or any other exception is ignored and the loop
				// keeps waiting.
				Thread.sleep(300);
			}
			catch (Exception e) {}
			// Only the try belongs to the loop; these steps run once after the id becomes
			// non-zero. Focus and offset are reset before the items are removed.
			ActionCallback.getOwner(target).getContentArea().setFocus(0);
			ActionCallback.getOwner(target).getContentArea().syncOffset();
			// The code label, image, field and button are taken out of the form.
			ActionCallback.getOwner(target).getContentArea().removeItem(ActionCallback.getOwner(target).codeLabel);
			ActionCallback.getOwner(target).getContentArea().removeItem(ActionCallback.getOwner(target).spacer);
			ActionCallback.getOwner(target).getContentArea().removeItem(ActionCallback.getOwner(target).codeField);
			ActionCallback.getOwner(target).getContentArea().removeItem(ActionCallback.getOwner(target).changeCodeButton);
			// The owner's references are cleared after removal, so it no longer holds the removed
			// items.
			ActionCallback.getOwner(target).codeLabel = null;
			ActionCallback.getOwner(target).spacer = null;
			ActionCallback.getOwner(target).codeField = null;
			ActionCallback.getOwner(target).changeCodeButton = null;
			ActionCallback.getOwner(target).onCommand(11);
		
	}

}
