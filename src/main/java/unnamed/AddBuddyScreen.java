/*
 * Shows a form for adding a buddy, by username, to one IM account, and sends the add request.
 * onBuild must receive that account as its argument. It builds a prompt and a text box and focuses
 * the box. The right soft key (command 10) checks the input and sends the request. The left key
 * (command 11) closes the screen.
 */
package unnamed;

public class AddBuddyScreen extends Screen implements ButtonLabels
{
  private ImAccount account;
  private TapTextBox usernameField;

  public int getMode()
  {
    return TabIcons.getTabPosition(account.iconSet);
  }

  public String getTitle() {
    return "add buddy";
  }

  protected void onBuild(int mode, Object args)
  {
    // Later methods read account without checking it, so a null argument is rejected here rather
    // than failing later.
    if (args == null) {
      throw new IllegalArgumentException(
        "AddBuddyScreen must be pushed with a non-null IMAccount");
    }
    account = (ImAccount)args;

    getContentArea()
      .addItem(new TextPanel(0, 0, Layout.margin, 
      -1, new StringBuffer().append("Add ").append(account.networkName)
      .append(" username for your buddy:").toString()));
    getContentArea()
      .addItem(this.usernameField = new TapTextBox(
      getMode(), 
      50, 0, account.summary, "", "", false));
    // Index 1 is the username box, the second item added above.
    getContentArea().setFocus(1);
  }

  public void onCommand(int command) {
    switch (command) {
    case 10:
      String username = this.usernameField.getText();
      // Input that is empty or only spaces is refused with a message, and the screen stays open.
      if ((username == null) || (username.trim().equals(""))) {
        MessengerMidlet.showInfo("Username may not be empty");
      }
      else {
        username = username.trim();
        try
        {
          App.messenger.sendGroupMove(((BaseObject)account).key, username, "");
        }
        catch (Exception e)
        {
          e.printStackTrace();
          MessengerMidlet.showInfo(
            "Something went wrong there, please try again later");
          // After a failed send the screen stays open, so the user can try again with the same
          // text.
          return;
        }

        String msg = new StringBuffer().append(username)
          .append(" has been added to your ").append(account.networkName)
          .append(" buddies!").toString();
        // Two screens come off the navigator: this one and the one under it. The screen now on top
        // is then refreshed.
        Navigator.getInstance().pop(1);
        Navigator.getInstance().pop(1);
        Navigator.getInstance().updateTop(App.canvas);

        // The success message is shown through showError, even though it reports success.
        MessengerMidlet.showError(msg);
      }
      break;
    case 11:
      Navigator.getInstance().pop(1);
      Navigator.getInstance().updateTop(App.canvas);
    }
  }

  public int getLeftCommand()
  {
    return 11;
  }

  public String getLeftLabel()
  {
    return "Cancel";
  }

  public int getRightCommand()
  {
    return 10;
  }

  public String getRightLabel()
  {
    return "Add";
  }

  protected void onDispose(int mode)
  {
    // References are dropped when the screen is disposed, so a reused instance must be built again
    // through onBuild.
    this.account = null;
    this.usernameField = null;
  }
}
