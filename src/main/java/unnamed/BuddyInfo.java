package unnamed;

public final
    class BuddyInfo
{
    public String   key, value;
    public boolean  enabled;
    
    /**
     * Shows value when it is set, otherwise falls back to key.
     */
    public final String toString()
    {
        return( null == value ? key : value );
    }
}
