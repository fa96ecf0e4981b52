package reservationManager;

/**
 * This is the data stored in the database for each identifier
 @see clearingTimer	
 */
class DBEntry
{
    /** the resource amount resourved for the identifier */
    public int data;
    /**
     * The constructor
     *
     * @param data the resource amount resourved for the identifier 
     * @param timer the timer usd to clear the resevation once expired
     */
    public DBEntry(int data, clearingTimer timer)
	{
	    this.data = data;
	    this.timer = timer;	    
	}
    /**
     * Stopping this timer returns data to the Resource and removes the entry.
     */
    public clearingTimer timer = null;
}
