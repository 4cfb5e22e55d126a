package fenroto;

import static fenroto.Emulator.*;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, Options, accounts and the string table: no gateway needed. */
public class AppTest {

	@BeforeClass
	public static void gateway() throws Exception {
		// One gateway serves every test of the class.
		startGateway();
	}

	private static java.util.List<String> labels() {
		java.util.List<String> labels = new ArrayList<>();
		// These are the labels of the splash's commands, in order.
		commands(screen("StatusScreen")).forEach(c -> labels.add(c.getLabel()));
		return labels;
	}

	@Test
	public void splashOffersStartOptionsAndExit() throws Exception {
		fresh();
		startLabel(); // first start: the welcome alert over the account list, then Back
		assertEquals(java.util.Arrays.asList("Start", "Options", "Exit"), labels());
		command("Exit");
		waitUntil("the MIDlet to end", () -> controller() == null);
	}

	@Test
	public void optionsAreKeptAfterARestart() throws Exception {
		fresh();
		accountsPrompt();
		setUp("alice", "alice1", "MSN", "alice@hotmail.com", "secret");
		restart();
		settings();
		assertEquals("alice", field("Username").getString());
		assertEquals("alice1", field("Password").getString());
		assertEquals(dataUrl(), field("Server").getString());
		assertEquals("/fenroto/data", field("Path").getString());
	}

	@Test
	public void accountEditIsSaved() throws Exception {
		fresh();
		accountsPrompt();
		choose("YAHOO!");
		screen("YAHOO! account");
		field("Username").setString("alice");
		field("Password").setString("secret");
		command("OK");
		screen("Options");
		restart();
		command("Options");
		screen("Options");
		choose("YAHOO!");
		screen("YAHOO! account");
		assertEquals("alice", field("Username").getString());
		assertEquals("secret", field("Password").getString());
	}

	/** The texts come from /en.pak on the first start and from the record store cache after it. */
	@Test
	public void stringsComeFromThePakThenFromTheRecordStore() throws Exception {
		java.util.List<String> strings = Files.readAllLines(Paths.get("src/main/strings/en.txt"));
		fresh();
		accountsPrompt();
		// Index 35 is the title of the first-start account screen, and index 14 is the splash's
		// first label.
		assertEquals(strings.get(35), current().getTitle());
		strings.set(14, "Begin");
		// The cached record has the same magic and format as the pak, so the next start must take
		// its text.
		writeStrings(1890216891, 2, strings);
		restart();
		assertEquals("Begin", startLabel());

		// a cache of another format or magic is not used: the pak is read again and cached anew
		writeStrings(1890216891, 3, strings);
		restart();
		assertEquals("Start", startLabel());
		writeStrings(42, 2, strings);
		restart();
		assertEquals("Start", startLabel());
		// The pak was cached anew after the rejected record, so it still shows on a further start.
		restart();
		assertEquals("Start", startLabel());
	}

	/** The first command of the splash, after the first-start alert and account list. */
	private static String startLabel() {
		accountsPrompt();
		command("Back");
		return labels().get(0);
	}

	private static void writeStrings(int magic, int format, java.util.List<String> strings) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(magic);
		out.writeInt(format);
		out.writeUTF("en");
		out.writeInt(strings.size());
		for (String s : strings) {
			out.writeUTF(s);
		}
		// The store must already exist (false). Its first record is overwritten with the new
		// cache.
		RecordStore store = RecordStore.openRecordStore("Strings.1", false);
		store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
	}
}
