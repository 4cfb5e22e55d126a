/*
 * Drives the emulated client through chat scenarios. alice signs in through the emulator helpers,
 * while bob and carol are Peer clients on the same gateway. Each test reaches into the client's
 * fields by name with get and call. waitUntil polls for changes that arrive from the other side,
 * and peers opened in a test are closed after it.
 */
package fenroto;

import static fenroto.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.mirarel.chat.common.wv.XPathWVMessage;

import gateway.WVGateway;

/** The buddy list, chats, templates and the buddy menu, with bob (and carol) on the other side. */
public class ChatTest {

	/**
	 * Full user ids. Rows are picked with choose and contacts by the address after the colon,
	 * while buddy, Peer calls and message fields use the full id.
	 */
	static final String ALICE = "MSN:alice@hotmail.com";
	static final String BOB = "MSN:bob@hotmail.com";
	static final String CAROL = "MSN:carol@hotmail.com";

	/**
	 * Set only by the tests that need them and null otherwise, which closePeers allows for.
	 */
	private Peer bob;
	private Peer carol;

	/** A new gateway for each test, once the MIDlet of the last one has signed out of its own. */
	@Before
	public void startTheGateway() throws Exception {
		restartGateway("wv:carol carol1", CAROL + " secret " + ALICE, ALICE + " secret " + CAROL);
	}

	@After
	public void closePeers() {
		for (Peer p : new Peer[] { bob, carol }) {
			if (p != null) {
				p.close();
			}
		}
	}

	/** alice signed in, with bob signed in as her contact. */
	private void aliceAndBob() throws Exception {
		// alice signs in first and bob's peer signs in while she is online; the last call takes
		// bob's row label, which later tests pick.
		signIn();
		bob = new Peer("wv:bob", "bob1");
		bob.signIn(BOB, "secret");
		contacts("bob@hotmail.com");
	}

	private static Object conversation(String id) {
		return get(buddy(id), "conversation");
	}

	/**
	 * A text counts as shown when getTextById, given the text as id, returns non-null.
	 */
	private static boolean shown(String id, String text) {
		return call(conversation(id), "getTextById", text) != null;
	}

	private static void write(String text) {
		screen("ConversationCanvas");
		command("Write");
		((TextBox) screen("Message")).setString(text);
		command("Send");
	}

	@Test
	public void contactsAreListedWithTheirStatus() throws Exception {
		aliceAndBob();
		assertEquals("Online", get(buddy(BOB), "statusName"));
		// The status change travels through the gateway, so the test polls instead of asserting at
		// once.
		bob.status(BOB, "AWAY");
		waitUntil("bob away", () -> "Away".equals(get(buddy(BOB), "statusName")));
	}

	@Test
	public void chatSendsAndReceives() throws Exception {
		aliceAndBob();
		choose("bob@hotmail.com");
		screen("ConversationCanvas");
		write("hello bob");
		// await blocks until bob gets a NEW_MESSAGE whose content matches; its sender and
		// recipient fields are then checked.
		XPathWVMessage m = bob.await(XPathWVMessage.NEW_MESSAGE, XPathWVMessage.MESSAGE_CONTENT, "hello bob");
		assertEquals(ALICE, m.get(XPathWVMessage.MESSAGE_FROM));
		assertEquals(BOB, m.get(XPathWVMessage.MESSAGE_TO));

		command("Contacts");
		contacts("Chats");
		// say returns the gateway's status for the send: 200 here, and 532 once alice has blocked
		// bob.
		assertEquals(200, bob.say(BOB, ALICE, "hi alice"));
		waitUntil("bob's message", () -> shown(BOB, "hi alice"));
		assertEquals(Boolean.TRUE, get(conversation(BOB), "hasNew")); // unread: the list shows the messages icon
	}

	@Test
	public void lastMessageIsKeptAfterARestart() throws Exception {
		aliceAndBob();
		assertEquals(200, bob.say(BOB, ALICE, "see you"));
		waitUntil("bob's message", () -> shown(BOB, "see you"));
		// Exiting through the menu lets the MIDlet end by itself, so the start below begins from
		// stored data.
		menu("MSN (", "Exit");
		waitUntil("the MIDlet to end", () -> controller() == null);
		start();
		screen("StatusScreen");
		command("Start");
		contacts("bob@hotmail.com");
		choose("bob@hotmail.com");
		screen("ConversationCanvas");
		// The test expects the id "." to give the newest kept message.
		assertEquals("see you", call(conversation(BOB), "getTextById", "."));
	}

	@Test
	public void messageToAnOfflineContactIsMarkedUndelivered() throws Exception {
		aliceAndBob();
		choose("bob@hotmail.com");
		screen("ConversationCanvas");
		bob.signOut(BOB);
		waitUntil("bob offline", () -> "Offline".equals(get(buddy(BOB), "statusName")));
		// Written only after bob is seen offline, so the send meets an offline contact.
		write("are you there?");
		waitUntil("the undelivered mark", () -> {
			Object[] senders = (Object[]) get(conversation(BOB), "senders");
			// The test expects the mark and the text at slot 14, reading senders and messageIds at
			// that same index.
			return senders[14] != null && "UndelBud".equals(get(senders[14], "username"));
		});
		assertEquals("are you there?", call(conversation(BOB), "getTextById", ((Object[]) get(conversation(BOB), "messageIds"))[14]));
	}

	@Test
	public void nextAndPreviousChat() throws Exception {
		aliceAndBob();
		carol = new Peer("wv:carol", "carol1");
		carol.signIn(CAROL, "secret");
		assertEquals(200, bob.say(BOB, ALICE, "from bob"));
		assertEquals(200, carol.say(CAROL, ALICE, "from carol"));
		// Messages from both peers open two chats without alice choosing either.
		waitUntil("two chats", () -> ((Vector<?>) get(get(controller(), "chats"), "buddies")).size() == 2);
		choose("bob@hotmail.com");
		Canvas chat = (Canvas) screen("ConversationCanvas");
		// Keys go through the display like a real press: RIGHT moves to carol's chat and LEFT back
		// to bob's.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(chat.getKeyCode(Canvas.RIGHT));
		waitUntil("carol's chat", () -> CAROL.equals(get(get(chat, "currentBuddy"), "username")));
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(chat.getKeyCode(Canvas.LEFT));
		waitUntil("bob's chat", () -> BOB.equals(get(get(chat, "currentBuddy"), "username")));
	}

	@Test
	public void templatesAreInsertedSavedAndRemoved() throws Exception {
		aliceAndBob();
		choose("bob@hotmail.com");
		screen("ConversationCanvas");
		command("Write");
		TextBox box = (TextBox) screen("Message");
		command("Templates");
		screen("Templates");
		choose("How are you?");
		screen("Message");
		assertEquals("How are you?", box.getString());

		box.setString("See you at five");
		command("Save as template");
		// The test keeps this Vector and reads it again at the end, expecting the removal to show
		// in the same object.
		Vector<?> templates = (Vector<?>) get(get(controller(), "accounts"), "templates");
		assertTrue(templates.contains("See you at five"));
		command("Templates");
		screen("Templates");
		row("See you at five");
		command("Remove");
		// Waiting for "Hi!" as well makes sure the list has been rebuilt, not just emptied.
		waitUntil("the template to go", () -> !hasRow("See you at five") && hasRow("Hi!"));
		assertFalse(templates.contains("See you at five"));
	}

	@Test
	public void buddyMenuInfoBlockUnblockAndClose() throws Exception {
		aliceAndBob();
		carol = new Peer("wv:carol", "carol1");
		carol.signIn(CAROL, "secret");
		contacts("carol@hotmail.com");
		menu("bob@hotmail.com", "Info");
		assertEquals("Info", screen("Info").getTitle());
		command("OK");

		contacts("bob@hotmail.com");
		menu("bob@hotmail.com", "Block");
		waitUntil("the block", () -> gateway.blocked.containsKey(ALICE) && gateway.blocked.get(ALICE).contains(BOB));
		assertEquals(532, bob.say(BOB, ALICE, "blocked?"));
		assertEquals(Boolean.TRUE, get(buddy(BOB), "blocked"));

		// the send thread lives on after a block: a message still goes out
		contacts("carol@hotmail.com");
		choose("carol@hotmail.com");
		write("still here");
		carol.await(XPathWVMessage.NEW_MESSAGE, XPathWVMessage.MESSAGE_CONTENT, "still here");

		command("Contacts");
		contacts("bob@hotmail.com");
		menu("bob@hotmail.com", "Unblock");
		waitUntil("the unblock", () -> !gateway.blocked.get(ALICE).contains(BOB));
		assertEquals(Boolean.FALSE, get(buddy(BOB), "blocked"));
		assertEquals(200, bob.say(BOB, ALICE, "unblocked"));
		waitUntil("bob's message", () -> shown(BOB, "unblocked"));

		// the menu of bob's contact row (the last) is open when carol's row comes back above it
		carol.signOut(CAROL);
		// With carol offline there are five rows; index 4 below is bob's row, the last.
		waitUntil("chats of carol and bob, and bob's row", () -> contacts("MSN (").size() == 5);
		contacts("MSN (").setSelectedIndex(4, true);
		command("Menu");
		waitUntil("bob's menu", () -> hasRow("Close chat"));
		carol.signIn(CAROL, "secret");
		// carol signing in adds her row while bob's menu is open, shifting the rows above bob's.
		waitUntil("carol's row", () -> ((List) get(get(controller(), "contactList"), "mainList")).size() == 6);
		choose("Close chat");
		contacts("bob@hotmail.com");
		Vector<?> chats = (Vector<?>) get(get(controller(), "chats"), "buddies");
		// Closing must still hit bob's chat despite the shift: his chat and its messages go, and
		// carol's chat stays.
		assertFalse(chats.contains(buddy(BOB)));
		assertTrue(chats.contains(buddy(CAROL)));
		assertNull(call(conversation(BOB), "getTextById", "unblocked"));
	}

	/** Repeated TransactionIDs on the control channel are dropped, and ones past a gap are refused. */
	@Test
	public void controlChannelKeepsTransactionOrder() throws Exception {
		aliceAndBob();
		// alice's gateway session, found by its user, holds the next TransactionID for pushes to
		// her.
		WVGateway.Session alice = gateway.sessions.values().stream().filter(x -> x.user.equals("wv:alice")).findFirst().get();
		assertEquals(200, bob.say(BOB, ALICE, "first"));
		waitUntil("the first message", () -> shown(BOB, "first"));
		synchronized (alice) {
			// Under the session's lock, stepping back by one makes the next push repeat the last
			// id, which the client drops.
			alice.nextTransactionId--;
		}
		assertEquals(200, bob.say(BOB, ALICE, "repeated"));
		assertEquals(200, bob.say(BOB, ALICE, "next"));
		waitUntil("the next message", () -> shown(BOB, "next"));
		assertNull(call(conversation(BOB), "getTextById", "repeated"));

		synchronized (alice) {
			// Skipping one id leaves a gap, so the next push is refused.
			alice.nextTransactionId++;
		}
		assertEquals(200, bob.say(BOB, ALICE, "after a gap"));
		// A message that never shows cannot be waited for, so the test sleeps and then checks that
		// it is absent while "next" stays.
		sleep(3000);
		assertNull(call(conversation(BOB), "getTextById", "after a gap"));
		assertNotNull(call(conversation(BOB), "getTextById", "next"));
	}
}
