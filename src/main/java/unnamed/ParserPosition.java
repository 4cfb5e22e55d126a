/*
 * Turns a WBXML byte stream into pull events, one per next() call, with name, value and attrCount
 * describing the event just returned. The header is read on the first next(). After that, each
 * token byte either changes the code page, closes the innermost open element, yields text or
 * extension data, or is looked up as a tag on the current page. A stack of open tag names gives
 * each END_TAG its name. A flag turns a start tag without the content bit into a start event
 * followed by a made-up end event. open() must come before next(), and readText() collects an
 * element's text by calling next().
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParserException;

/**
 * WBXML 1.x pull parser. It reads one document byte by byte and stops at the document's last END,
 * so several documents sent back to back on one stream are read by one parser each.
 */
public final class ParserPosition {

	/**
	 * Event codes returned by next() and kept in eventType; 0 appears only between the header and
	 * the first event.
	 */
	public static final int END_DOCUMENT = 1;
	public static final int START_TAG = 2;
	public static final int END_TAG = 3;
	public static final int TEXT = 4;
	/** An OPAQUE (value is a byte[]) or EXT_T_n (value is an Integer) token. */
	public static final int WAP_EXTENSION = 64;

	/**
	 * Set by each next() call; name keeps its last value across TEXT events, since only tag events
	 * assign it.
	 */
	public int eventType;
	public String name;
	public Object value;
	public int attrCount;

	/**
	 * Indexed by code page, then by token minus 5; the page set by SWITCH_PAGE must be below
	 * tagPages.length.
	 */
	private final String[][] tagPages;
	private final String[] attributeStarts;
	private final String[] extensionValues;

	private InputStream in;
	/**
	 * Bytes consumed since open(), header included; read() advances it and EOF messages report it.
	 */
	private int position;
	/**
	 * Current tag code page; it holds for all later tags until the next SWITCH_PAGE, and open()
	 * resets it to 0.
	 */
	private int page;
	private byte[] stringTable;
	private boolean headerRead;
	/**
	 * True after a start tag whose content bit (0x40) was clear, so the next call returns its
	 * END_TAG without reading.
	 */
	private boolean pendingEnd;
	private final Vector openTags = new Vector();
	/**
	 * Names and values interleaved: attribute i has its name at 2*i and its value at 2*i+1, as
	 * attrName and attrValue read them.
	 */
	private final Vector attributes = new Vector();
	private String text;

	public ParserPosition(String[][] tagPages, String[] attributeStarts, String[] extensionValues) {
		this.tagPages = tagPages;
		this.attributeStarts = attributeStarts;
		this.extensionValues = extensionValues;
	}

	public void open(InputStream is) {
		in = is;
		position = 0;
		page = 0;
		headerRead = false;
		pendingEnd = false;
		openTags.removeAllElements();
	}

	public int getPosition() {
		return position;
	}

	public String attrName(int i) {
		return (String) attributes.elementAt(2 * i);
	}

	public String attrValue(int i) {
		return (String) attributes.elementAt(2 * i + 1);
	}

	public int next() throws IOException, XmlPullParserException {
		// Cleared first so value, text and the attributes describe only the event this call
		// returns.
		value = null;
		text = null;
		attrCount = 0;
		attributes.removeAllElements();
		if (!headerRead) {
			readHeader();
		}
		if (pendingEnd) {
			// an element without content ends right after its start tag
			pendingEnd = false;
			return endTag();
		}
		// After the END_TAG that pops the outermost element, the following call ends the document
		// without touching the stream, so the bytes of a next document stay unread.
		if (headerRead && openTags.isEmpty() && eventType == END_TAG) {
			return eventType = END_DOCUMENT;
		}
		// SWITCH_PAGE is the only case that loops; every other byte ends the call with one event.
		while (true) {
			int b = read();
			switch (b) {
			case 0x00: // SWITCH_PAGE
				page = read();
				if (page >= tagPages.length) {
					throw error("unknown code page " + page);
				}
				break;
			case 0x01: // END
				if (openTags.isEmpty()) {
					throw error("END outside an element");
				}
				return endTag();
			case 0x02: // ENTITY
				// ENTITY carries a character number as mb_u_int32; it becomes a single char of
				// text.
				text = String.valueOf((char) readInt());
				return eventType = TEXT;
			case 0x03: // STR_I
				text = readString();
				return eventType = TEXT;
			case 0x83: // STR_T
				text = tableString(readInt());
				return eventType = TEXT;
			case 0x80: // EXT_T_0
			case 0x81:
			case 0x82:
				// EXT_T_0, EXT_T_1 and EXT_T_2 all give their mb_u_int32 operand as an Integer;
				// readText looks it up in extensionValues.
				value = new Integer(readInt());
				return eventType = WAP_EXTENSION;
			case 0xC3: // OPAQUE
				byte[] data = new byte[readInt()];
				for (int i = 0; i < data.length; i++) {
					data[i] = (byte) read();
				}
				value = data;
				return eventType = WAP_EXTENSION;
			default:
				return startTag(b);
			}
		}
	}

	/**
	 * Text of the current element, "" for an element without content. Its end tag is consumed.
	 */
	public String readText() throws IOException, XmlPullParserException {
		StringBuffer sb = new StringBuffer();
		// The element whose START_TAG was just returned is on top of openTags, so the first
		// END_TAG leaving fewer than depth names is its own; e.g. with depth 3, an empty element
		// returns END_TAG at once, size 2 stops the loop and "" comes back.
		int depth = openTags.size();
		while (next() != END_TAG || openTags.size() >= depth) {
			if (eventType == TEXT) {
				sb.append(text);
			} else if (eventType == WAP_EXTENSION && value instanceof Integer) {
				sb.append(extensionValues[((Integer) value).intValue()]);
			} else {
				// A nested start tag or opaque data inside the element fails here.
				throw error("text expected");
			}
		}
		return sb.toString();
	}

	private void readHeader() throws IOException, XmlPullParserException {
		int version = in.read();
		if (version < 0) {
			throw new EOFException();
		}
		position++;
		if (readInt() == 0) { // public id given as a string table index
			readInt();
		}
		readInt(); // charset: the strings are read as UTF-8
		// The whole table is kept so later STR_T and LITERAL offsets can be resolved.
		stringTable = new byte[readInt()];
		for (int i = 0; i < stringTable.length; i++) {
			stringTable[i] = (byte) read();
		}
		headerRead = true;
		eventType = 0;
	}

	private int startTag(int b) throws IOException, XmlPullParserException {
		// The low six bits are the tag id, 0x80 flags attributes and 0x40 content; e.g. 0x49 on
		// page 0 gives id 9, index 4, "WV-CSP-Message", with content, so pendingEnd stays false.
		int id = b & 0x3F;
		if (id == 0x04) { // LITERAL
			name = tableString(readInt());
		} else if (id < 5 || id - 5 >= tagPages[page].length || tagPages[page][id - 5].length() == 0) {
			throw error("unknown tag 0x" + Integer.toHexString(b) + " on page " + page);
		} else {
			name = tagPages[page][id - 5];
		}
		if ((b & 0x80) != 0) {
			readAttributes();
		}
		openTags.addElement(name);
		pendingEnd = (b & 0x40) == 0;
		return eventType = START_TAG;
	}

	private int endTag() {
		name = (String) openTags.lastElement();
		openTags.removeElementAt(openTags.size() - 1);
		return eventType = END_TAG;
	}

	private void readAttributes() throws IOException, XmlPullParserException {
		int b = read();
		// The list ends with END (0x01); after the inner loop, b already holds the next attribute
		// start or that END.
		while (b != 0x01) {
			if (b < 5 || b - 5 >= attributeStarts.length) {
				throw error("unknown attribute 0x" + Integer.toHexString(b));
			}
			String start = attributeStarts[b - 5];
			int eq = start.indexOf('=');
			// The part of the start token after '=' begins the value; the STR_I and STR_T pieces
			// that follow are appended.
			StringBuffer attrValue = new StringBuffer(eq < 0 ? "" : start.substring(eq + 1));
			for (b = read(); b == 0x03 || b == 0x83; b = read()) {
				attrValue.append(b == 0x03 ? readString() : tableString(readInt()));
			}
			attributes.addElement(eq < 0 ? start : start.substring(0, eq));
			attributes.addElement(attrValue.toString());
			attrCount++;
		}
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("WBXML document ends early at " + position);
		}
		position++;
		return b;
	}

	/** mb_u_int32: seven bits a byte, high bit set on every byte but the last. */
	private int readInt() throws IOException {
		int result = 0;
		int b;
		do {
			b = read();
			// E.g. bytes 0x81 0x20 give (1 << 7) | 0x20 = 160.
			result = (result << 7) | (b & 0x7F);
		} while ((b & 0x80) != 0);
		return result;
	}

	private String readString() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Bytes up to the 0 terminator, decoded as UTF-8 whatever charset the header named.
		for (int b = read(); b != 0; b = read()) {
			bytes.write(b);
		}
		return new String(bytes.toByteArray(), "UTF-8");
	}

	private String tableString(int offset) throws IOException, XmlPullParserException {
		int end = offset;
		while (end < stringTable.length && stringTable[end] != 0) {
			end++;
		}
		if (offset >= stringTable.length) {
			throw error("string table index " + offset + " out of range");
		}
		return new String(stringTable, offset, end - offset, "UTF-8");
	}

	private XmlPullParserException error(String message) {
		return new XmlPullParserException(message, this, null);
	}
}
