package reservationManager;

import java.util.Hashtable;

/**
 * this is a reservation manager
 * use reserveResource to reserve resources
 * use retractReservation to remove resources which failed 
 */
public class ReservationManager
{
    private Hashtable dict = new Hashtable();

    private Resource resource = null;

    /**
     * Ids start at 1 so that -1 can signal a refused reservation.
     */
    private int reservationID = 1;


    /**
     * This is class constructor. Using it we can define the initial 
     * reservation number,i.e. the maximal resource amount avilable
     * for reservation
     *
     * @param resourceAmmount the initial number of resources avaiavble
     * for reservation
     */
    public ReservationManager(int resourceAmmount)
    {
	resource = new Resource(resourceAmmount);
    }

    /** 
     * Return a unique reservationID which is different for every reservation. This function is 
     * synchronized.
     *
     * @return an integer representing a *unique* reservation ID
     */
    protected synchronized int getReservationID()
    {
	return reservationID++;
    }

    /**
     * Reserver a resource amount. This function is 
     * synchronized.
     *
     * @param howMuch the amount of resource to reserver
     * @return an integer representing the reservation ID. A reservation 
     * ID value of -1  means that there isn't enough resource available for reservation
     */
    public synchronized int reserveResource(int howMuch)
    {
	try
	{
	    // Throws for a negative amount or insufficient stock, and nothing is stored then. Zero is
	    // accepted.
	    resource.useResource(howMuch);
	}
	catch (Exception ex)
	{
	    return -1;
	}
	int id = getReservationID();
	// put starts the expiry timer: 40 seconds unless the reservation is renewed or committed.
	put(new Integer(id), howMuch);
	System.out.println("created reservation of " + howMuch + " with id " + id);
	return id;
    }

    /**
     * Return the number of resources still available for reservation
     *
     * @return an integer representing the number of resources still available for reservation
     */
    public synchronized int getAvailableResource()
    {
	return resource.getAmount();
    }

    /**
     * Retract the reservation with a given ID. This function is 
     * synchronized.
     * @param id an integer representing the reservation ID to retract
     */
    public synchronized void retractReservation(int id)
    {
	try
	{
	    // Frees the amount and removes the entry through the timer. A missing id throws
	    // NullPointerException here.
	    remove(new Integer(id));
	    System.out.println("retracted reservation " + id);
	}
	catch(NullPointerException ex)
	{
	    System.out.println("Couldnt remove " + id + " allready expired");
	}
    }

    /**
     * Commit the reservation with a given ID. This function is 
     * synchronized.
     * @param id an integer representing the reservation ID to commit
     * @param seconds an integer representing the timeout to commint the reservation for
     */
    public synchronized boolean commitReservation(int id, int seconds)
    {
	try
	{
	    DBEntry entry = (DBEntry)dict.get(new Integer(id)); 
	    System.out.println("commited reservation " + id);
	    // Sets a hold of seconds*1000 ms, so 30 gives 30000. restart must come before setInUse,
	    // because restart is ignored once in use. A missing id lands in the catch.
	    entry.timer.setInitialDelay(seconds*1000);
	    entry.timer.restart();
	    /* mark this timer to indicate that this is real usage and not time out */
	    entry.timer.setInUse();	    
	    return true;
	}
	catch (Exception e)
	{
	    System.out.println("Couldnt commit " + id + " allready expired");
	    return false;
	}
    }

    /**
     * Renew the reservation with a given ID. This function is 
     * synchronized.
     * @param id an integer representing the reservation ID a renew for
     */
    public synchronized boolean renewReservation(int id)
    {
	try
	{
	    // Only timers not yet in use restart, so renewing a committed reservation returns true
	    // without extending it.
	    renew(new Integer(id)); 
	    System.out.println("renewed reservation " + id);
	    return true;
	}
	catch(NullPointerException ex)
	{
	    System.out.println("Couldnt renew " + id + " allready expired");
	    return false;
	}
    }

    public synchronized int getReservation(int id)
    {
	// Stays -1 when the id is unknown or already expired.
	int data=-1;
	try
	{
	    DBEntry entry = (DBEntry)dict.get(new Integer(id)); 
	    data = entry.data;
	}
	catch(NullPointerException ex)
	{
	    System.out.println("Couldnt read " + id + " allready expired");
	}
	
	return data;
    }
    /** 
     * This function stores a value in the database. 
     * Thsi function is called by reserveResource and is synchronized.
     * @param key the object repreesenting the key
     * @param data the resource amount resourved for the identifier 
     */
    protected synchronized void put(Object key, int data)
    {
	// The timer gets the shared dict and resource so it can clean up on expiry by itself.
	clearingTimer timer = new clearingTimer(dict, key, resource);

	/* Store th data in the sstructure */
	dict.put(key, new DBEntry(data, timer));
	timer.start();
    }

    /** 
     * This function removes a value from the database.
     * synchronized.
     * @param key the key that is the reservation ID
     */
    protected synchronized void remove(Object key)
    {
	DBEntry entry = (DBEntry)dict.get(key);
	/* Make sure we dont clear it by the timer */
	entry.timer.stop(false);
    }


    
    protected synchronized boolean contains(Object key)
    {
	return dict.containsKey(key);
    }
    
    protected synchronized int get(Object key) throws NullPointerException
    {
	DBEntry entry = (DBEntry)dict.get(key);
	return entry.data;
    }
    
    /** 
     * This function is used to renew a reservation. A renewal restarts the
     * clearing timer so that the reservation wont be cleared from the database.
     * synchronized.
     * @param key the key that is the reservation ID to renew
     */
    protected synchronized void renew(Object key) throws NullPointerException
    {
	DBEntry entry = (DBEntry)dict.get(key);
	/* restart the claering timer */
	entry.timer.restart();
    }
    
    public synchronized int[] getReservations() 
    {
	Object[] tuplesArray = dict.values().toArray();
	int dataArray[] = new int[tuplesArray.length];
	for (int i=0; i<tuplesArray.length; i++)
	    {
		dataArray[i] = ((DBEntry)tuplesArray[i]).data;
	    }
	return dataArray;
    }

    public synchronized int getNumReservations() 
    {
	// Counts every entry, committed or pending.
	return dict.values().toArray().length;
    }

    public static void printDB(ReservationManager db)
    {
	int dataArray[] = db.getReservations();
	System.out.print("[");
	for (int i=0; i<dataArray.length; i++)
	    System.out.print(dataArray[i] + ", ");
	System.out.println("]");
    }

    public static void main(String [] args) 
    {
	ReservationManager db = new ReservationManager(100);

	// put bypasses useResource, so these amounts are never taken from the 100 but are added back
	// on expiry.
	db.put("1", 1);
	printDB(db);	
	db.put("2", 2);
	db.put("3", 3);
	printDB(db);
	printDB(db);
	printDB(db);
	printDB(db);
	printDB(db);
	printDB(db);
    }
}
