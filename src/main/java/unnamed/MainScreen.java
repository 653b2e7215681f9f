/*
 * The root canvas screen; it maps negative command codes to actions. These actions are navigation,
 * exit and the exit prompt, opening a pending URL, and answering queued status requests. After its
 * case, every code is also passed to super.handleCommand.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainScreen extends BaseCanvasScreen
{
  /**
   * A stack of Object[] pairs: [0] is a String and [1] is an ObjectKey. Commands -5 and -6 pop the
   * newest pair.
   */
  public Vector history = new Vector();

  public MainScreen(MIDlet midlet)
  {
    super(midlet);
  }

  public void handleUnhandledKey(int keyCode)
  {
  }

  public void paintContent(Graphics2 g)
  {
  }

  public void handleCommand(int keyCode)
  {
    switch (keyCode) {
    case -9:
      ((StackCanvas)App.canvas).setColor(0);
      Navigator.getInstance().flushStack();
      Navigator.getInstance().pushScreen(ScreenFactory.createScreen(18), 1, App.canvas);
      ((StackCanvas)App.canvas).setColor(5);
      Screen.bottomBar.setSelectedIndex(3);
      break;
    case -3:
      App.midlet.notifyDestroyed();
      break;
    case -1:
      // In MIDP, setCurrent(null) asks for the application to be moved to the background.
      Display.getDisplay(this.midlet).setCurrent(null);
      break;
    case -7:
      MessengerMidlet.openPendingUrl();
      break;
    case -2:
      // Opens the exit prompt. Its "Yes" item issues -3, which destroys the MIDlet.
      paintItems();
      break;
    case -10:
      MessengerMidlet.openPendingUrl();
      this.midlet.notifyDestroyed();
      break;
    case -8:
      ((StackCanvas)App.canvas).setColor(0);
      Navigator.getInstance().flushStack();
      Navigator.getInstance().pushScreen(ScreenFactory.createScreen(17), 1, App.canvas);
      ((StackCanvas)App.canvas).setColor(5);
      break;
    case -5:
      // Requires a non-empty history; on an empty one, elementAt(-1) throws.
      int n = history.size() - 1;
      Object[] ar = (Object[])(Object[])history.elementAt(n);
      history.removeElementAt(n);
      try {
        App.messenger.connection.sendStatusChange((ObjectKey)ar[1], "", 
          (String)ar[0], (byte)1);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      break;
    case -6:
      // Same as -5, but sends status 2 instead of 1.
      n = history.size() - 1;
      ar = (Object[])(Object[])history.elementAt(n);
      history.removeElementAt(n);
      try {
        App.messenger.connection.sendStatusChange((ObjectKey)ar[1], "", 
          (String)ar[0], (byte)2);
      }
      catch (IOException e) {
          e.printStackTrace();
      }
      break;
    case -4:
      MessengerMidlet.openPendingUrl();
    }

    // Runs for every code, including those handled above.
    super.handleCommand(keyCode);
  }

  public void paintItems()
  {
    ChoiceMenu menu = new ChoiceMenu("Are you sure you want to exit?", 1);

    menu.addItem("Yes", -3);
    menu.addItem("", 0);
    ((StackCanvas)App.canvas).pushItem(menu);
  }

  protected void sizeChanged(int w, int h)
  {
    DeviceProfile.screenHeight = w;
    DeviceProfile.screenWidth = h;
  }

  public void showError(String message, byte type) {
    if (message == null) {
      // A null message is replaced with a generic text before the dialog is built.
      message = "Oops, an error occured!";
    }

    ChoiceMenu menu = new ChoiceMenu(message, 2);
    menu.addItem("", 0);
    ((StackCanvas)this).pushItem(menu);
  }
}
