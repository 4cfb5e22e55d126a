/*
 * Checked exception that XPathWVMessage.read throws when message data cannot be parsed.
 */
package com.mirarel.chat.common.wv;

public class WVMessageException extends Exception
{	// 
	// Constructors
	// 
	public WVMessageException ()
	{
	}
	public WVMessageException (String s)
	{	super ( s );
	}
}
