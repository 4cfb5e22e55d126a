/*
 * STAND-IN: a small Wireless Village (WV-CSP 1.2, WBXML over HTTP) gateway for trying and testing
 * the client here, where no real gateway, nor the MSN, Yahoo!, ICQ and AIM services behind one, can
 * be had. It keeps its users in memory, routes between the clients signed in to it and speaks only
 * what WVChatClient speaks, reading and writing every document with the client's XPathWVMessage.
 *
 * Start: java -cp target/classes:target/test-classes gateway.WVGateway [--port N]
 *            [--update-notice URL] [--min-version V] stubs/users.txt
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import com.mirarel.chat.common.wv.XPathWVMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WVGateway {

	/** Plain passwords of the gateway users (wv:name) and of the protocol accounts (MSN:name …). */
	public final Map<String, String> passwords = new HashMap<>();
	public final Map<String, Set<String>> contacts = new HashMap<>();
	public final Map<String, Set<String>> blocked = new HashMap<>();
	/** Account to the accounts that asked to add it. */
	public final Map<String, Set<String>> requests = new HashMap<>();
	/** Presence value of each signed-in account. */
	public final Map<String, String> presence = new HashMap<>();
	public final Map<String, Session> sessions = new HashMap<>();
	public final Map<String, Session> signedIn = new HashMap<>();
	public String updateNotice;
	public String minVersion;
	private HttpServer server;
	private int sessionCount;

	public static final class Session {
		final String id;
		public final String user;
		final LinkedList<XPathWVMessage> queue = new LinkedList<>();
		public int nextTransactionId = 1;
		boolean ended;

		Session(String id, String user) {
			this.id = id;
			this.user = user;
		}
	}

	public static void main(String[] args) throws Exception {
		WVGateway gateway = new WVGateway();
		int port = 8080;
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--update-notice")) {
				gateway.updateNotice = args[++i];
			} else if (args[i].equals("--min-version")) {
				gateway.minVersion = args[++i];
			} else {
				gateway.load(Files.readAllLines(Paths.get(args[i]), StandardCharsets.UTF_8));
			}
		}
		gateway.start(port);
		System.out.println("WV gateway on http://127.0.0.1:" + gateway.port() + "/fenroto/data");
	}

	/** Lines of "name password [contact …]"; '#' starts a comment. */
	public synchronized void load(List<String> lines) {
		for (String line : lines) {
			String[] words = line.trim().split("\\s+");
			if (words.length < 2 || words[0].startsWith("#")) {
				continue;
			}
			passwords.put(words[0], words[1]);
			for (int i = 2; i < words.length; i++) {
				set(contacts, words[0]).add(words[i]);
			}
		}
	}

	public void start(int port) throws IOException {
		// This stub listens on the loopback address only, so only clients on the same machine can
		// reach it, unlike a real gateway, which clients reach over the network.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		synchronized (this) {
			for (Session s : new ArrayList<>(sessions.values())) {
				end(s);
			}
		}
	}

	private void handle(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getQuery();
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
		}
		Session session;
		synchronized (this) {
			session = sessions.get(params.get("s"));
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/cir") && exchange.getRequestMethod().equals("GET")) {
			if (session == null) {
				exchange.sendResponseHeaders(600, -1);
			} else {
				poll(exchange, session, params.get("dc_timeout"));
			}
			return;
		}
		List<XPathWVMessage> requests = new ArrayList<>();
		InputStream in = exchange.getRequestBody();
		try {
			while (true) {
				requests.add(XPathWVMessage.read(in));
			}
		} catch (EOFException e) {
			// all documents read
		}
		if (path.equals("/cir")) { // acknowledgements of pushed documents
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		for (XPathWVMessage request : requests) {
			XPathWVMessage reply;
			synchronized (this) {
				reply = session == null && !path.equals("/data") ? login(request, host)
						: session == null ? status(604) : transact(session, request);
			}
			reply.write(replies);
		}
		exchange.sendResponseHeaders(200, replies.size());
		exchange.getResponseBody().write(replies.toByteArray());
	}

	/** Gateway sign-in on the configured data URL. */
	private XPathWVMessage login(XPathWVMessage request, String host) throws Exception {
		String user = (String) request.get(XPathWVMessage.LOGIN_USER);
		if (!XPathWVMessage.LOGIN.equals(request.type) || user == null || !user.startsWith("wv:")) {
			return loginResponse(604, "Sign in to the gateway first");
		}
		String clientId = (String) request.get(XPathWVMessage.CLIENT_ID);
		if (minVersion != null && older(clientId.substring(2), minVersion)) {
			return loginResponse(505, updateNotice);
		}
		String registered = null;
		if (!passwords.containsKey(user)) {
			String name = user.length() > 3 ? user.substring(3) : "user" + (passwords.size() + 1);
			registered = Long.toString(System.nanoTime() % 1000000000L, 36);
			user = "wv:" + name;
			passwords.put(user, registered);
		} else if (!md5(passwords.get(user)).equals(request.get(XPathWVMessage.LOGIN_PASSWORD))) {
			return loginResponse(401, null);
		}
		Session session = new Session(Integer.toString(++sessionCount) + Long.toString(System.nanoTime(), 36), user);
		sessions.put(session.id, session);
		if (registered != null) {
			XPathWVMessage account = new XPathWVMessage();
			account.set(XPathWVMessage.LOGIN_USER, user.substring(3));
			account.set(XPathWVMessage.LOGIN_PASSWORD, registered);
			push(session, account);
			push(session, presence(user, user, null, null));
		}
		XPathWVMessage reply = loginResponse(200, updateNotice);
		reply.set(XPathWVMessage.CONTROL_CHANNEL_URL, host + "/cir?s=" + session.id);
		reply.set(XPathWVMessage.DATA_CHANNEL_URL, host + "/data?s=" + session.id);
		return reply;
	}

	/** One request on a session's data channel. */
	private XPathWVMessage transact(Session session, XPathWVMessage request) {
		if (XPathWVMessage.LOGIN.equals(request.type)) {
			String account = (String) request.get(XPathWVMessage.LOGIN_USER);
			String password = passwords.get(account);
			if (password == null || account.startsWith("wv:")) {
				return loginResponse(531, "Unknown user " + account);
			}
			if (!password.equals(request.get(XPathWVMessage.LOGIN_PASSWORD))) {
				return loginResponse(409, "Invalid password for " + account);
			}
			signIn(session, account);
			return loginResponse(200, null);
		}
		if (XPathWVMessage.LOGOUT.equals(request.type)) {
			String account = (String) request.get(XPathWVMessage.LOGOUT_USER);
			if (account.equals(session.user)) {
				end(session);
			} else if (signedIn.get(account) == session) {
				signOut(account);
				XPathWVMessage logout = new XPathWVMessage();
				logout.set(XPathWVMessage.LOGOUT_USER, account);
				push(session, logout);
			}
			return status(200);
		}
		if (XPathWVMessage.NEW_MESSAGE.equals(request.type)) {
			String from = (String) request.get(XPathWVMessage.MESSAGE_FROM);
			String to = (String) request.get(XPathWVMessage.MESSAGE_TO);
			Session recipient = signedIn.get(to);
			if (recipient == null) {
				return status(533);
			}
			if (set(blocked, to).contains(from)) {
				return status(532);
			}
			XPathWVMessage message = new XPathWVMessage();
			message.set(XPathWVMessage.MESSAGE_ID, request.get(XPathWVMessage.MESSAGE_ID));
			message.set(XPathWVMessage.MESSAGE_FROM, from);
			message.set(XPathWVMessage.MESSAGE_TO, to);
			message.set(XPathWVMessage.MESSAGE_CONTENT, request.get(XPathWVMessage.MESSAGE_CONTENT));
			push(recipient, message);
			return status(200);
		}
		if (XPathWVMessage.PRESENCE.equals(request.type)) {
			String account = (String) request.get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_USER));
			String buddy = (String) request.get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BUDDY));
			Boolean block = (Boolean) request.get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_BLOCKED));
			if (signedIn.get(account) != session) {
				return status(604);
			}
			if (block != null) {
				if (block.booleanValue()) {
					set(blocked, account).add(buddy);
				} else {
					set(blocked, account).remove(buddy);
				}
				push(session, contactPresence(account, buddy));
			} else {
				presence.put(account, (String) request.get(XPathWVMessage.indexedPath(0, XPathWVMessage.PRESENCE_VALUE)));
				tellWatchers(account);
			}
			return status(200);
		}
		if (XPathWVMessage.AUTHORIZE.equals(request.type)) {
			String account = (String) request.get(XPathWVMessage.AUTHORIZE_USER);
			String buddy = (String) request.get(XPathWVMessage.AUTHORIZE_BUDDY);
			boolean allowed = Boolean.TRUE.equals(request.get(XPathWVMessage.AUTHORIZE_ALLOWED));
			if (buddy.indexOf(':') < 0) {
				buddy = account.substring(0, account.indexOf(':') + 1) + buddy;
			}
			if (set(requests, account).remove(buddy)) {
				if (allowed) { // the answer to the buddy's request
					set(contacts, account).add(buddy);
					set(contacts, buddy).add(account);
					push(signedIn.get(account), contactPresence(account, buddy));
					push(signedIn.get(buddy), contactPresence(buddy, account));
				}
			} else if (allowed && passwords.containsKey(buddy)) { // a request to add the buddy
				set(requests, buddy).add(account);
				push(signedIn.get(buddy), authorization(buddy, account));
			}
			return status(200);
		}
		return status(200);
	}

	private void signIn(Session session, String account) {
		Session earlier = signedIn.put(account, session);
		if (!presence.containsKey(account) || earlier != session) {
			presence.put(account, "AVAILABLE");
		}
		XPathWVMessage list = presence(account, account, presence.get(account), null);
		int i = 1;
		for (String contact : set(contacts, account)) {
			addPresence(list, i++, account, contact);
		}
		push(session, list);
		for (String asking : set(requests, account)) {
			push(session, authorization(account, asking));
		}
		tellWatchers(account);
	}

	private void signOut(String account) {
		signedIn.remove(account);
		presence.remove(account);
		tellWatchers(account);
	}

	private void end(Session session) {
		sessions.remove(session.id);
		for (String account : new ArrayList<>(signedIn.keySet())) {
			if (signedIn.get(account) == session) {
				signOut(account);
			}
		}
		synchronized (session) {
			session.ended = true;
			session.notifyAll();
		}
	}

	/** Sends an account's presence to every signed-in account that has it as a contact. */
	private void tellWatchers(String account) {
		for (Map.Entry<String, Set<String>> entry : contacts.entrySet()) {
			if (entry.getValue().contains(account)) {
				push(signedIn.get(entry.getKey()), contactPresence(entry.getKey(), account));
			}
		}
	}

	private XPathWVMessage contactPresence(String owner, String contact) {
		XPathWVMessage message = new XPathWVMessage();
		addPresence(message, 0, owner, contact);
		return message;
	}

	private void addPresence(XPathWVMessage message, int i, String owner, String contact) {
		String value = presence.containsKey(contact) ? presence.get(contact) : "IM_OFFLINE";
		String alias = contact.substring(contact.indexOf(':') + 1);
		set(message, i, owner, contact, value, alias);
		message.set(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_BLOCKED),
				Boolean.valueOf(set(blocked, owner).contains(contact)));
	}

	private static XPathWVMessage presence(String owner, String buddy, String value, String alias) {
		XPathWVMessage message = new XPathWVMessage();
		set(message, 0, owner, buddy, value, alias);
		return message;
	}

	private static void set(XPathWVMessage message, int i, String owner, String buddy, String value, String alias) {
		message.set(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_USER), owner);
		message.set(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_BUDDY), buddy);
		if (value != null) {
			message.set(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_VALUE), value);
		}
		if (alias != null) {
			message.set(XPathWVMessage.indexedPath(i, XPathWVMessage.PRESENCE_ALIAS), alias);
		}
	}

	private static XPathWVMessage authorization(String account, String asking) {
		XPathWVMessage message = new XPathWVMessage();
		message.set(XPathWVMessage.AUTHORIZE_USER, account);
		message.set(XPathWVMessage.AUTHORIZE_BUDDY, asking);
		return message;
	}

	private static XPathWVMessage loginResponse(int code, String description) {
		XPathWVMessage message = new XPathWVMessage();
		message.set(XPathWVMessage.LOGIN_RESULT_CODE, Integer.valueOf(code));
		if (description != null) {
			message.set(XPathWVMessage.LOGIN_RESULT_DESCRIPTION, description);
		}
		return message;
	}

	private static XPathWVMessage status(int code) {
		XPathWVMessage message = new XPathWVMessage();
		message.set(XPathWVMessage.RESULT_CODE, Integer.valueOf(code));
		return message;
	}

	private static void push(Session session, XPathWVMessage message) {
		if (session != null) {
			synchronized (session) {
				session.queue.add(message);
				session.notifyAll();
			}
		}
	}

	/**
	 * Streams the session's pushed documents, each with the next TransactionID, for as long as the
	 * client asks (dc_timeout seconds), until the session ends or the gateway stops.
	 */
	private void poll(HttpExchange exchange, Session session, String timeout) throws Exception {
		long seconds = timeout == null ? 5 : Long.parseLong(timeout);
		long end = System.currentTimeMillis() + seconds * 1000;
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		while (true) {
			XPathWVMessage message;
			synchronized (session) {
				long now = System.currentTimeMillis();
				while (session.queue.isEmpty() && !session.ended && now < end) {
					session.wait(end - now);
					now = System.currentTimeMillis();
				}
				if (session.queue.isEmpty()) {
					return;
				}
				message = session.queue.removeFirst();
				message.set(XPathWVMessage.TRANSACTION_ID, Integer.toString(session.nextTransactionId++));
			}
			message.write(out);
			out.flush();
		}
	}

	private static Set<String> set(Map<String, Set<String>> map, String key) {
		return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
	}

	private static boolean older(String version, String minimum) {
		String[] a = version.split("\\.");
		String[] b = minimum.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x < y;
			}
		}
		return false;
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
