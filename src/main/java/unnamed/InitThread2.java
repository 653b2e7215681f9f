package unnamed;

/**
 * Waits for a session, then restores the signup screen's items and reissues command 11 on its
 * owner.
 */
class InitThread2 extends Thread 
{
	 private final ActionCallback target;
	
	InitThread2(ActionCallback signupScreen)
	{
	  target = signupScreen;
	}
	
	public void run() 
	{
		// wait until the session has been established
		while (Session.getInstance().sessionId == 0)
			try
			{
				Thread.sleep(300);
			}
			catch (Exception e) {}
			SignupScreen.getStatusItem(ActionCallback.getOwner(target)).setState(0);
			SignupScreen.getProgressItem(ActionCallback.getOwner(target)).stop();
			// The saved name, password, email and phone values are written back into their items.
			SignupScreen.getNameItem(ActionCallback.getOwner(target)).setValue((Object)SignupScreen.getNameValue(ActionCallback.getOwner(target)));
			SignupScreen.getPasswordItem(ActionCallback.getOwner(target)).setValue((Object)SignupScreen.getPasswordValue(ActionCallback.getOwner(target)));
			SignupScreen.getEmailItem(ActionCallback.getOwner(target)).setValue((Object)SignupScreen.getEmailValue(ActionCallback.getOwner(target)));
			SignupScreen.getPhoneItem(ActionCallback.getOwner(target)).setValue((Object)SignupScreen.getPhoneValue(ActionCallback.getOwner(target)));
			SignupScreen.setInfoPanel(ActionCallback.getOwner(target), null);
			SignupScreen.setPendingItem(ActionCallback.getOwner(target), null);
			SignupScreen.setInputBox(ActionCallback.getOwner(target), null);
			SignupScreen.setActionItem(ActionCallback.getOwner(target), null);
			// Called on this thread, not on the thread that built the screen.
			ActionCallback.getOwner(target).onCommand(11);
		
	}

}
