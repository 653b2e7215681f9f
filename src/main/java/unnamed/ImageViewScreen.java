/*
 * Viewer for an attachment image, fetched asynchronously at a size chosen to fit in free memory.
 * onBuild requests a scaled PNG for the ObjectKey passed as data. onResult decodes the returned
 * bytes and pushes a background box and the centered image, while onError pops the screen and
 * reports the failure. Both soft keys send command 10, which pops the screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageViewScreen extends Screen implements ResultListener, ButtonLabels {
	private ObjectKey attachment;


	protected void onDispose( int argument ) {
		attachment = null;
	}


	public int getMode() {
		return 46;
	}


	public String getTitle() {
		return "attachment";
	}


	protected void onBuild( int argument, Object data ) {
		attachment = ( ObjectKey ) data;
		try {
			System.gc();
			// Collecting garbage first lets freeMemory count reclaimable space; 1024 bytes are
			// held back.
			long freemem = Runtime.getRuntime().freeMemory() - 1024;
			int scaledxy = DeviceProfile.screenHeight;
			int topH = topBar.getHeight2();
			int screenxy = DeviceProfile.screenWidth - topH;
			// scale is a percentage. For example, 200 * 100 / 320 gives 62, and a width of 240
			// then gives a height of 100 * 240 * 62 / 10000 = 148.
			int scale = screenxy * 100 / scaledxy;
			int width = getContentArea().getWidth2();
			int height = 100 * width * scale / 10000;
			// shrink the requested size until the decoded image fits into free memory
			for ( ; width * height * 4 > freemem && width > 50; width -= 10, height = 100 * width * scale / 10000 ) {

			}
			// Width and height are now the first size, in 10-pixel width steps, whose
			// 4-bytes-per-pixel estimate fits freemem, or a width of at most 50 if none did.
			ObjectKey request = App.messenger.requestPhotoScaled( this, attachment, "image/png", ( short ) width, ( short ) height );
			bottomBar.requestInputAt( request, 10 );
		}
		catch ( Exception e ) {
			MessengerMidlet.showInfo( "Failed to get image, try again later." );
		}
	}


	public void onCommand( int command ) {
		if ( command == 10 ) {
			Navigator.getInstance().pop( 0 );
			Navigator.getInstance().updateTop( App.canvas );
		}
	}


	public int getLeftCommand() {
		return 10;
	}


	public String getLeftLabel() {
		return "back";
	}


	public int getRightCommand() {
		return 10;
	}


	public String getRightLabel() {
		return null;
	}


	public void onError( byte errorType, String errorMessage ) {
		onCommand( 10 );
		MessengerMidlet.showInfo( "Failed to get image. Try again later." );
		bottomBar.endWait();
	}


	public void onResult( Object result ) {
		StreamableObject[] parts = ( StreamableObject[] ) ( ( Vector ) result ).elementAt( 1 );
		ProfileImage record = ( ProfileImage ) parts[0];
		Image image = Image.createImage( record.data, 0, record.data.length );
		// Offsets center the image and are clamped at 0, so an image larger than the area is drawn
		// from the top-left corner.
		int xOffset = Math.max( ( DeviceProfile.screenHeight - image.getWidth() ) / 2, 0 );
		int yOffset = Math.max( ( DeviceProfile.screenWidth - image.getHeight() ) / 2, 0 );

		( ( StackCanvas ) App.canvas ).pushItem( new ColorBox( 16777215, 0, 0, DeviceProfile.screenHeight, DeviceProfile.screenWidth - topBar.getHeight2() ) );
		( ( StackCanvas ) App.canvas ).pushItem( new ImageItem( xOffset, yOffset, image ) );
		bottomBar.endWait();
	}
}
