/*
 * Plays a second user of the gateway for the emulator tests. The constructor logs in over HTTP
 * POST, takes the data and control channel URLs from the reply and starts a daemon thread that
 * polls the control channel. Requests go out one POST each through send to the data URL and return
 * the parsed reply. Documents pushed on the control channel pile up in received until await takes
 * them, and close stops the poller only once its current poll ends.
 */
package fenroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mirarel.chat.common.wv.XPathWVMessage;

/** The other side of a chat: a second client of the stand-in gateway, over HTTP. */
public final class Peer {

	/**
	 * Both URLs come from the login reply; after the constructor, every request and poll uses them
	 * and not the base URL.
	 */
	private String dataUrl;
	private String cirUrl;
	/**
	 * Volatile so that the poller thread sees close. It is checked only between documents and
	 * between polls.
	 */
	private volatile boolean open = true;
	/**
	 * Filled by the poller thread and drained by await on the test thread; the blocking queue is
	 * the handover between the two.
	 */
	private final LinkedBlockingQueue<XPathWVMessage> received = new LinkedBlockingQueue<>();

	/** Signs in to the gateway as user and starts polling its control channel. */
	public Peer(String user, String password) throws Exception {
		// The gateway login sends the password as the lowercase hex of its MD5, 32 digits, because
		// "%02x" keeps the leading zero of each byte.
		XPathWVMessage login = new XPathWVMessage();
		login.set(XPathWVMessage.CLIENT_ID, "JC9.0");
		login.set(XPathWVMessage.LOGIN_USER, user);
		login.set(XPathWVMessage.DIGEST_SCHEME, "MD5");
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		login.set(XPathWVMessage.LOGIN_PASSWORD, hex.toString());
		// Posted to the fixed path under the emulator's gateway URL; a reply without code 200
		// fails the test here.
		XPathWVMessage reply = post(Emulator.dataUrl() + "/fenroto/data", login);
		assertEquals(200, reply.get(XPathWVMessage.LOGIN_RESULT_CODE));
		dataUrl = (String) reply.get(XPathWVMessage.DATA_CHANNEL_URL);
		cirUrl = (String) reply.get(XPathWVMessage.CONTROL_CHANNEL_URL);
		// A daemon thread, so a poller still blocked in a read does not keep the test JVM alive.
		Thread poller = new Thread(this::poll);
		poller.setDaemon(true);
		poller.start();
	}

	/**
	 * An account login on the data channel: it sends no client id or digest scheme, and the
	 * password goes as given, not hashed.
	 */
	public void signIn(String account, String password) throws Exception {
		XPathWVMessage login = new XPathWVMessage();
		login.set(XPathWVMessage.LOGIN_USER, account);
		login.set(XPathWVMessage.LOGIN_PASSWORD, password);
		assertEquals(200, send(login).get(XPathWVMessage.LOGIN_RESULT_CODE));
	}

	public void signOut(String account) throws Exception {
		XPathWVMessage logout = new XPathWVMessage();
		logout.set(XPathWVMessage.LOGOUT_USER, account);
		send(logout);
	}

	/**
	 * User and buddy are the same account, so entry 0 carries the account's own status.
	 */
	public void status(String account, String value) throws Exception {
		XPathWVMessage presence = new XPathWVMessage();
		presence.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_USER), account);
		presence.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BUDDY), account);
		presence.set(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_VALUE), value);
		send(presence);
	}

	/** Sends text, with the text as its message id; returns the gateway's result code. */
	public int say(String from, String to, String text) throws Exception {
		XPathWVMessage message = new XPathWVMessage();
		message.set(XPathWVMessage.MESSAGE_ID, text);
		message.set(XPathWVMessage.MESSAGE_FROM, from);
		message.set(XPathWVMessage.MESSAGE_TO, to);
		message.set(XPathWVMessage.MESSAGE_CONTENT, text);
		// The reply must hold an Integer at RESULT_CODE; a reply without one throws
		// NullPointerException on unboxing.
		return ((Integer) send(message).get(XPathWVMessage.RESULT_CODE)).intValue();
	}

	/** Answers a request to add account, or asks buddy, when allowed and nothing was asked. */
	public void authorize(String account, String buddy, boolean allowed) throws Exception {
		XPathWVMessage message = new XPathWVMessage();
		message.set(XPathWVMessage.AUTHORIZE_USER, account);
		message.set(XPathWVMessage.AUTHORIZE_BUDDY, buddy);
		message.set(XPathWVMessage.AUTHORIZE_ALLOWED, Boolean.valueOf(allowed));
		send(message);
	}

	public XPathWVMessage send(XPathWVMessage request) throws Exception {
		return post(dataUrl, request);
	}

	/** Waits for a pushed document of this type whose value at path is value. */
	public XPathWVMessage await(String type, String path, Object value) throws InterruptedException {
		// One 30-second deadline covers the whole wait, and each poll blocks only for the time
		// left.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			XPathWVMessage m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			// Documents that don't match are taken off the queue and dropped, so no later await
			// can see them. value must not be null.
			if (m != null && type.equals(m.type) && value.equals(m.get(path))) {
				return m;
			}
		}
		fail("no " + type + " with " + value + " arrived");
		return null;
	}

	/** The documents pushed so far and not awaited. */
	public LinkedBlockingQueue<XPathWVMessage> received() {
		return received;
	}

	public void close() {
		open = false;
	}

	/**
	 * Each pass opens one poll with a 2-second timeout. The parameters are joined with '&', so
	 * cirUrl must already carry a query string. Documents are read until EOF ends that poll, then
	 * a new poll starts while open is set.
	 */
	private void poll() {
		while (open) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(cirUrl + "&mode=poll&dc_timeout=2").openConnection();
				InputStream in = c.getInputStream();
				try {
					while (open) {
						received.add(XPathWVMessage.read(in));
					}
				} catch (EOFException e) {
					// the poll ended
				}
				in.close();
			} catch (Exception e) {
				// Any other failure, such as the gateway stopping, ends the thread without a
				// trace, and later pushes are never received.
				return;
			}
		}
	}

	private static XPathWVMessage post(String url, XPathWVMessage request) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The body is built in a buffer first, then sent in one write.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		request.write(body);
		c.getOutputStream().write(body.toByteArray());
		try (InputStream in = c.getInputStream()) {
			return XPathWVMessage.read(in);
		}
	}
}
