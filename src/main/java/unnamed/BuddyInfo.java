package unnamed;

public final
    class BuddyInfo
{
    public String   alias, value;
    public boolean  enabled;
    /** The BlockList flag of a presence, null when the presence has none. */
    public Boolean  blocked;
    
    /**
     * Shows value when it is set, otherwise falls back to the alias.
     */
    public final String toString()
    {
        return( null == value ? alias : value );
    }
}
