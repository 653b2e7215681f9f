/*
 * Captures a camera photo and returns it through the caller's Object[], with JPEG bytes in slot 0
 * and a thumbnail Image in slot 1. state decides what the two soft keys do and which labels they
 * show. It is NO_PHOTO while the camera preview runs, HAS_PHOTO after run() has taken a snapshot
 * on a background thread, and LAYOUTED when the screen opens with an existing photo. initCamera
 * opens a player on the locator chosen in the static block and shows it either as a Form item or
 * as direct video scaled into the content area. run() shrinks the snapshot size to fit free
 * memory, falls back through several snapshot formats, and retries the thumbnail after clearing
 * caches. busy blocks commands while the snapshot runs; failed and outOfMemory are exposed through
 * static getters.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public class PhotoCaptureScreen extends Screen implements ButtonLabels, Runnable {
    /**
     * Rows are indexed by state; column 0 labels command 10 (right key) and column 1 labels
     * command 11 (left key).
     */
    private static final String[][] labels = new String[][] {
        { "Capture",
          "Cancel" },
        { "Keep",
          "Try again" },
        { "Take new",
          "Delete" }
    };

    /**
     * The state values double as row indexes into labels, so they must stay 0, 1 and 2.
     */
    private static final int NO_PHOTO   = 0;
    private static final int HAS_PHOTO  = 1;
    private static final int LAYOUTED   = 2;

    private int state;

    private static String captureLocator;

    /**
     * The caller's array, taken from the onBuild parameter; slots are overwritten or nulled in
     * place, never replaced.
     */
    private Object[] result;

    private Player player;

    private VideoControl videoControl;

    /**
     * True from the start of the snapshot thread until run() returns, except on the early
     * SecurityException return; onCommand ignores all commands while it is set.
     */
    private boolean busy;

    private Form cameraForm;

    /**
     * Shorter source side as a percentage of the longer side; a 320x240 source gives 100*240/320 =
     * 75.
     */
    private int scalePercent;

    private boolean portrait;

    private boolean outOfMemory;
    private boolean failed;

    /**
     * The resume call balances the renderer pause made in onBuild.
     */
    protected void onDispose(int causedBy) {
        result = null;

        player = null;
        videoControl = null;

        App.renderer.resume();

        ((StackCanvas) App.canvas).setColor(5);
    }

    public int getMode() {
        return 45;
    }

    public String getTitle() {
        return "add photo";
    }

    /**
     * On deviceType 1 the renderer stays paused while the player runs; stopPlayer resumes it.
     */
    private void startPlayer() throws MediaException {
        player.start();

        if (DeviceProfile.deviceType == 1) {
            App.renderer.pause();
        }

        if (cameraForm != null) {
            App.display.setCurrent(cameraForm);
        }
    }

    private void stopPlayer() throws MediaException {
        player.stop();

        if (DeviceProfile.deviceType == 1) {
            App.renderer.resume();
        }
    }

    /**
     * Exceptions are caught here, so the screen stays usable with the failed flag set rather than
     * propagating errors.
     */
    private void initCamera() {
        state = NO_PHOTO;

        try {
            // An error sets failed, which the wait item shows; player or videoControl can then
            // stay null, which capture and stopCamera allow for.
            player = Manager.createPlayer(captureLocator);
            player.realize();
            player.prefetch();

            startPlayer();

            videoControl = (VideoControl) ((Controllable) player)
                .getControl("VideoControl");

            // Without weak-reference support, the video is an item on a native Form whose commands
            // go to CommandHandler. Otherwise it is drawn directly on the application canvas.
            if (!DeviceProfile.hasWeakReferences) {
                cameraForm = new Form("camera");

                Item item = (Item) videoControl.initDisplayMode(
                        VideoControl.USE_GUI_PRIMITIVE,
                        null
                    );

                item.setLayout(
                        Item.LAYOUT_CENTER |
                        Item.LAYOUT_VCENTER
                    );

                cameraForm.append(item);

                ((Displayable) cameraForm).addCommand(new Command(labels[state][0], Command.OK, 1));
                ((Displayable) cameraForm).addCommand(new Command(labels[state][1], Command.CANCEL, 1));
                ((Displayable) cameraForm).setCommandListener(new CommandHandler(this));

                App.display.setCurrent(cameraForm);
            } else {
                videoControl.initDisplayMode(
                        VideoControl.USE_DIRECT_VIDEO,
                        App.canvas
                    );

                videoControl.setDisplayFullScreen(false);

                // The source size sets the aspect ratio used both for the preview and for the
                // snapshot size in run().
                int width = videoControl.getSourceWidth();
                int height = videoControl.getSourceHeight();

                portrait = height > width;

                if (portrait) {
                    // Portrait fills the content height: a 240x320 source gives 75, and a content
                    // height of 200 gives a width of 100*200*75/10000 = 150.
                    scalePercent = 100 * width / height;

                    videoControl.setDisplaySize(
                            100 * getContentArea().getHeight2() * scalePercent / 10000,
                            getContentArea().getHeight2()
                        );
                } else {
                    // Landscape fills the content width: 320x240 gives 75, and a width of 240
                    // gives a height of 180.
                    scalePercent = 100 * height / width;

                    videoControl.setDisplaySize(
                            getContentArea().getWidth2(),
                            100 * getContentArea().getWidth2() * scalePercent / 10000
                        );
                }

                /**
                 * Center within the content area
                 */

                videoControl.setDisplayLocation(
                        getContentArea().getX() + ((getContentArea().getWidth2() - videoControl.getDisplayWidth()) >> 1),
                        getContentArea().getY() + ((getContentArea().getHeight2() - videoControl.getDisplayHeight()) >> 1)
                    );

                // Only the direct-video path makes the preview visible here; the Form path becomes
                // visible through setCurrent.
                videoControl.setVisible(true);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // failed stays set; nothing in this class clears it.
            failed = true;
        } catch (MediaException e) {
            e.printStackTrace();
            failed = true;
        }

        // On one device platform the canvas is re-shown after the camera starts.
        if (DeviceProfile.platformName.startsWith("SonyEricssonK800i")) {
            restoreScreen();
        }
    }

    protected void onBuild(int mode, Object param) {
        // Paused for the screen's lifetime; onDispose resumes it.
        App.renderer.pause();

        result = (Object[]) param;

        // The wait item takes index 0, so an image added later by showImage is index 1, which the
        // command handlers remove with removeItemAt(1).
        getContentArea().addItem(new PhotoWaitScreen(this));

        // A non-null result[0] means an earlier photo exists; its thumbnail in result[1] is shown
        // and the camera is not opened.
        if (result != null && result[0] != null) {
            state = LAYOUTED;

            showImage((Image) result[1]);
        } else {
            initCamera();
        }
    }

    private void restoreScreen() {
        /**
         * Briefly shows the native text box, then the application canvas again
         */

        App.display.setCurrent(TapTextBox.nativeBox);
        // The second setCurrent immediately returns to the canvas; only the switch itself is
        // needed.
        App.display.setCurrent(App.canvas);
    }

    public void onTopOfStack() {
        super.onTopOfStack();

        Screen.topBar.setPendingCommand(12);
    }

    public void onCommand(int command) {
        // Prevents the snapshot thread and a command from working on the player and result at the
        // same time.
        if (busy) {
            return;
        }

        switch (command) {
            case 10:
                switch (state) {
                    case NO_PHOTO:
                        // A camera that failed to open leaves videoControl null, so Capture does
                        // nothing.
                        if (videoControl == null) {
                            break;
                        }

                        busy = true;

                        // The snapshot and thumbnail work runs in run() so the event thread is not
                        // blocked.
                        new Thread(this).start();

                        break;
                    case HAS_PHOTO:
                        // Keep: result already holds the photo, so the camera is closed and the
                        // screen popped.
                        stopCamera();

                        Navigator.getInstance().pop(1);
                        Navigator.getInstance().updateTop(App.canvas);

                        break;
                    case LAYOUTED:
                        // Take new from an earlier photo: the image item and result are cleared,
                        // then the camera is opened again.
                        getContentArea().removeItemAt(1);

                        result[0] = null;
                        result[1] = null;

                        initCamera();

                        break;
                }

                break;
            case 11:
                switch (state) {
                    case NO_PHOTO:
                        stopCamera();

                        Navigator.getInstance().pop(1);
                        Navigator.getInstance().updateTop(App.canvas);

                        break;
                    case HAS_PHOTO:
                        // Try again: the player was only stopped in run(), not closed, so it can
                        // be restarted here.
                        getContentArea().removeItemAt(1);

                        result[0] = null;
                        result[1] = null;

                        try {
                            startPlayer();
                        } catch (MediaException e) {
                            e.printStackTrace();
                        }

                        videoControl.setVisible(true);

                        state = NO_PHOTO;

                        break;
                    // Delete: clears the earlier photo from result and leaves the screen.
                    case LAYOUTED:
                        getContentArea().removeItemAt(1);

                        result[0] = null;
                        result[1] = null;

                        Navigator.getInstance().pop(1);
                        Navigator.getInstance().updateTop(App.canvas);

                        break;
                }

                break;
        }
    }

    public int getLeftCommand() {
        return 11;
    }

    public String getLeftLabel() {
        return labels[state][1];
    }

    public int getRightCommand() {
        return 10;
    }

    public String getRightLabel() {
        return labels[state][0];
    }

    /**
     * Closes the player for good; callers pop the screen right after.
     */
    public void stopCamera() {
        // A camera that failed to start may have no player or no video control.
        if (player == null) {
            return;
        }

        // On one device platform, full-screen mode is turned off while the player stops and
        // restored afterwards.
        if (DeviceProfile.platformName.startsWith("Nokia6280")) {
            ((Canvas) App.canvas).setFullScreenMode(false);
        }

        if (videoControl != null) {
            videoControl.setVisible(false);
        }

        try {
            stopPlayer();

            // Polls every 100 ms until the player leaves STARTED; there is no time limit.
            while (player.getState() == Player.STARTED) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }

        /**
         * Free the player's resources
         */

        player.deallocate();
        player.close();

        // Nulling the player makes any later stopCamera call return at the first check.
        player = null;

        if (DeviceProfile.platformName.startsWith("Nokia6280")) {
            ((Canvas) App.canvas).setFullScreenMode(true);
        }
    }

    /**
     * On every path except the SecurityException return, busy is cleared before returning.
     */
    public void run() {
        byte[] photo = null;

        try {
            try {
                Log.log(System.currentTimeMillis() + ": About to take snapshot");

                /**
                 * Try to make sure there will be as much memory available as
                 * possible
                 */

                System.gc();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {}

                // Leaves 100000 bytes of headroom, which the size loop below must stay within.
                long freeMemory = Runtime.getRuntime().freeMemory() - 100000L;

                /**
                 * Take width and height so they accommodate available memory
                 */

                int width, height;

                // Starts from the same size as the preview, so the snapshot keeps the preview's
                // aspect ratio.
                if (portrait) {
                    height = getContentArea().getHeight2();
                    width = 100 * height * scalePercent / 10000;
                } else {
                    width = getContentArea().getWidth2();
                    height = 100 * width * scalePercent / 10000;
                }

                // The size is cut to three quarters until an estimated 4 bytes per pixel fit in
                // free memory, keeping the aspect ratio, or until it reaches zero (free memory below
                // the headroom; a refused size falls back to the device default below). For
                // example, 240 wide at 75 percent gives 240x180; if that does not fit, the next try
                // is 180x135.
                while (width * height > 0 && width * height * 4 > freeMemory) {
                    if (portrait) {
                        // Shifting before multiplying drops the remainder first: a height of 203
                        // becomes 50*3 = 150, not 152.
                        height = height >> 2;
                        height *= 3;

                        width = 100 * height * scalePercent / 10000;
                    } else {
                        width = width >> 2;
                        width *= 3;

                        height = 100 * width * scalePercent / 10000;
                    }
                }

                // Asks for a JPEG at the computed size, for example
                // "encoding=jpeg&width=240&height=180".
                photo = videoControl.getSnapshot(
                        "encoding=jpeg" +
                        "&width=" +
                        width +
                        "&height=" +
                        height
                    );
            } catch (MediaException e) {
                Log.log("MediaException: " + e.getMessage() + ", " + e.toString());

                /**
                 * Try it with default parameters
                 */

                try {
                    // A null type requests the device's default snapshot format and size.
                    photo = videoControl.getSnapshot(null);
                } catch (MediaException e1) {
                    Log.log("MediaException: " + e1.getMessage() + ", " + e1.toString());

                    try {
                        photo = videoControl.getSnapshot("encoding=jpeg");
                    } catch (MediaException e2) {
                        Log.log("MediaException: " + e2.getMessage() + ", " + e2.toString());

                        /**
                         * Last resort: use the first encoding the device reports
                         */

                        String encodings = System.getProperty("video.snapshot.encodings");

                        // Without this property, photo stays null and the "Couldn't take photo"
                        // message below is shown.
                        if (encodings != null) {
                            // The property is a space-separated list; only its first entry is
                            // tried.
                            int index = encodings.indexOf(' ');

                            if (index == -1) {
                                try {
                                    photo = videoControl.getSnapshot(encodings);
                                } catch (MediaException e3) {
                                    // With a single-entry list a failure is only logged, and the
                                    // null-photo path below handles it.
                                    Log.log("MediaException: " + e3.getMessage() + ", " + e3.toString());
                                }
                            } else {
                                try {
                                    photo = videoControl.getSnapshot(encodings.substring(0, index));
                                } catch (MediaException e3) {
                                    Log.log("MediaException: " + e3.getMessage() + ", " + e3.toString());

                                    // busy is cleared so that Cancel still leaves the screen.
                                    failed = true;
                                    busy = false;

                                    ((Canvas) App.canvas).repaint();

                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            // Returns silently with state still NO_PHOTO, so the user can try again or cancel.
            busy = false;

            return;
        }

        if (photo == null) {
            MessengerMidlet.showInfo("Couldn't take photo");

            busy = false;

            return;
        }

        // Bytes are stored before the thumbnail, so a photo is kept even if no thumbnail can be
        // made.
        result[0] = photo;

        // The player is only stopped, not closed, so Try again can restart it.
        videoControl.setVisible(false);

        try {
            stopPlayer();
        } catch (MediaException e) {
            e.printStackTrace();
        }

        try {
            // Passes the screen height minus twice Layout.height as the thumbnail size argument.
            result[1] = ThumbnailUtil.createThumbnail(photo, DeviceProfile.screenHeight - (Layout.height << 1));
        } catch (OutOfMemoryError e) {
            Log.log("Out of memory: " + Runtime.getRuntime().freeMemory());

            // Each retry frees more memory, first the image cache and then the screen cache,
            // before giving up with outOfMemory set.
            ImageCache.getInstance().clearPool();
            System.gc();

            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {}

            Log.log("Destroyed image cache; memory: " + Runtime.getRuntime().freeMemory());

            try {
                result[1] = ThumbnailUtil.createThumbnail(photo, DeviceProfile.screenHeight - (Layout.height << 1));
            } catch (OutOfMemoryError e1) {
                Log.log("Out of memory: " + Runtime.getRuntime().freeMemory());

                ScreenCache.getInstance().clearPool();
                System.gc();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e2) {}

                Log.log("Destroyed screen cache; memory: " + Runtime.getRuntime().freeMemory());

                try {
                    result[1] = ThumbnailUtil.createThumbnail(photo, DeviceProfile.screenHeight - (Layout.height << 1));
                } catch (OutOfMemoryError e2) {
                    Log.log("Out of memory: " + Runtime.getRuntime().freeMemory());

                    result[1] = null;

                    outOfMemory = true;

                    ((Canvas) App.canvas).repaint();
                }
            }
        }

        // Without a thumbnail nothing is displayed, but the state still becomes HAS_PHOTO so Keep
        // returns the bytes.
        if (result[1] != null) {
            showImage((Image) result[1]);
        }

        // The state changes before busy is cleared, so the first command accepted afterwards sees
        // HAS_PHOTO.
        state = HAS_PHOTO;

        busy = false;

        // Same canvas restore on one platform as at the end of initCamera.
        if (DeviceProfile.platformName.startsWith("SonyEricssonK800i")) {
            restoreScreen();
        }
    }

    /**
     * The image item fills the content area and centers the image in both directions.
     */
    private void showImage(Image image) {
        ImageItem item = new ImageItem(0, 0, image);

        item.setWidth(getContentArea().getWidth2());
        item.setHeight(getContentArea().getHeight2());
        item.setCenterX(true); item.setCenterY(true);
        item.setPaintable(true);

        getContentArea().addItem(item);

        ((Canvas) App.canvas).repaint();
    }

    /**
     * Static getters expose the private flags to other classes in the package.
     */
    static int getState(PhotoCaptureScreen screen) {
        return screen.state;
    }

    static boolean hasFailed(PhotoCaptureScreen screen) {
        return screen.failed;
    }

    static boolean isOutOfMemory(PhotoCaptureScreen screen) {
        return screen.outOfMemory;
    }

    static {
        boolean imageCapture = false;
        boolean videoCapture = false;
        boolean deviceCamera = false;

        // The supported capture types decide the locator, preferring image, then devcam0, then
        // video.
        String[] types = Manager.getSupportedContentTypes("capture");

        for (int i = 0; i < types.length; ++i) {
            if (types[i].equals("image")) {
                imageCapture = true;
            } else if (types[i].equals("video")) {
                videoCapture = true;
            } else if (types[i].equals("devcam0")) {
                deviceCamera = true;
            }
        }

        if (imageCapture) {
            captureLocator = "capture://image";
        } else if (deviceCamera) {
            captureLocator = "capture://devcam0";
        } else if (videoCapture) {
            captureLocator = "capture://video";
        } else {
            // With none of the three types listed, the video locator is still used.
            captureLocator = "capture://video";
        }
    }
}
