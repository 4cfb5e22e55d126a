package fenroto;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import gateway.WVGateway;

/**
 * Runs the MIDlet jar in MicroEmulator (headless, with its own class loader and file record stores
 * under a fresh home folder) and works its screens as a user would.
 */
public final class Emulator {

	static {
		// the emulator keeps its record stores under the home folder: one of its own for each test JVM
		System.setProperty("user.home", new File("target/home-" + ProcessHandle.current().pid()).getAbsolutePath());
	}

	/**
	 * This is shared by all test classes. startGateway replaces it, and dataUrl always names the
	 * latest one.
	 */
	public static WVGateway gateway;

	/** Starts a stand-in gateway on a free loopback port with the users of stubs/users.txt. */
	public static WVGateway startGateway(String... lines) throws Exception {
		return startGateway(0, lines);
	}

	public static WVGateway startGateway(int port, String... lines) throws Exception {
		gateway = new WVGateway();
		gateway.load(Files.readAllLines(new File("stubs/users.txt").toPath()));
		gateway.load(java.util.Arrays.asList(lines));
		gateway.start(port);
		return gateway;
	}

	public static String dataUrl() {
		return "http://127.0.0.1:" + gateway.port();
	}

	public static void start() {
		Headless.main(new String[] { "--rms", "file", "target/fenroto.jar" });
		// The accounts must be loaded too, since tests read them as soon as this returns.
		waitUntil("the MIDlet to start", () -> controller() != null && current() != null
				&& ((Vector<?>) get(get(controller(), "accounts"), "accounts")).size() > 0);
	}

	/** Starts the MIDlet as on a new phone: no record stores. */
	public static void fresh() throws Exception {
		if (controller() != null) {
			stop();
		}
		File stores = new File(System.getProperty("user.home"), ".microemulator");
		if (stores.exists()) {
			// Reverse order deletes files before their folders, because File.delete fails on a
			// folder that is not empty.
			Files.walk(stores.toPath()).sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
					.forEach(File::delete);
		}
		start();
	}

	/** A fresh start that signs in to the gateway as wv:alice with MSN:alice@hotmail.com. */
	public static List signIn() throws Exception {
		startAs("alice", "alice1", "secret");
		return contacts("MSN (");
	}

	/** A fresh start, set up with this gateway user and MSN:alice@hotmail.com, then Start. */
	public static void startAs(String gatewayUser, String gatewayPassword, String msnPassword) throws Exception {
		fresh();
		accountsPrompt();
		setUp(gatewayUser, gatewayPassword, "MSN", "alice@hotmail.com", msnPassword);
		command("Start");
	}

	/** A new gateway with these users besides stubs/users.txt, once the last MIDlet left the old one. */
	public static void restartGateway(String... lines) throws Exception {
		if (controller() != null) {
			stop();
		}
		if (gateway != null) {
			gateway.stop();
		}
		startGateway(lines);
	}

	/** Waits for the contact list to show a row starting with text. */
	public static List contacts(String text) {
		waitUntil("contact row " + text, () -> {
			Displayable d = current();
			if (!(d instanceof List) || !"Contacts".equals(d.getTitle())) {
				return false;
			}
			for (int i = 0; i < ((List) d).size(); i++) {
				if (((List) d).getString(i).trim().startsWith(text)) {
					return true;
				}
			}
			return false;
		});
		return (List) current();
	}

	/** Ends the MIDlet the way the application manager does, then starts it again. */
	public static void restart() throws Exception {
		stop();
		start();
	}

	/** Asks the MIDlet to end, as the application manager does, and waits until it has ended. */
	public static void stop() throws Exception {
		MIDlet old = midlet();
		// getMethod finds only public methods, so this needs destroyApp to be public on the
		// MIDlet's class.
		old.getClass().getMethod("destroyApp", boolean.class).invoke(old, true);
		waitUntil("the MIDlet to end", () -> midlet() != old);
		Thread.sleep(300);
	}

	public static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static Object controller() {
		MIDlet m = midlet();
		// The class is compared by name because the MIDlet comes from the emulator's class loader,
		// so an instanceof check against the test's copy of the class would never match. Another
		// MIDlet, or none, gives null.
		return m == null || !m.getClass().getName().equals("fenroto.Main") ? null : get(m, "chatApp");
	}

	public static Displayable current() {
		try {
			// With no MIDlet running, or while one is switching, this access throws. That case
			// counts as nothing on screen.
			return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static Display display() {
		return (Display) get(controller(), "display");
	}

	public static void waitUntil(String what, BooleanSupplier condition) {
		waitUntil(30, what, condition);
	}

	public static void waitUntil(int seconds, String what, BooleanSupplier condition) {
		// For example, a 120 s limit gives 120000 ms. The long multiply keeps large limits from
		// overflowing an int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Displayable d = current();
				fail("timed out waiting for " + what + "; on screen: " + describe(d));
			}
			sleep(100);
		}
	}

	public static String describe(Displayable d) {
		if (d == null) {
			return "nothing";
		}
		StringBuilder sb = new StringBuilder(d.getClass().getSimpleName() + " '" + d.getTitle() + "'");
		if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				sb.append(" [").append(((List) d).getString(i)).append(']');
			}
		}
		for (Command c : commands(d)) {
			sb.append(" <").append(c.getLabel()).append('>');
		}
		return sb.toString();
	}

	/** Waits for a screen with this title (a canvas: this class name) and returns it. */
	public static Displayable screen(String title) {
		waitUntil("screen " + title, () -> {
			Displayable d = current();
			return d != null && (title.equals(d.getTitle()) || title.equals(d.getClass().getSimpleName()));
		});
		return current();
	}

	@SuppressWarnings("unchecked")
	public static java.util.List<Command> commands(Displayable d) {
		// getCommands is not public and is reached by reflection. The result is copied, so a
		// screen that changes its commands does not disturb a loop over them.
		return new java.util.ArrayList<Command>((Vector<Command>) call(d, Displayable.class, "getCommands"));
	}

	/** Fires the command with this label on the current screen. */
	public static void command(String label) {
		Displayable d = current();
		for (Command c : commands(d)) {
			if (c.getLabel().equals(label)) {
				fire(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + describe(d));
	}

	public static void fire(Command c, Displayable d) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
	}

	/** Dismisses the alert on screen, as its OK key does. */
	public static String dismiss() {
		waitUntil("an alert", () -> current() instanceof Alert);
		Alert alert = (Alert) current();
		try {
			// Alert keeps its dismiss listener in this private static field. Calling it with
			// DISMISS_COMMAND acts like the OK key.
			Field f = Alert.class.getDeclaredField("defaultListener");
			f.setAccessible(true);
			((CommandListener) f.get(null)).commandAction(Alert.DISMISS_COMMAND, alert);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		waitUntil("the alert to close", () -> current() != alert);
		return alert.getString();
	}

	/**
	 * The first start asks for the accounts: a welcome alert over the account list. The splash
	 * screen can still come after the alert and hide it; then Options opens the list.
	 */
	public static void accountsPrompt() {
		// This waits up to 50 × 100 ms = 5 s for the welcome alert before using Options instead.
		for (int i = 0; i < 50 && !(current() instanceof Alert); i++) {
			sleep(100);
		}
		if (current() instanceof Alert) {
			dismiss();
		} else {
			command("Options");
		}
		screen("Options");
	}

	/** Selects the first row of the current list that starts with text. */
	public static void row(String text) {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).trim().startsWith(text)) {
				list.setSelectedIndex(i, true);
				return;
			}
		}
		fail("no row " + text + " in " + describe(list));
	}

	/** Picks a row of the current list, as the select key does. */
	public static void choose(String text) {
		row(text);
		fire(List.SELECT_COMMAND, current());
	}

	/** Opens the menu of a contact list row and picks an option of it. */
	public static void menu(String text, String option) {
		for (int attempt = 0; attempt < 10; attempt++) {
			contacts(text);
			row(text);
			try {
				command("Menu"); // lost, or out of step, when a presence rebuilds the list: then again
			} catch (RuntimeException e) {
				continue;
			}
			// The menu has up to 20 × 100 ms = 2 s to show the option before the whole attempt is
			// repeated.
			for (int i = 0; i < 20 && !hasRow(option); i++) {
				sleep(100);
			}
			if (hasRow(option)) {
				choose(option);
				return;
			}
		}
		fail("no menu of " + text + " with " + option + " on " + describe(current()));
	}

	public static boolean hasRow(String text) {
		Displayable d = current();
		if (d instanceof List) {
			for (int i = 0; i < ((List) d).size(); i++) {
				// Menu options are matched whole, unlike row, which matches on a prefix.
				if (((List) d).getString(i).trim().equals(text)) {
					return true;
				}
			}
		}
		return false;
	}

	public static TextField field(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof TextField && label.equals(item.getLabel())) {
				return (TextField) item;
			}
		}
		fail("no field " + label + " on " + describe(form));
		// fail always throws. This return only satisfies Java's rule that every path returns.
		return null;
	}

	/** Opens Options, Settings from the splash or the account list. */
	public static void settings() {
		// The splash has no title, so Options must be opened from it first.
		if (!"Options".equals(current().getTitle())) {
			command("Options");
		}
		screen("Options");
		command("Settings");
		screen("Gateway");
	}

	/** Sets the gateway (Options, Settings) and one account, as on a first start. */
	public static void setUp(String gatewayUser, String gatewayPassword, String account, String user, String password) {
		settings();
		field("Username").setString(gatewayUser);
		field("Password").setString(gatewayPassword);
		field("Server").setString(dataUrl());
		field("Path").setString("/fenroto/data");
		command("OK");
		screen("Options");
		choose(account);
		screen(account + " account");
		field("Username").setString(user);
		field("Password").setString(password);
		command("OK");
		screen("Options");
		command("Back");
		screen("StatusScreen");
	}

	public static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sets a field of an object the MIDlet's class loader made. */
	public static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object o, String name) throws NoSuchFieldException {
		// getDeclaredField sees only a class's own fields, so the search walks up through the
		// superclasses.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object call(Object o, Class<?> c, String name) {
		try {
			Method m = c.getDeclaredMethod(name);
			m.setAccessible(true);
			return m.invoke(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a public method of an object the MIDlet's class loader made. */
	public static Object call(Object o, String name, Object... args) {
		try {
			// The first public method with this name and argument count wins. getMethods returns
			// methods in no fixed order, so overloads with the same count cannot be told apart.
			for (Method m : o.getClass().getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					return m.invoke(o, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The contact with this id (MSN:name) in the accounts of the running MIDlet. */
	public static Object buddy(String id) {
		return call(get(controller(), "accounts"), "findBuddy", id);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
