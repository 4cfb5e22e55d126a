package org.xmlpull.v1;

import unnamed.ParserPosition;

/**
 * XML Pull exception.
 * This is the exception class for XML Pull Parser.
 */


public class XmlPullParserException extends Exception
{
    public Throwable a;

    /**
     *  Creates a new XML Pull exception.
     */

	public XmlPullParserException(String message,ParserPosition position,
			Throwable cause)
	{
		// The message joins the optional parts, each skipped when null, e.g. "bad tag (position:3)
		// caused by: x".
		super((message == null ? "" : message+" ")
				+ (position == null ? "" : "(position:"+position.getPosition()+") ")
				+ (cause == null ? "" : "caused by: " + cause));
        this.a = cause;
	}


    @Override
    public void printStackTrace () {
        if (a == null) {
            super.printStackTrace();
        } else {
            synchronized(System.err) {
                System.err.println (super.getMessage () + "; nested exception is:");
                a.printStackTrace ();
            }
        }
    }

}
