/*
 * Routes the photo capture screen's soft commands to the shared canvas. OK becomes canvas command
 * 10 and any other command type becomes 11, and the canvas is then made the current display.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Handler for some commands used in photo capture screen.
 */
class CommandHandler 
  implements CommandListener {
  private final PhotoCaptureScreen controller;
  
  CommandHandler(PhotoCaptureScreen controller) {
    this.controller = controller;
  }
  
  public void commandAction(Command cmd, Displayable screen) {
    if (cmd.getCommandType() == Command.OK) {
      App.canvas.handleCommand(10);
    } else {
      App.canvas.handleCommand(11);
    }
    App.display.setCurrent(App.canvas);
  }
}
