package reservationManager;

/**
 * This class represents the managed resource
 */
public class Resource
{
    private int ammount;
    /**
     * This is class constructor. Using it we can define the initial 
     * reservation value
     */
    public Resource(int ammount)
    {
	this.ammount = ammount;
    }

    public synchronized int getAmount()
    {
	return ammount;
    }

    public synchronized void useResource(int howMuch) throws Exception
    {
	// Rejecting negative amounts keeps returnResource the only way stock grows.
	if (howMuch < 0 || ammount < howMuch)
	    throw new Exception();
	ammount -= howMuch;
    }

    public synchronized void returnResource(int howMuch)
    {
	// No upper bound is checked.
	ammount += howMuch;
    }
}
