/*
 * Checks sign-in paths against one gateway that all tests of the class share, each test starting
 * the MIDlet fresh through Emulator. Before each test the gateway's update settings and alice's
 * MSN password are set back, since tests change them. The connecting timeout is reached by setting
 * the account's private fields instead of waiting.
 */
package fenroto;

import static fenroto.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Gateway sign-in, protocol account logins and registration. */
public class SignInTest {

	@BeforeClass
	public static void startTheGateway() throws Exception {
		startGateway();
	}

	@Before
	public void resetTheGateway() {
		// Without this reset, an update notice or a minimum version set by one test would carry
		// into the next, as would the changed password from accountStatesAndReconnect.
		gateway.updateNotice = null;
		gateway.minVersion = null;
		gateway.passwords.put("MSN:alice@hotmail.com", "secret");
	}

	/**
	 * Joins the text of every item of the form; each item must be a StringItem.
	 */
	private static String text(Form form) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			sb.append(((StringItem) form.get(i)).getText());
		}
		return sb.toString();
	}

	@Test
	public void signInOpensTheContactList() throws Exception {
		signIn();
		// One sign-in makes exactly one gateway session.
		assertEquals(1, gateway.sessions.size());
	}

	@Test
	public void wrongGatewayPasswordShowsTheErrorWithItsDetails() throws Exception {
		startAs("alice", "wrong", "secret");
		// The gateway login fails, so the status screen shows Error and offers Details with the
		// exception text.
		waitUntil("the error state", () -> "Error".equals(get(current(), "accountState")));
		command("Details");
		assertTrue(dismiss().startsWith("Sign-in failed \n\nunnamed.AppException: Authourisation failed"));
	}

	@Test
	public void updateNoticeIsShownThenTheContactList() throws Exception {
		gateway.updateNotice = "http://update.example/fenroto.jad";
		startAs("alice", "alice1", "secret");
		assertTrue(text((Form) screen("Fenroto")).startsWith("A new version of Fenroto is available."));
		command("OK");
		contacts("MSN (");
	}

	@Test
	public void tooOldVersionMustUpdate() throws Exception {
		// A minimum version above the client's own forces the required-update screen, and the
		// notice URL is kept as the controller's url.
		gateway.minVersion = "2.0";
		gateway.updateNotice = "http://update.example/fenroto.jad";
		startAs("alice", "alice1", "secret");
		assertTrue(text((Form) screen("Fenroto")).startsWith("A new version is required."));
		assertEquals("http://update.example/fenroto.jad", get(controller(), "url"));
		command("Exit");
		waitUntil("the MIDlet to end", () -> controller() == null);
	}

	@Test
	public void accountStatesAndReconnect() throws Exception {
		startAs("alice", "alice1", "wrong");
		contacts("Connecting");
		contacts("Error");
		// Giving the gateway the phone's wrong password makes the next Reconnect succeed without
		// editing the account.
		gateway.passwords.put("MSN:alice@hotmail.com", "wrong"); // the password was changed at the service
		menu("Error", "Reconnect");
		contacts("MSN (1)");

		// still connecting after 90 s: the account times out
		Object msn = call(get(controller(), "accounts"), "findAccount", "MSN:alice@hotmail.com");
		set(msn, "lastTime", System.currentTimeMillis() - 91000);
		set(msn, "status", get(msn, "STATE_CONNECTING"));
		// lastTime 91 s ago with the account still connecting passes the 90-second limit, so the
		// row turns to Timed out.
		contacts("Timed out");
		menu("Timed out", "Reconnect");
		contacts("MSN (1)");

		// an account left without its password is not listed; the empty list still has its menu
		menu("MSN (", "Log out MSN");
		contacts("Disconnected");
		// Clearing the password drops the account from the list, and the empty list must still
		// open a menu with Exit.
		menu("MSN", "Edit MSN");
		screen("MSN account");
		field("Password").setString("");
		command("OK");
		waitUntil("the empty contact list", () -> "Contacts".equals(current().getTitle()) && ((List) current()).size() == 0);
		command("Menu");
		waitUntil("the menu", () -> hasRow("Exit"));
	}

	/** First start with no gateway user: the gateway names one, and the next start signs in as it. */
	@Test
	public void registrationStoresTheGatewayUser() throws Exception {
		startAs("", "", "secret");
		contacts("MSN (");
		// Waits until the gateway's reply has stored a non-empty user name in the accounts.
		waitUntil("the gateway user to be stored", () -> !get(get(controller(), "accounts"), "username").equals(""));
		String name = (String) get(get(controller(), "accounts"), "username");
		// The password the gateway gave the new user, looked up under the wv: prefix.
		String password = gateway.passwords.get("wv:" + name);
		// After a restart the Settings fields must show the stored user and password, and Start
		// must sign in with them.
		restart();
		settings();
		assertEquals(name, field("Username").getString());
		assertEquals(password, field("Password").getString());
		command("OK");
		screen("Options");
		command("Back");
		screen("StatusScreen");
		command("Start");
		contacts("MSN (");
	}
}
