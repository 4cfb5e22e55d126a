/*
 * Holds one contact of an account: its user name, display name, status label, blocked flag and
 * chat history, and picks the icons and text the contact list shows for it. Status is kept as a
 * display label. The arrays of keys, labels and icon paths share indexes, so statusLabel and
 * statusKey translate between protocol key and label by position, and any value not found maps to
 * index 0.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Buddy
{
    public static final String[] statusKeys = { "IM_OFFLINE", "AVAILABLE", "NOT_AVAILABLE", "AWAY", "OTHER",
            "AUDIO_CALL",
            "ANXIOUS", "BORED" };
    public static final String[] statusLabels = {StringTable.getString(75),
                                                 StringTable.getString(76),
                                                 StringTable.getString(77),
                                                 StringTable.getString(78),
                                                 StringTable.getString(79),
                                                 StringTable.getString(80),
                                                 StringTable.getString(81),
                                                 StringTable.getString(82)};
    public static final String[] statusIconPaths = { "/offline.png", "/online.png", "/busy.png", "/away.png",
            "/away.png", "/busy.png", "/away.png", "/away.png" };
    /**
     * Filled in by the static block; a slot whose image fails to load stays null.
     */
    public static final Image[] statusIcons = new Image[statusLabels.length];

    private static Image messagesIcon;
    private static Image noMessagesIcon;
    private static Image blockedIcon;

    static
    {
        try
        {
            messagesIcon = Image.createImage("/messages.png");
            noMessagesIcon = Image.createImage("/nomessages.png");
            blockedIcon = Image.createImage("/blocked.png");
        }
        catch (Exception e)
        {
        }

        // Each status icon is loaded in its own try, so one missing file leaves only that slot
        // empty and the rest still load.
        for (int i = 0; i < statusLabels.length; i++)
        {
            try
            {
                statusIcons[i] = Image.createImage(statusIconPaths[i]);
            }
            catch (Exception e)
            {
            }
        }
    }

    public String username;
    public String displayName;

    public String statusName;

    public boolean blocked;
    public Account account;
    public ChatHistory conversation;

    public Buddy(Account account, String username)
    {
        this.account = account;
        this.username = username;
        conversation = new ChatHistory(this);
    }

    public final Image getIcon()
    {
        if (blocked)
        {
            return blockedIcon;
        }
        // statusName holds a label, not a key; a null or unknown label gives index 0, the offline
        // icon.
        return statusIcons[indexOfValue(statusLabels, statusName)];
    }

    public final Image getMessageIcon()
    {
        if (conversation.hasNew)
        {
            return messagesIcon;
        }
        return noMessagesIcon;
    }

    public final String toString()
    {
        if (displayName == null)
        {
            return getShortName();
        }

        // Names over 28 characters are cut to 25 plus three dots, so the result is at most 28
        // long; a 30-character name becomes 28.
        if (displayName.length() > 28)
        {
            return displayName.substring(0, 25) + "...";
        }

        return displayName;
    }

    public final String getShortName()
    {
        if (username != null)
        {
            // Drops everything up to the first colon, so "wv:alice" gives "alice"; with no colon
            // indexOf gives -1 and the whole name is returned.
            return username.substring(username.indexOf(":") + 1);
        }
        else
        {
            return "???";
        }
    }

    public static String statusLabel(String value)
    {
        return statusLabels[indexOfValue(statusKeys, value)];
    }

    public static String statusKey(String value)
    {
        return statusKeys[indexOfValue(statusLabels, value)];
    }

    /**
     * Linear search by equals; returns 0 both for null and for a value not in the array, so
     * callers can't tell a miss from a match at index 0.
     */
    public static int indexOfValue(String[] values, String value)
    {
        if (value == null)
        {
            return 0;
        }

        for (int i = 0; i < values.length; i++)
        {
            if (value.equals(values[i]))
            {
                return i;
            }
        }

        // Failed to identify it in the list
        return 0;
    }
}
