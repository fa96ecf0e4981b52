package reservationManager;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.Timer;

/**
 * This is a special timer objects which clears data from a dictionary after a timeout occurs
 * This is needed in order to implement a stub system.
 */

public class clearingTimer extends Timer
{

    /* define the default delay */
    private static int delay = 40000; //milliseconds

    /* the object holding the reservation */
    private Dictionary dict;
    /* The key of the data which will be cleared  */
    private Object key;
    private Resource resource;
    /* this will be true if the reservation is used */
    private boolean isUsing = false;

    /**
     * This is timer's class constructor
     *
     * @param dict a dictionary object storing the reservations
     * @param key the key under which the reservartion is stored
     * @param resource the resource being reserved
     */
    public clearingTimer(Dictionary dict, Object key, Resource resource)
    {
	// With a 40000 ms delay, an untouched reservation expires after 40 seconds. The listener is
	// added below.
	super(delay,null); //not using the ActionListener inside Timer class
	this.key = key;
	this.resource = resource;
	this.dict = dict;

	//add ActionListener
        addActionListener(new MyListener(this));	
    }

    /* This function is invoked if the reservation is used */

    public void setInUse()
    {
	isUsing = true;
    }

    /**
     * This function is overrides the basic stop() function
     * It is called when the timeout occurs or when the user wants
     * to manually remove the reservation
     * @param printMessage indicate whether a messaeg shoud be printed
     */
    public void stop(boolean printMessage)
    {
	// Frees before stopping. A second stop on the same key throws NullPointerException because the
	// entry is already gone.
	int freed = freeResources();
	if (printMessage)
	    if (isUsing)
		System.out.println("Finished using reservation " 
				   + key + ". Freeing "+freed +" resources");
	    else
		System.out.println("reservation " + key + " expired");
	System.out.println("availableResource = " + resource.getAmount() + "\n");
	// Halts the repeating Swing timer, so each reservation is cleared at most once.
	super.stop();
    }

    /**
     * Free the resources reserved under the given ID. 
     */
    public int freeResources()
    {
	DBEntry entry = (DBEntry)dict.get(key);
	// Returns the amount to stock and removes the entry together.
	resource.returnResource(entry.data);
	dict.remove(key);

	return entry.data;
    }

    /**
     * This function is overrides the basic restart() function
     * It is ideal when we want to precommit a reservation 
     * In this case we want to make sure the amount is indeed taken
     * and to set a timeout on the maximal resource holding time
     */
    public void restart()
    {
	// Once committed, restart is ignored, so renewals cannot extend the hold beyond the committed
	// time.
	if (!isUsing)
	    super.restart();
    }
    
    public static void main(String[] args)
    {
	System.out.println("before");
	clearingTimer t = new clearingTimer(new  Hashtable(), new Integer(2), new Resource(100));
	t.start();
	System.out.println("ended");
    }
    
}
