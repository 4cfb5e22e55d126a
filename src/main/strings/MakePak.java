import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes the string table that StringTable.readTable reads: one string a line of en.txt, the line
 * number being the index. Run from the project's root: java src/main/strings/MakePak.java
 */
public class MakePak {
	public static void main(String[] args) throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/main/strings/en.txt"), StandardCharsets.UTF_8);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/en.pak"))) {
			// The magic number and format must match what the reader checks. A cache holding any
			// other pair is discarded and the pak is read again.
			out.writeInt(1890216891);
			out.writeInt(2);
			out.writeUTF("en");
			out.writeInt(lines.size());
			for (String line : lines) {
				// writeUTF limits each line to 65535 encoded bytes.
				out.writeUTF(line);
			}
			// The timestamp and revision follow the strings.
			out.writeLong(1L); // timestamp
			out.writeInt(1); // revision
		}
	}
}
