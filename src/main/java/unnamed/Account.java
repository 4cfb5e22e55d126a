/*
 * Holds one chat account's login fields, protocol index, buddy list and status text, and draws one
 * small icon per protocol once, when the class loads. The protocol number indexes displayNames,
 * icons and protocolIds in parallel, so getId, toString, getName and getIcon all need it within
 * 0..3. connect and fetchList do not call the WVChatClient until both username and password are
 * non-empty. Both write their progress, or the exception message, into status.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final
    class Account
{
    /**
     * Each label is looked up once, at class load, from StringTable; the STATE_ aliases below
     * point at these same String objects.
     */
    public static final String
        LABEL_LOGIN             = StringTable.getString(75);

    public static final String
        LABEL_PASSWORD          = StringTable.getString(76);

    public static final String
        STATUS_CONNECTING       = StringTable.getString(83);

    public static final String
        LABEL_DONE              = StringTable.getString(84);

    public static final String
        STATUS_SENDING          = StringTable.getString(85);

    public static final String
        LABEL_FAILED            = StringTable.getString(86);

    public static final String
        LABEL_OFFLINE           = StringTable.getString(87);

    public static final String
        ERROR_MISSING_FIELDS    = StringTable.getString(88);

    public static final String
        LABEL_ERROR             = StringTable.getString(89);

    // Connection states shown for an account and compared by identity
    public static final String
        STATE_CONNECTING        = STATUS_CONNECTING;

    public static final String
        STATE_ONLINE            = LABEL_DONE;

    public static final String
        STATE_LOGGING_OUT       = STATUS_SENDING;

    public static final String
        STATE_TIMED_OUT         = LABEL_FAILED;

    public static final String
        STATE_OFFLINE           = LABEL_OFFLINE;

    public static final String
        STATE_DISCONNECTED      = LABEL_OFFLINE;

    public static final String
        STATE_ERROR             = LABEL_ERROR;

    /**
     * displayNames, icons and protocolIds share the protocol index, so an entry added to one needs
     * matching entries in the others; the static block sizes icons from displayNames.length.
     */
    public static final String[]
        displayNames = { "MSN", "YAHOO!", "ICQ", "AIM" };

    public static final Image[]
        icons;

    public static final String[] protocolIds =
    {
        "MSN",
        "Yahoo",
        "AIM",
        "AIM",
    };

    public String
        username,
        password;

    /**
     * status starts as ERROR_MISSING_FIELDS, which fits a new account whose username and password
     * are still empty.
     */
    public String
        status = ERROR_MISSING_FIELDS,
        statusDetail;

    public int
        protocol;

    public Vector
        buddies;

    /**
     * Set by connect from System.currentTimeMillis just before login is sent; nothing else here
     * writes it.
     */
    public long
        lastTime;

    // builds a 12x12 gradient icon for each protocol
    static
    {
        icons = new Image[displayNames.length];

        // Each row belongs to the protocol with the same index and holds a red, green, blue triple
        // in 0..255: fromColors is the top-left colour and toColors the colour the gradient moves
        // toward.
        final int
            fromColors[][] =
            {
                { 0x10, 0xd4, 0x10 },
                { 0xff, 0x20, 0x00 },
                { 0xff, 0xd4, 0x00 },
                { 0x00, 0x20, 0xff },
            },
            toColors[][] =
            {
                { 0xe8, 0xff, 0xe8 },
                { 0xff, 0xc8, 0xc8 },
                { 0xff, 0xd4, 0xc8 },
                { 0xac, 0xc8, 0xff },
            };

        for( int
            index = 0; index < displayNames.length; index++ )
        {
            final Graphics  graphics;

            final Image
                icon = Image.createImage( 12, 12 );

            graphics    = icon.getGraphics();

            int
                red     = fromColors[ index ][ 0 ],
                green   = fromColors[ index ][ 1 ],
                blue    = fromColors[ index ][ 2 ];

            // Each pass paints an L with its corner at (offset, offset), one line to the right
            // edge and one down. Later passes overwrite the inner area, so pixel (x, y) ends with
            // the colour of step min(x, y).
            for( int
                offset = 0; offset < 12; offset++ )
            {
                graphics.setColor( red, green, blue );

                graphics.drawLine( offset, offset, 12, offset );
                graphics.drawLine( offset, offset, offset, 12 );

                // The step uses truncating integer division, so the last line stops short of
                // toColors. For protocol 0, red moves by (0xe8 - 0x10) / 12 = 18 per line, from 16
                // up to 16 + 11 * 18 = 214.
                red             += ( toColors[ index ][ 0 ] - fromColors[ index ][ 0 ]) / 12;
                green           += ( toColors[ index ][ 1 ] - fromColors[ index ][ 1 ]) / 12;
                blue            += ( toColors[ index ][ 2 ] - fromColors[ index ][ 2 ]) / 12;
            }

            // A grey one-pixel border is painted over the gradient at rows and columns 0 and 11.
            graphics.setColor( 0x80, 0x80, 0x80 );

            graphics.drawRect( 0, 0, 11, 11 );

            // Image.createImage(Image) returns an immutable copy, so the stored icon can no longer
            // be drawn on.
            icons[ index ] = Image.createImage( icon );
        }
    }

    public Account( final int protocol )
    {
        // Both start as empty strings, not null, so the equals checks in connect and fetchList work
        // before anything is typed.
        username     =
        password    = "";

        this.protocol   = protocol;

        buddies         = new Vector();
    }

    /**
     * If a field is empty it returns without touching connection. Otherwise it stamps lastTime,
     * clears statusDetail and logs in with the "protocol:username" id. If login throws, the
     * exception message replaces STATUS_CONNECTING in status.
     */
    public final void connect( final WVChatClient connection )
    {
        if( username.equals( "" ) || password.equals( "" ))
        {
            status = ERROR_MISSING_FIELDS;

            return;
        }

        lastTime        = System.currentTimeMillis();

        status          = STATUS_CONNECTING;
        statusDetail    = "";

        try
        {
            connection.login( getId(), password );
        }
        catch( Exception e )
        {
            status = e.getMessage();
        }
    }

    // Sends this account's logout: the contact list's "Log out" item for the account calls it.
    public final void fetchList( final WVChatClient connection )
    {
        if( username.equals( "" ) || password.equals( "" ))
        {
            status = ERROR_MISSING_FIELDS;

            return;
        }

        // Status moves to STATUS_SENDING before the call; if logout throws, the exception message
        // takes its place.
        status          = STATUS_SENDING;
        statusDetail    = "";

        try
        {
            connection.logout( getId());
        }
        catch( Exception e )
        {
            status = e.getMessage();
        }
    }
    
    /**
     * With protocol 1 and username "user1" this gives "Yahoo:user1". A protocol outside 0..3
     * throws ArrayIndexOutOfBoundsException here and in toString, getName and getIcon.
     */
    public final String getId()
    {
        return( protocolIds[ protocol ] + ":" + username );
    }
    
    /**
     * Returns the same display name as getName.
     */
    public final String toString()
    {
        return( displayNames[ protocol ]);
    }
    
    public final Image getIcon()
    {
        return( icons[ protocol ]);
    }
    
    public final String getName()
    {
        return( displayNames[protocol]);
    }
    
    /**
     * Scans in insertion order and returns the first buddy whose username equals name, or null if
     * there is none. Every element must be a Buddy, or the cast throws ClassCastException.
     */
    public final Buddy findBuddy(String name)
    {
        for (int xI = 0; xI < buddies.size(); xI++)
        {
            Buddy xBuddy = (Buddy)buddies.elementAt(xI);
            
            if (xBuddy.username.equals(name))
                return xBuddy;
        }

        return null;
    }
}
