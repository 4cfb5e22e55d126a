/*
 * Checks the WBXML codec of XPathWVMessage and the MD5Digest used for the gateway login, using
 * only in-memory streams. Documents are built by path and value, written back to back into one
 * buffer and read back in order, so each read must take exactly one document. Damaged bytes are
 * then fed to read, and MD5Digest is compared against the JDK's MessageDigest over many input
 * lengths.
 */
package fenroto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Test;

import com.mirarel.chat.common.wv.WVMessageException;
import com.mirarel.chat.common.wv.XPathWVMessage;

import unnamed.MD5Digest;

/** The rules every exchange with the gateway rests on: the WBXML documents and the login digest. */
public class CodecTest {

	/**
	 * Builds a document from alternating path and value arguments, so an odd count fails with
	 * ArrayIndexOutOfBoundsException at the last pair. Values keep their Java type (String,
	 * Integer, Boolean) as passed to set.
	 */
	private static XPathWVMessage message(Object... pathsAndValues) {
		XPathWVMessage m = new XPathWVMessage();
		for (int i = 0; i < pathsAndValues.length; i += 2) {
			m.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
		}
		return m;
	}

	/**
	 * Prefixes path with entry index 0, the first entry of a presence list; a second entry is
	 * spelled out with indexedPath(1, ...).
	 */
	private static String p(String path) {
		return XPathWVMessage.indexedPath(0, path);
	}

	/** Every kind of document WVChatClient writes comes back with its type and values. */
	@Test
	public void everyMessageKindRoundTrips() throws Exception {
		// One document per kind, in the same order as types below; the non-ASCII content tests
		// text encoding, and the presence entries at index 0 and 1 test repeated entries.
		XPathWVMessage[] sent = {
			message(XPathWVMessage.CLIENT_ID, "JC1.0.0", XPathWVMessage.LOGIN_USER, "wv:alice", XPathWVMessage.LOCALE, "en",
					XPathWVMessage.DIGEST_SCHEME, "MD5", XPathWVMessage.LOGIN_PASSWORD, "0123456789abcdef0123456789abcdef"),
			message(XPathWVMessage.LOGOUT_USER, "MSN:alice@hotmail.com", XPathWVMessage.NAMESPACE,
					"http://www.wireless-village.org/CSP1.2"),
			message(XPathWVMessage.MESSAGE_ID, "a1B2", XPathWVMessage.MESSAGE_FROM, "MSN:alice@hotmail.com",
					XPathWVMessage.MESSAGE_TO, "MSN:bob@hotmail.com", XPathWVMessage.MESSAGE_CONTENT, "héllo, :) \u00fcber"),
			message(p(XPathWVMessage.PRESENCE_USER), "MSN:alice@hotmail.com", p(XPathWVMessage.PRESENCE_BUDDY), "MSN:bob@hotmail.com",
					p(XPathWVMessage.PRESENCE_VALUE), "AWAY", p(XPathWVMessage.PRESENCE_ALIAS), "Bob",
					XPathWVMessage.indexedPath(1, XPathWVMessage.PRESENCE_USER), "MSN:alice@hotmail.com",
					XPathWVMessage.indexedPath(1, XPathWVMessage.PRESENCE_BUDDY), "MSN:carol@hotmail.com",
					p(XPathWVMessage.PRESENCE_BLOCKED), Boolean.TRUE,
					XPathWVMessage.indexedPath(1, XPathWVMessage.PRESENCE_BLOCKED), Boolean.FALSE),
			message(XPathWVMessage.AUTHORIZE_USER, "MSN:alice@hotmail.com", XPathWVMessage.AUTHORIZE_BUDDY, "MSN:dave@hotmail.com",
					XPathWVMessage.AUTHORIZE_ALLOWED, Boolean.FALSE),
			message(XPathWVMessage.RESULT_CODE, 420, XPathWVMessage.TRANSACTION_ID, "7"),
			message(XPathWVMessage.LOGIN_RESULT_CODE, 200, XPathWVMessage.LOGIN_RESULT_DESCRIPTION, "", XPathWVMessage.LOGIN_RESPONSE_USER, "MSN:a",
					XPathWVMessage.CONTROL_CHANNEL_URL, "http://h/cir?s=1", XPathWVMessage.DATA_CHANNEL_URL, "http://h/data?s=1"),
		};
		// The type each document in sent must read back as, matched by position.
		String[] types = { XPathWVMessage.LOGIN, XPathWVMessage.LOGOUT, XPathWVMessage.NEW_MESSAGE, XPathWVMessage.PRESENCE,
				XPathWVMessage.AUTHORIZE, XPathWVMessage.ACK, XPathWVMessage.LOGIN_RESPONSE };

		// all written back to back on one stream, as in a batch or on the control channel
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (XPathWVMessage m : sent) {
			m.write(out);
		}
		// One shared stream for all reads: read must stop at the end of its own document and take
		// no bytes beyond it, or the next read would start mid-document.
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		for (int i = 0; i < sent.length; i++) {
			XPathWVMessage read = XPathWVMessage.read(in);
			assertEquals(types[i], read.type);
			// j covers both presence entry indexes. Where a document sets none of these paths,
			// sent and read must still agree on the unset value, so the reader must invent
			// nothing.
			for (int j = 0; j < 2; j++) {
				for (String path : new String[] { XPathWVMessage.NAMESPACE, XPathWVMessage.CLIENT_ID, XPathWVMessage.LOGIN_USER, XPathWVMessage.LOCALE,
						XPathWVMessage.DIGEST_SCHEME, XPathWVMessage.LOGIN_PASSWORD, XPathWVMessage.LOGOUT_USER,
						XPathWVMessage.MESSAGE_ID, XPathWVMessage.MESSAGE_FROM, XPathWVMessage.MESSAGE_TO,
						XPathWVMessage.MESSAGE_CONTENT, XPathWVMessage.AUTHORIZE_USER, XPathWVMessage.AUTHORIZE_BUDDY,
						XPathWVMessage.AUTHORIZE_ALLOWED, XPathWVMessage.RESULT_CODE, XPathWVMessage.TRANSACTION_ID,
						XPathWVMessage.LOGIN_RESULT_CODE, XPathWVMessage.LOGIN_RESULT_DESCRIPTION, XPathWVMessage.LOGIN_RESPONSE_USER,
						XPathWVMessage.CONTROL_CHANNEL_URL, XPathWVMessage.DATA_CHANNEL_URL,
						XPathWVMessage.indexedPath(j, XPathWVMessage.PRESENCE_USER),
						XPathWVMessage.indexedPath(j, XPathWVMessage.PRESENCE_BUDDY),
						XPathWVMessage.indexedPath(j, XPathWVMessage.PRESENCE_VALUE),
						XPathWVMessage.indexedPath(j, XPathWVMessage.PRESENCE_ALIAS),
						XPathWVMessage.indexedPath(j, XPathWVMessage.PRESENCE_BLOCKED) }) {
					// assertEquals compares with equals, so the Java type must survive too: 420
					// must come back as an Integer and the flags as Boolean, not as text.
					assertEquals(types[i] + " " + path, sent[i].get(path), read.get(path));
				}
			}
		}
		// After the seventh document the stream is empty, and read must report that as
		// EOFException rather than return an empty document.
		try {
			XPathWVMessage.read(in);
			fail("read past the last document");
		} catch (EOFException e) {
			// the end of the stream
		}

		// a parsed presence written back reads the same: the entry count it recorded is no entry
		out.reset();
		// Writes the two-entry presence, reads it and writes the parsed copy again. The parsed
		// copy holds a recorded entry count at PRESENCE_LIST, which writing must not add as a
		// third entry.
		sent[3].write(out);
		XPathWVMessage parsed = XPathWVMessage.read(new ByteArrayInputStream(out.toByteArray()));
		out.reset();
		parsed.write(out);
		XPathWVMessage again = XPathWVMessage.read(new ByteArrayInputStream(out.toByteArray()));
		// The count is still 2 and the second entry still names carol, so the second write
		// produced the same two entries.
		assertEquals(2, again.get(XPathWVMessage.PRESENCE_LIST));
		assertEquals("MSN:carol@hotmail.com", again.get(XPathWVMessage.indexedPath(1, XPathWVMessage.PRESENCE_BUDDY)));
	}

	/** Bad input is a WVMessageException; a document cut short is an EOFException. */
	@Test
	public void malformedDocumentsAreRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		message(XPathWVMessage.LOGOUT_USER, "wv:alice").write(out);
		byte[] doc = out.toByteArray();

		// Cloned so that doc stays whole for the truncated case. The byte at offset 4 becomes
		// 0x7F, which read must refuse as a tag it does not know.
		byte[] unknownTag = doc.clone();
		unknownTag[4] = 0x7F;
		try {
			XPathWVMessage.read(new ByteArrayInputStream(unknownTag));
			fail("unknown tag read");
		} catch (WVMessageException e) {
			// refused
		}
		try {
			// Dropping the last three bytes leaves a document whose end never arrives. read must
			// report that as EOFException, the same signal as a stream that ends between
			// documents.
			XPathWVMessage.read(new ByteArrayInputStream(Arrays.copyOf(doc, doc.length - 3)));
			fail("a cut document read");
		} catch (EOFException e) {
			// refused
		}
		// a value of the wrong kind: text where the code is an opaque integer
		out.reset();
		// The code is given as the String "200", so the writer stores text. The reader expects an
		// integer at RESULT_CODE and must refuse the text instead of converting it.
		message(XPathWVMessage.RESULT_CODE, "200").write(out);
		try {
			XPathWVMessage.read(new ByteArrayInputStream(out.toByteArray()));
			fail("text read as a code");
		} catch (WVMessageException e) {
			// refused
		}
	}

	/** The gateway login sends the MD5 of the password: every padding case matches the JDK's. */
	@Test
	public void md5DigestMatchesTheStandard() throws Exception {
		// The buffer is sized by getBlockLength, and the whole buffer is formatted as one unsigned
		// number, padded to 32 hex digits.
		byte[] abc = new byte[MD5Digest.getBlockLength()];
		MD5Digest digest = new MD5Digest();
		digest.updateRange("abc".getBytes("UTF-8"), 0, 3);
		digest.finishDigest(abc, 0);
		// The expected value is the well-known MD5 of the three bytes "abc".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", String.format("%032x", new java.math.BigInteger(1, abc)));

		// Lengths 0 to 199 cover empty input, more than three 64-byte blocks and the padding edge.
		// At length mod 64 = 55, the 0x80 marker and the 8-byte length still fit in the last
		// block; at 56 a whole extra block is needed.
		for (int length = 0; length < 200; length++) {
			byte[] input = new byte[length];
			for (int i = 0; i < length; i++) {
				// The fill varies with both position and length: length 3 gives the bytes 3, 40,
				// 77, and the first byte differs for every length under 256.
				input[i] = (byte) (i * 37 + length);
			}
			byte[] result = new byte[16];
			digest.updateRange(input, 0, length); // the digest is used again after finishDigest
			digest.finishDigest(result, 0);
			// Each result must equal a fresh JDK digest, so finishDigest must reset the state;
			// bytes left over from one length would change every later result.
			assertArrayEquals("length " + length, MessageDigest.getInstance("MD5").digest(input), result);
		}
	}
}
