/*
 * Paints the status text of the photo capture screen, choosing a failure, retry or wait message
 * from the controller's state, and turns FIRE into canvas command 10.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Item that represents PhotoCaptureScreen contents (waiting for result).
 */
class PhotoWaitScreen extends Item2 {
  private final PhotoCaptureScreen controller;
  
  PhotoWaitScreen(PhotoCaptureScreen controller) {
    this.controller = controller;
  }

  public boolean isInteractive() {
    // Interactive only while the controller's state is 0.
    return PhotoCaptureScreen.getState(controller) == 0;
  }
  
  public boolean handleKey(int keyCode, int gameAction, StackCanvas canvas) {
    // FIRE produced by the 5 key is ignored, so only FIRE from other keys issues command 10.
    if (Canvas.FIRE == gameAction && keyCode != Canvas.KEY_NUM5) {
      canvas.handleCommand(10);
      return true;
    }
    return false;
  }
  
  public void paint(Graphics2 gfx, boolean highlight, StackCanvas canvas) {
    gfx.setColor(0);
    gfx.setStyle(AppFont.SMALL_PLAIN);
    String message;
    if (PhotoCaptureScreen.hasFailed(controller)) {
      message = "sorry, camera unsupported :-(";
    } else if (PhotoCaptureScreen.isOutOfMemory(controller)) {
      message = "please try again later...";
    } else {
      message = "please wait...";
    }
    
    gfx.drawString(message,
                   DeviceProfile.screenHeight >> 1,
                   DeviceProfile.screenWidth >> 1,
                   3);
  }
}
