package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 16 and 17: take a photo with the camera (the stand-in's snapshot is
 * stubs/camera-snapshot.png, 160 x 120), from the composer and from profile edit, and view an
 * image, which the server scales to the size asked.
 */
public class PhotoTest {

	static Peer bob;
	static ContactEntry bobContact;
	/**
	 * Request and object ids in this class start at 5000 and are taken with nextKey++, so each
	 * reply can be matched to its request by key.
	 */
	private static long nextKey = 5000;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("alice", "secret");
		bob = new Peer("bob", "secret", true);
		// createContact throws IOException, which the lambda cannot pass on, so it is rethrown
		// unchecked.
		Phone.onDisplay(() -> {
			try {
				bobContact = App.messenger.createContact(bob.key, (byte) 2, "bob", "bob");
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** From a screen whose command opened the camera: capture, then keep or cancel. */
	static PhotoCaptureScreen capture() throws Exception {
		PhotoCaptureScreen camera = Phone.waitFor(PhotoCaptureScreen.class);
		assertEquals("Capture", camera.getRightLabel());
		// Command 10 fires the right-hand command, here Capture. The label is checked only after
		// the screen reaches state 1.
		Phone.command(10);
		Phone.waitUntil("the snapshot", () -> PhotoCaptureScreen.getState(camera) == 1);
		assertEquals("Keep", camera.getRightLabel());
		// The camera is left in the snapshot state. The caller sends 10 to keep the picture or 11
		// to try again.
		return camera;
	}

	/** The peer's query (C2S 11) for an image scaled to fit width x height. */
	static ProfileImage scaled(Peer peer, ObjectKey image, int width, int height) throws Exception {
		// Request body: the image key, the wanted type, then width and height as 16-bit values, so
		// each must fit in a short.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		image.write(out);
		out.writeUTF("image/png");
		out.writeShort(width);
		out.writeShort(height);
		ObjectKey request = new ObjectKey(peer.key.appId, peer.key.instId, nextKey++);
		peer.send(Chunk.payload(request, (byte) 8, 0, 1, bytes.size(), bytes.toByteArray()));
		// Only a type-12 reply carrying this request's key at field 3 is taken.
		Chunk answer = peer.await((byte) 12, c -> c.getObjectKey(3).equals(request));
		// Byte 5 is zero on success. String 6 serves as the failure text.
		assertEquals(answer.getString(6), 0, answer.getByte(5));
		return (ProfileImage) answer.getStreamables(10)[0];
	}

	@Test
	public void photoTakenInTheComposerTravelsWithTheMessage() throws Exception {
		Phone.home();
		Phone.onDisplay(() -> ((Screen) Phone.top()).createDialog(bobContact));
		MessageCompose compose = Phone.waitFor(MessageCompose.class);
		Phone.type("subjectField", "Look");
		Phone.command(20); // add picture
		capture();
		Phone.command(10); // keep
		Phone.waitFor(MessageCompose.class);
		// Element 0 of photoData holds the kept bytes, or null when there is no photo.
		byte[] photo = (byte[]) ((Object[]) Phone.field(compose, "photoData"))[0];
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/camera-snapshot.png").toPath()), photo));
		// The label shows the size in whole kilobytes, rounded down: a 2,500-byte photo reads "2
		// k".
		assertEquals(photo.length / 1024 + " k", ((MenuItem) Phone.field(compose, "addPictureCommand")).label);
		Phone.command(24);
		assertEquals("Message sent.", Phone.waitForMessage());

		// Only a conversation whose first message came from this phone is taken; any other type-8
		// chunk is passed over.
		Message got = ((ConversationRecord) bob.await((byte) 8, c -> c.getObject(3) instanceof ConversationRecord
				&& ((ConversationRecord) c.getObject(3)).messages[0].header.senderOid.equals(Phone.me())).getObject(3)).messages[0];
		assertEquals("Look", got.title);
		assertEquals(1, got.attachments.length);
		// Fitting 160 x 120 into 80 x 80 halves both sides, giving 80 x 60.
		ProfileImage image = scaled(bob, got.attachments[0].mediaId, 80, 80);
		assertEquals(80, image.width);
		assertEquals(60, image.height); // 160 x 120 kept in proportion
		// Decoding the returned bytes checks that the picture itself was scaled, not only the
		// reported size.
		assertEquals(80, ImageIO.read(new ByteArrayInputStream(image.data)).getWidth());
	}

	@Test
	public void anImageSentToThisPhoneIsViewedFullScreen() throws Exception {
		Phone.home();
		ProfileImage image = new ProfileImage(bob.key.appId, bob.key.instId, nextKey++);
		image.mimeType = "image/png";
		image.data = Files.readAllBytes(new File("stubs/camera-snapshot.png").toPath());
		image.size = image.data.length;
		bob.push(image);
		Message message = InboxTest.message(bob, new ObjectKey(0, 0, 0), Phone.me(), "Holiday", "The beach");
		// The attachment refers to the pushed image by its key and size.
		message.attachments = new Media[] {new Media(image.key.appId, image.key.instId, image.key.objectId, "image/png", image.size)};
		message.attachmentCount = 1;
		bob.push(message);
		// Screen 30 is opened with the message key, so the phone must have stored the message
		// first.
		Phone.waitUntil("the message", () -> App.messenger.messages.findEntry(message.key) != null);

		Phone.onDisplay(() -> Navigator.getInstance().pushWithData(ScreenFactory.createScreen(30), message.key, 1, App.canvas));
		Phone.waitFor(MessageScreen.class);
		Phone.command(12); // view photo
		Phone.waitFor(ImageViewScreen.class);
		Phone.waitUntil("the picture shown", () -> App.canvas.peekItem() instanceof ImageItem);
		javax.microedition.lcdui.Image shown = (javax.microedition.lcdui.Image) Phone.field(App.canvas.peekItem(), "image");
		assertTrue("fits the screen", shown.getWidth() <= DeviceProfile.screenHeight && shown.getWidth() > 100);
		Phone.command(10); // back
		Phone.waitFor(MessageScreen.class);

		// an image the server doesn't have
		Phone.home();
		Phone.onDisplay(() -> Navigator.getInstance().pushWithData(ScreenFactory.createScreen(43), new ObjectKey(9, 9, 9), 1, App.canvas));
		assertEquals("Failed to get image. Try again later.", Phone.waitForMessage());
	}

	@Test
	public void cancellingTheCameraLeavesNoPhotoAndAFailedSnapshotIsReported() throws Exception {
		Phone.home();
		Phone.onDisplay(() -> ((Screen) Phone.top()).createDialog(bobContact));
		MessageCompose compose = Phone.waitFor(MessageCompose.class);
		Phone.command(20);
		PhotoCaptureScreen camera = Phone.waitFor(PhotoCaptureScreen.class);
		assertEquals("Cancel", camera.getLeftLabel());
		// 11 fires the left-hand command, Cancel, before any snapshot exists.
		Phone.command(11);
		Phone.waitFor(MessageCompose.class);
		assertNull(((Object[]) Phone.field(compose, "photoData"))[0]);
		assertEquals("add picture", ((MenuItem) Phone.field(compose, "addPictureCommand")).label);

		// try again: the first snapshot dropped, a second one kept
		Phone.command(20);
		capture();
		// In the snapshot state, 11 drops the picture and returns to the viewfinder (state 0)
		// without setting photoData.
		Phone.command(11); // try again
		Phone.waitUntil("the viewfinder back", () -> PhotoCaptureScreen.getState(camera) == 0);
		assertNull(((Object[]) Phone.field(compose, "photoData"))[0]);
		capture();
		Phone.command(10);
		Phone.waitFor(MessageCompose.class);
		assertNotNull(((Object[]) Phone.field(compose, "photoData"))[0]);

		// a camera that gives no picture
		String snapshot = System.getProperty("camera.snapshot");
		// Pointing the snapshot at a missing file makes the capture fail.
		System.setProperty("camera.snapshot", "stubs/no-such-picture.png");
		try {
			Phone.home();
			Phone.onDisplay(() -> ((Screen) Phone.top()).createDialog(bobContact));
			Phone.waitFor(MessageCompose.class);
			Phone.command(20);
			Phone.waitFor(PhotoCaptureScreen.class);
			Phone.command(10);
			assertEquals("Couldn't take photo", Phone.waitForMessage());

			// a phone that lists several encodings tries the first one last: that failing too,
			// Cancel still leaves
			System.setProperty("video.snapshot.encodings", "encoding=png encoding=jpeg");
			// Popping the message leaves the camera screen on top for another try.
			Phone.onDisplay(() -> App.canvas.popItem());
			PhotoCaptureScreen camera2 = (PhotoCaptureScreen) Phone.top();
			Phone.command(10);
			Phone.waitUntil("the camera failed", () -> PhotoCaptureScreen.hasFailed(camera2));
			Phone.command(11);
			Phone.waitFor(MessageCompose.class);
		} finally {
			// Restored in finally, so later tests capture the usual snapshot even when an
			// assertion fails.
			System.setProperty("camera.snapshot", snapshot);
			System.setProperty("video.snapshot.encodings", "encoding=png");
		}
	}

	@Test
	public void photoTakenInProfileEditBecomesTheProfilePictureOthersSee() throws Exception {
		Phone.home();
		Phone.onDisplay(() -> Navigator.getInstance().pushScreen(ScreenFactory.createScreen(12), 1, App.canvas));
		Phone.waitFor(ProfileEditScreen.class);
		Phone.command(10); // add photo
		capture();
		Phone.command(10); // keep
		ProfileEditScreen edit = Phone.waitFor(ProfileEditScreen.class);
		// The key the kept photo was stored under. After the save the profile must still point at
		// this same key.
		ObjectKey kept = ((Profile) Phone.field(edit, "profile")).thumbnailOid;
		// a screen opened over it and left: the photo isn't stored again as another picture
		Phone.open(17, null);
		Phone.waitFor(HelpScreen.class);
		Phone.onDisplay(() -> {
			Navigator.getInstance().pop(1);
			Navigator.getInstance().updateTop(App.canvas);
		});
		Phone.waitFor(ProfileEditScreen.class);
		Phone.command(11); // save
		ObjectKey picture = App.messenger.loadProfile().thumbnailOid;
		assertTrue(picture.isValid());
		assertEquals(kept, picture);

		// bob looks alice up: her profile points at the picture, which he gets scaled
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Phone.me().write(new DataOutputStream(bytes));
		ObjectKey request = new ObjectKey(bob.key.appId, bob.key.instId, nextKey++);
		// The saved profile reaches the server later, so the type-23 query for alice's key is
		// resent until the reply names the picture.
		Phone.waitUntil("the profile saved", () -> {
			bob.send(Chunk.payload(request, (byte) 23, 0, 1, bytes.size(), bytes.toByteArray()));
			Chunk answer = bob.await((byte) 12, c -> c.getObjectKey(3).equals(request));
			return picture.equals(((Profile) answer.getStreamables(10)[0]).thumbnailOid);
		});
		// 100 / 160 scales both sides by 0.625, so 160 x 120 becomes 100 x 75.
		ProfileImage image = scaled(bob, picture, 100, 100);
		assertEquals(100, image.width);
		assertEquals(75, image.height);
	}
}
