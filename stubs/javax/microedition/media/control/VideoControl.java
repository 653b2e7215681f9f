/*
 * Device stand-in for the camera's viewfinder and snapshot control (JSR-135 VideoControl), which
 * MicroEmulator doesn't have.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Unlike JSR-135, no getDisplayX or getDisplayY.
 */
public interface VideoControl extends javax.microedition.media.Control {

	int USE_GUI_PRIMITIVE = 0;

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();

	int getDisplayWidth();

	int getDisplayHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
