package com.mirarel.chat.common.wv;

import java.io.IOException;

import unnamed.BaseSerializer;
import unnamed.WapTokens;

/**
 * WBXML serializer that registers the token pages used by XPathWVMessage; pages 11 and 12 go in as
 * tag and attribute pages.
 */
public class WVSerializer extends BaseSerializer
{
	// 
	// Constructor
	// 
	public WVSerializer()
	{
		// Code pages 0 to 10 are registered in order, so a page number written to the stream
		// matches the WapTokens array of the same index.
		addTokens(0, WapTokens.tokenPage0);
		addTokens(1, WapTokens.tokenPage1);
		addTokens(2, WapTokens.tokenPage2);
		addTokens(3, WapTokens.tokenPage3);
		addTokens(4, WapTokens.tokenPage4);
		addTokens(5, WapTokens.tokenPage5);
		addTokens(6, WapTokens.tokenPage6);
		addTokens(7, WapTokens.tokenPage7);
		addTokens(8, WapTokens.tokenPage8);
		addTokens(9, WapTokens.tokenPage9);
		addTokens(10, WapTokens.tokenPage10);
		addTagPage(0, WapTokens.tokenPage11); 
		addAttributePage(0, WapTokens.tokenPage12); 

	}

	public final void reset()
		throws IOException
	{
		// Sets the inherited serializer state directly; write() calls this after start() and
		// before the first tag.
		state = 17;
	}

	/**
	 * Writes a WAP extension to the output stream.
	 *
	 * @param token a WBXML extension token or the OPAQUE token.
	 * @param obj The data associated with the extension.
	 *
	 * @exception IOException If there is a communication error
	 * with the output device.
	 * @exception IllegalArgumentException If the extension token is
	 * not valid.
	 */

	public final void writeValue(int token, Object obj)
		throws IOException, IllegalArgumentException
	{
		// The value is written as its own token, so beginValue runs before the token byte goes
		// out.
		beginValue(false);
		out.write(token);

		switch (token)
		{
			case 64 : // EXT_I_0
			case 65 : // EXT_I_1
			case 66 : // EXT_I_2
			{
				writeString(out, (String) obj);
			}
			break;
			case 128 : // EXT_T_0
			{
				// EXT_T_0 writes one byte, so only the low 8 bits of the Integer are kept; 44 and
				// 11, the boolean codes, both fit.
				out.write(((Integer) obj).intValue());
			}

			break;
			case 129 : // EXT_T_1
			case 130 : // EXT_T_2
			{
				writeInt(out, ((Integer) obj).intValue());
			}
			break;
			case 195 : // OPAQUE
			{
				byte[] data = (byte[]) obj;

				// The length goes out as a single byte, so only the low 8 bits of an array length
				// are written; intToBytes always gives 4.
				out.write(data.length);
				out.write(data);
			}
			break;
			// These extension tokens carry no data after the token byte, so obj is ignored.
			case 192 : // EXT_0
			case 193 : // EXT_1
			case 194 : // EXT_2
			break;
			default :
			throw new IllegalArgumentException(
				"Unknown WAP Extension: " + token);
		}
	}

}
