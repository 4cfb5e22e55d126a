package org.xmlpull.v1;

import unnamed.ParserPosition;

/**
 * XML Pull exception.
 * This is the exception class for XML Pull Parser.
 */


public class XmlPullParserException extends Exception
{
    public Throwable detail;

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
        this.detail = cause;
	}


    @Override
    public void printStackTrace () {
        if (detail == null) {
            super.printStackTrace();
        } else {
            synchronized(System.err) {
                System.err.println (super.getMessage () + "; nested exception is:");
                detail.printStackTrace ();
            }
        }
    }

}
