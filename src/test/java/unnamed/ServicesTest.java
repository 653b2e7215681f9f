package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 23: My Services. A blog on the stand-in's blog service is added (the server checks its
 * credentials), posted to from compose, edited and deleted; the editor's checks.
 */
public class ServicesTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		Phone.signUp("alice", "secret");
	}

	/** From My Services' "add new service", opens the editor of the catalogue's row (IM networks first). */
	static AccountEditScreen editorOf(int row) throws Exception {
		Phone.onDisplay(() -> { // as the ring menu opens it
			// Flushing the stack first drops screens left on it by earlier tests.
			Navigator.getInstance().flushStack();
			Navigator.getInstance().pushScreen(ScreenFactory.createScreen(25), 1, App.canvas);
		});
		Phone.waitFor(ServicesScreen.class);
		Phone.command(101);
		TransportsScreen catalogue = Phone.waitFor(TransportsScreen.class);
		// The catalogue fills in after it opens, so all five rows must be present before one is
		// focused.
		Phone.waitUntil("the networks and services", () -> catalogue.getContentArea().size() == 5);
		Phone.onDisplay(() -> catalogue.getContentArea().setFocus(row));
		Phone.fire();
		return Phone.waitFor(AccountEditScreen.class);
	}

	/**
	 * Services are told apart by these keys, which are compared with Blog.transport.
	 */
	static final ObjectKey STAND_IN_BLOG = new ObjectKey(28, 1, 1);
	static final ObjectKey PHOTO_MAIL = new ObjectKey(28, 2, 1);

	/** The phone's blog on that service, and its place in the store. */
	static int storedIndex(ObjectKey service) throws Exception {
		for (int i = 0; i < App.messenger.transports.getCount(); i++) {
			StoredTransport stored = (StoredTransport) App.messenger.transports.getRecordAt(i);
			if (stored.wrapped instanceof Blog && ((Blog) stored.wrapped).transport.equals(service)) return i;
		}
		// -1 when no stored blog uses the service.
		return -1;
	}

	static Blog storedBlog(ObjectKey service) throws Exception {
		int i = storedIndex(service);
		return i < 0 ? null : (Blog) ((StoredTransport) App.messenger.transports.getRecordAt(i)).wrapped;
	}

	/** What the stand-in keeps: its objects for alice's account, and the posts each blog got. */
	static Map<ObjectKey, StreamableObject> serverObjects() throws Exception {
		Object accounts = Phone.field(Phone.server, "accounts");
		for (Object account : (List<?>) Phone.field(accounts, "all")) {
			// The name matches the account signed up in start().
			if (Phone.field(account, "name").equals("alice")) return (Map<ObjectKey, StreamableObject>) Phone.field(account, "objects");
		}
		throw new AssertionError("no account alice");
	}

	static List<Message> posts(ObjectKey blog) throws Exception {
		Object networks = Phone.field(Phone.field(Phone.server, "accounts"), "networks");
		// Null until the blog's first post reaches the server.
		return ((Map<ObjectKey, List<Message>>) Phone.field(networks, "posts")).get(blog);
	}

	/** Selects the blog's row of My Services: "add new service", a divider, then each stored service. */
	static void focusBlog(ObjectKey service) throws Exception {
		ServicesScreen services = Phone.waitFor(ServicesScreen.class);
		// Row = store index + 2, for the add row and the divider, so the first stored service is
		// row 2.
		int row = storedIndex(service) + 2;
		Phone.onDisplay(() -> services.getContentArea().setFocus(row));
	}

	/**
	 * Adds a blog on the Stand-in Blog (the service checks the credentials first) and, as the
	 * editor then offers, posts to it from compose; returns the blog saved.
	 */
	static Blog addAndPost(String username, String password, String name, String post) throws Exception {
		editorOf(3); // Stand-in Blog
		Phone.type("urlField", "http://diary.example");
		Phone.type("usernameField", username);
		Phone.type("passwordField", password);
		Phone.type("nameField", name);
		Phone.command(12); // Save
		assertTrue(Phone.waitForMessage().startsWith("All done!"));
		// currentBlog is read right after the save message, before compose opens.
		Blog blog = ServicesScreen.currentBlog;
		// "Make a post now": compose opens with the blog as its recipient
		Phone.fire(); // Yes
		Phone.waitFor(MessageCompose.class);
		Phone.type("bodyField", post);
		Phone.command(24); // Send
		Phone.waitUntil("the post on the server", () -> posts(blog.key) != null);
		return blog;
	}

	@Test
	public void blogIsAddedPostedToEditedAndDeleted() throws Exception {
		Blog blog = addAndPost("blogger", "blogpass", "My diary", "first post from my phone");
		assertEquals("My diary", storedBlog(STAND_IN_BLOG).describe());
		Phone.waitUntil("the blog on the server", () -> serverObjects().get(blog.key) instanceof Blog);
		assertEquals("first post from my phone", posts(blog.key).get(0).body);

		// edited: the editor shows what is stored, and the change reaches the server
		focusBlog(STAND_IN_BLOG);
		Phone.command(102); // Edit
		AccountEditScreen editor = Phone.waitFor(AccountEditScreen.class);
		// the editor is pushed when the service answers, and built after it is on the stack
		Phone.waitUntil("the fields filled", () -> editor.usernameField != null && editor.usernameField.getText().equals("blogger"));
		Phone.type("urlField", "http://diary.example/new");
		Phone.command(12);
		assertTrue(Phone.waitForMessage().startsWith("All done!"));
		Phone.onDisplay(() -> App.canvas.popItem());
		// Settings key 14 holds the blog's URL.
		assertEquals("http://diary.example/new", storedBlog(STAND_IN_BLOG).settings.getString((byte) 14));
		Phone.waitUntil("the change on the server",
				() -> "http://diary.example/new".equals(((Blog) serverObjects().get(blog.key)).settings.getString((byte) 14)));

		// deleted
		focusBlog(STAND_IN_BLOG);
		Phone.command(103); // Delete
		assertEquals("Are you sure you want to delete My diary?", Phone.waitForMessage());
		Phone.fire(); // Yes
		assertEquals("My diary deleted. You can add it again at any time!", Phone.waitForMessage());
		assertEquals(null, storedBlog(STAND_IN_BLOG));
		// Deleting leaves the blog on the server with subtype bit 1 set.
		Phone.waitUntil("the blog removed on the server", () -> (((Blog) serverObjects().get(blog.key)).subtype & 1) != 0);
	}

	@Test
	public void blogsAreAccountsOfTheServiceWithTheirOwnNamesPasswordsAndPosts() throws Exception {
		Blog anna = addAndPost("anna", "annapass", "Anna's diary", "from anna");
		Blog ben = addAndPost("ben", "benpass", "Ben's notes", "from ben");
		assertEquals("Anna's diary", anna.describe());
		assertEquals("Ben's notes", ben.describe());
		assertEquals("from anna", posts(anna.key).get(0).body);
		assertEquals("from ben", posts(ben.key).get(0).body);

		// The service checks the password against the named account, so ben's password is refused
		// for anna.
		editorOf(3); // anna's blog again: another password is refused
		Phone.type("usernameField", "anna");
		Phone.type("passwordField", "benpass");
		Phone.type("nameField", "Not hers");
		Phone.command(12);
		assertEquals("The username or password for Stand-in Blog is wrong. Please check them and try again.", Phone.waitForMessage());
		Phone.onDisplay(() -> App.canvas.popItem());
		// With her own password the service gives the blog its name, Anna's diary, not the typed
		// one.
		Phone.type("passwordField", "annapass"); // hers: the service names the blog
		Phone.command(12);
		assertTrue(Phone.waitForMessage().startsWith("All done! You'll find your Anna's diary"));
		Phone.onDisplay(() -> App.canvas.popItem());
		// storedIndex takes the first blog on a service, so blogs left here would be found in
		// place of those later tests add.
		App.messenger.removeTransport(anna);
		App.messenger.removeTransport(ben);
		App.messenger.removeTransport(ServicesScreen.currentBlog);
	}

	@Test
	public void blankEmailOrNameAreRefused() throws Exception {
		editorOf(4); // Photo Mail: e-mail and name, no credentials
		Phone.type("nameField", "Holiday photos");
		// This editor saves with command 10, the blog editor with 12.
		Phone.command(10); // Save
		assertEquals("Your email is blank.", Phone.waitForMessage());
		// Each error message is popped before the next edit.
		Phone.onDisplay(() -> App.canvas.popItem());
		Phone.type("emailField", "alice@example.org");
		Phone.type("nameField", "");
		Phone.command(10);
		assertEquals("Your name is blank.", Phone.waitForMessage());
		Phone.onDisplay(() -> App.canvas.popItem());
		Phone.type("nameField", "Holiday photos");
		Phone.command(10);
		assertTrue(Phone.waitForMessage().startsWith("All done! You'll find your Holiday photos"));
		assertNotNull(storedBlog(PHOTO_MAIL));
	}
}
