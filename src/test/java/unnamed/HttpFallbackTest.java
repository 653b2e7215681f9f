package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import server.StandInServer;

/**
 * Job 1 over HTTP: with the socket port closed the client falls back to HTTP and signs up there;
 * a server that no longer knows the link (restarted) ends the session (S2C 18) and the client
 * logs in again by itself.
 */
public class HttpFallbackTest {

	@Test
	public void closedSocketPortFallsBackToHttpAndAnUnknownLinkLogsInAgain() throws Exception {
		Phone.server = new StandInServer();
		Phone.server.start(Phone.freePort(), Phone.freePort());
		int httpPort = Phone.server.httpPort();
		// The socket port given to the client is a fresh one nothing was started on, so only HTTP
		// can answer.
		Phone.startMidlet(Phone.freePort(), httpPort);

		Phone.signUp("hal", "secret");
		// False here means HTTP was the transport saved.
		assertFalse("the working transport is saved", Session.getInstance().socketModeFlag);
		Phone.waitUntil("hal online", () -> Phone.server.isOnline("hal"));

		// the server restarts and has forgotten the link; the account is there again
		Phone.server.stop();
		Phone.server = new StandInServer();
		// The same HTTP port, so the client reaches the new server with no change on its side.
		Phone.server.start(Phone.freePort(), httpPort);
		// A peer signs hal up again on the new server, then leaves.
		new Peer("hal", "secret", true).close();
		// Waits for that peer to go first, so the online check below is the phone's own login.
		Phone.waitUntil("the other phone gone", () -> !Phone.server.isOnline("hal"));
		Phone.waitUntil("hal logged in again", () -> Phone.server.isOnline("hal"));
	}
}
