package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * WBXML 1.3 writer. A start tag is held back until it is known whether content follows, so an
 * element with no children and no value goes out without the content bit and without an END.
 */
public class BaseSerializer {

	/** The public id written in the document header. */
	protected int state;
	protected OutputStream out;

	/** Tag name to { code page, token }. */
	private final Hashtable tags = new Hashtable();
	private String[] attributeStarts;
	private String[] attributeValues;

	private int page;
	private boolean headerWritten;
	private String pendingTag;
	private final ByteArrayOutputStream pendingAttributes = new ByteArrayOutputStream();

	/**
	 * Token i of a page is byte i + 5, because bytes 0 to 4 are the global tokens SWITCH_PAGE,
	 * END, ENTITY, STR_I and LITERAL. An empty name keeps its slot and gets no entry. A name
	 * registered twice keeps the later page and token.
	 */
	public void addTokens(int codePage, String[] tokens) {
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].length() > 0) {
				tags.put(tokens[i], new int[] { codePage, i + 5 });
			}
		}
	}

	/** Attribute start tokens (name=value prefixes); registered for the document's code page. */
	public void addTagPage(int codePage, String[] tokens) {
		// Each call replaces the previous table. The codePage argument does not select anything.
		attributeStarts = tokens;
	}

	/** Attribute value tokens; registered for the document's code page. */
	public void addAttributePage(int codePage, String[] tokens) {
		attributeValues = tokens;
	}

	public void start(OutputStream os, String encoding) {
		out = os;
		// This resets state, so one serializer can write several documents, each with its own
		// header.
		page = 0;
		headerWritten = false;
		pendingTag = null;
	}

	public void startTag(String namespace, String name) throws IOException {
		// A new start tag means the pending one has a child, so the pending one goes out with the
		// content bit.
		beginValue(false);
		if (!tags.containsKey(name)) {
			throw new IllegalArgumentException("No WBXML token for tag " + name);
		}
		pendingTag = name;
	}

	/**
	 * An attribute of the pending start tag: the longest attribute start token that is its name,
	 * or its name, "=" and the start of its value, then the rest of the value as an inline string.
	 */
	public void attribute(String name, String value) throws IOException {
		int best = -1;
		for (int i = 0; i < attributeStarts.length; i++) {
			String start = attributeStarts[i];
			if ((start.equals(name) || start.startsWith(name + "=") && value.startsWith(start.substring(name.length() + 1)))
					&& (best < 0 || start.length() > attributeStarts[best].length())) {
				best = i;
			}
		}
		// An attribute is only accepted after startTag and before the next call that flushes the
		// pending tag.
		if (pendingTag == null || best < 0) {
			throw new IllegalArgumentException("No WBXML token for attribute " + name + "=" + value);
		}
		String start = attributeStarts[best];
		pendingAttributes.write(best + 5);
		// This skips the part of the value already carried by the token. The offset is the token
		// length minus the name and "=". A token that is the bare name carries none of the value.
		String rest = value.substring(start.equals(name) ? 0 : start.length() - name.length() - 1);
		// If the token holds the whole value, no STR_I follows.
		if (rest.length() > 0) {
			pendingAttributes.write(0x03); // STR_I
			writeString(pendingAttributes, rest);
		}
	}

	public void text(String text) throws IOException {
		beginValue(false);
		out.write(0x03); // STR_I
		writeString(out, text);
	}

	public void endTag() throws IOException {
		if (pendingTag != null) {
			// Nothing was written since the start tag, so the element goes out without the content
			// bit and needs no END.
			beginValue(true);
		} else {
			out.write(0x01); // END
		}
	}

	public void end() throws IOException {
		// This only writes a start tag left pending by a caller that never ended it.
		beginValue(false);
		out.flush();
	}

	/**
	 * Writes the header before the first tag, then the pending start tag: with the content bit
	 * unless the element is empty.
	 */
	protected void beginValue(boolean empty) throws IOException {
		if (pendingTag == null) {
			return;
		}
		if (!headerWritten) {
			out.write(0x03); // WBXML 1.3
			// The public id (state) and the header fields are mb_u_int32, not single bytes.
			writeInt(out, state);
			writeInt(out, 0x6A); // UTF-8
			writeInt(out, 0); // no string table
			headerWritten = true;
		}
		int[] token = (int[]) tags.get(pendingTag);
		// SWITCH_PAGE is written only when the page changes. The page is 0 again after start().
		if (token[0] != page) {
			page = token[0];
			out.write(0x00); // SWITCH_PAGE
			out.write(page);
		}
		int attributes = pendingAttributes.size() > 0 ? 0x80 : 0;
		// 0x40 is the content bit and 0x80 the attribute bit. For example, token 0x05 with content
		// and attributes is written as 0xC5.
		out.write((empty ? token[1] : token[1] | 0x40) | attributes);
		if (attributes != 0) {
			pendingAttributes.writeTo(out);
			pendingAttributes.reset();
			// The attribute list needs its own END before any content of the element.
			out.write(0x01); // END of the attribute list
		}
		pendingTag = null;
	}

	/** A null terminated UTF-8 string, the part of an inline string after STR_I. */
	public void writeString(OutputStream os, String s) throws IOException {
		// The string must not contain U+0000, since a reader stops at the first zero byte.
		os.write(s.getBytes("UTF-8"));
		os.write(0);
	}

	/** mb_u_int32: seven bits a byte, most significant first. */
	public void writeInt(OutputStream os, int value) throws IOException {
		byte[] buf = new byte[5];
		int i = buf.length;
		do {
			// The lowest seven bits are filled in last to first, and only the final byte lacks the
			// high bit. For example, 300 becomes 0x82 0x2C. The shift is unsigned, so a negative
			// int takes all five bytes.
			buf[--i] = (byte) ((value & 0x7F) | (i == buf.length - 1 ? 0 : 0x80));
			value >>>= 7;
		} while (value != 0);
		os.write(buf, i, buf.length - i);
	}
}
