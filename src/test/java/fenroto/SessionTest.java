/*
 * Drives the MIDlet in the emulator through Emulator's helpers while a Peer plays the other user.
 * Each test checks both the screens and the gateway's own tables: requests, contacts, signedIn and
 * sessions. Every test gets a new gateway with dave added, and the peer's poller is stopped
 * afterwards. Lost connections are made by stopping the gateway, and one test sets private fields
 * of the running MIDlet to pass a time limit without waiting.
 */
package fenroto;

import static fenroto.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirarel.chat.common.wv.XPathWVMessage;

/** The account menu, authorization requests, a lost connection and signing out. */
public class SessionTest {

	static final String ALICE = "MSN:alice@hotmail.com";
	static final String BOB = "MSN:bob@hotmail.com";
	static final String DAVE = "MSN:dave@hotmail.com";

	private Peer peer;

	@Before
	public void startTheGateway() throws Exception {
		// restartGateway first ends the running MIDlet and the old gateway, then loads these lines
		// after stubs/users.txt, so dave exists as a gateway user with an MSN account.
		restartGateway("wv:dave dave1", DAVE + " secret");
	}

	@After
	public void closePeer() {
		// Stops the poller after its current poll; the peer's gateway session is left open.
		if (peer != null) {
			peer.close();
		}
	}

	@Test
	public void accountMenuStatusAddContactAndLogOut() throws Exception {
		signIn();
		peer = new Peer("wv:bob", "bob1");
		peer.signIn(BOB, "secret");
		contacts("bob@hotmail.com");

		menu("MSN (", "Set status");
		screen("Set status");
		choose("Away");
		// Choosing Away on the phone must reach bob as a pushed presence whose first entry has the
		// value AWAY.
		peer.await(XPathWVMessage.PRESENCE, XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_VALUE), "AWAY");

		menu("MSN (", "Add contact");
		screen("Add contact");
		field("Username").setString("dave@hotmail.com");
		command("OK");
		// The add request is checked at the gateway, not on screen: dave's pending requests must
		// name alice.
		waitUntil("the request to dave", () -> gateway.requests.containsKey(DAVE) && gateway.requests.get(DAVE).contains(ALICE));

		for (int i = 0; i < 4; i++) { // the list on screen follows each sign-in
			menu("MSN (", "Log out MSN");
			contacts("Disconnected");
			// The gateway must have dropped alice's MSN sign-in by the time her row shows
			// Disconnected.
			assertFalse(gateway.signedIn.containsKey(ALICE));
			menu("MSN", "Reconnect");
			contacts("bob@hotmail.com");
		}
	}

	/** alice signed in, and dave asking to add her: the authorization form shows. */
	private String daveAsks() throws Exception {
		signIn();
		peer = new Peer("wv:dave", "dave1");
		peer.signIn(DAVE, "secret");
		// As Peer.authorize does when allowed and nothing was asked, this sends dave's own request
		// to add alice, which makes the phone show the Authorization form.
		peer.authorize(DAVE, ALICE, true);
		return text("Authorization");
	}

	@Test
	public void authorizationAllowAddsTheContactOnBothSides() throws Exception {
		assertTrue(daveAsks().startsWith(DAVE + " wants to add you"));
		command("Allow");
		contacts("dave@hotmail.com");
		// Allowing must reach dave as a presence about alice, and the gateway must list alice
		// among dave's contacts.
		peer.await(XPathWVMessage.PRESENCE, XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BUDDY), ALICE);
		assertTrue(gateway.contacts.get(DAVE).contains(ALICE));
	}

	@Test
	public void authorizationDenyAddsNothing() throws Exception {
		daveAsks();
		command("Deny");
		// The answer is done once alice has no pending requests left; only then are both contact
		// lists checked.
		waitUntil("the answer", () -> gateway.requests.get(ALICE).isEmpty());
		assertFalse(gateway.contacts.get(DAVE).contains(ALICE));
		assertFalse(gateway.contacts.get(ALICE).contains(DAVE));
	}

	@Test
	public void lostConnectionSignsInAgain() throws Exception {
		signIn();
		// The port is kept so that the restarted gateway answers at the URLs the MIDlet already
		// holds, but with no session behind them.
		int port = gateway.port();
		gateway.stop();
		startGateway(port); // the new gateway knows no session
		// Waits up to 120 seconds, longer than the default 30, for the client to notice that the
		// control channel is lost.
		waitUntil(120, "the lost connection alert", () -> current() instanceof javax.microedition.lcdui.Alert);
		waitUntil("a new session", () -> gateway.signedIn.containsKey(ALICE));
		// Three seconds after the new session the alert must still be showing: signing in again
		// happens under it and does not replace it.
		sleep(3000);
		assertTrue(current() instanceof javax.microedition.lcdui.Alert);
		assertEquals("Fenroto lost the connection: Lost connection with the server (Control Channel)", dismiss());
		contacts("MSN (");
	}

	/** Sends that still fail past the two-minute limit end the session and its send thread. */
	@Test
	public void lostDataChannelEndsTheSender() throws Exception {
		signIn();
		gateway.stop();
		// Marks the sender as disconnected since 121 s ago, just past the two-minute limit of
		// 120000 ms, so the next send ends the session instead of retrying.
		Object sender = get(get(controller(), "session"), "dataSender");
		set(sender, "connected", false);
		set(sender, "firstFailure", System.currentTimeMillis() - 121000);
		menu("MSN (", "Set status");
		screen("Set status");
		choose("Away");
		waitUntil("the lost connection alert", () -> current() instanceof javax.microedition.lcdui.Alert);
		assertEquals("Fenroto lost the connection: Lost connection with the server (Data Channel)",
				((javax.microedition.lcdui.Alert) current()).getString());
		// The send thread is recognised by a stack frame in WVChatClient$SendWorker, and the wait
		// ends when no live thread has one.
		waitUntil("the send thread to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> java.util.Arrays
				.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("WVChatClient$SendWorker"))));
		// The sign-in that follows, with the gateway still stopped, must leave the status screen
		// in the Error state.
		waitUntil("the next sign-in to fail", () -> get(controller(), "statusScreen") != null
				&& "Error".equals(get(get(controller(), "statusScreen"), "accountState")));
	}

	@Test
	public void logOutOfTheGatewayThenExit() throws Exception {
		signIn();
		menu("MSN (", "Log out Fenroto");
		// The splash is told apart by being a Canvas that offers a Start command.
		waitUntil("the splash", () -> current() instanceof javax.microedition.lcdui.Canvas
				&& commands(current()).stream().anyMatch(c -> c.getLabel().equals("Start")));
		// Logging out of the gateway must end the session at the gateway too, not only on the
		// phone.
		assertTrue(gateway.sessions.isEmpty());
		command("Exit");
		waitUntil("the MIDlet to end", () -> controller() == null);
	}

	/**
	 * Reads the first item of the titled form, which must be a StringItem.
	 */
	private static String text(String title) {
		javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) screen(title);
		return ((javax.microedition.lcdui.StringItem) form.get(0)).getText();
	}
}
