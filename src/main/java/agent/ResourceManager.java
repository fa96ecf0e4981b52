/*
 * A JADE agent that owns a pool of resource units and sells reservations of it. setup reads the
 * pool size, the minimum unit price and the resource name from its arguments. It then registers a
 * 'ResourceManager' service with the directory facilitator, giving the resource name as ownership,
 * and adds the negotiation behaviour. That behaviour reaches the pool, the price floor and the
 * askers table through the getters.
 */
package agent;

import jade.core.Agent;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

import java.util.Hashtable;

import reservationManager.ReservationManager;

public class ResourceManager extends Agent 
{ 
    private ReservationManager reservator=null;
    /**
     * Maps Integer reservation ids to AskerInfo records; the negotiation behaviour fills and
     * empties it.
     */
    private Hashtable askersDB = new  Hashtable();
    private int minPricePerUnit = 100;
    /**
     * Total units managed; the pricing formula uses it as the denominator when it checks how much
     * of the pool is free.
     */
    public int managedResorcesAmount = 1000;
    
    public ResourceManager()
    {
	// Builds a default 1000-unit pool so that the reservator exists even when setup's arguments
	// are missing.
	reservator = new ReservationManager(managedResorcesAmount);
    }
    protected void setup() 
    {
	Object[] args = this.getArguments();
	String resourceName = "Dummy Resource";
	try
	    {
		// Arguments are parsed in order, and a failure stops at that point. For example, a valid
		// amount with a bad price keeps the new pool and the default price of 100.
		managedResorcesAmount = Integer.parseInt((String)args[0]);
		reservator = new ReservationManager(managedResorcesAmount);
		minPricePerUnit = Integer.parseInt((String)args[1]);
		resourceName = (String)args[2];
	    }
	catch(Exception e)
	    {
		System.out.println("Couldnt retrieve params, using the default values");
		System.out.println("The format that should be given for jade.Boot is:");
		System.out.println("agent.ResourceManager(ResorcesAmount,minPricePerUnit,resourceName)");
		System.out.println("for example: agent.ResourceManager(1000,100,balls)");
	    }
	System.out.println("We have "+reservator.getAvailableResource() + " units of " + resourceName + ".");
	System.out.println("Minimal accepted price per unit is " + minPricePerUnit);

	/********** JADE registration with the DF ****************************/
	DFAgentDescription dfd = new DFAgentDescription();
	ServiceDescription sd  = new ServiceDescription();
	sd.setType( "ResourceManager" );
	sd.setName(this.getName());
	sd.setOwnership(resourceName);
	dfd.setName(getAID());
	dfd.addServices(sd);

	try 
	{  
	    DFService.register(this, dfd );  
	}
	catch (FIPAException e) 
	{
	    System.err.println(getLocalName()+" registration with DF "+
			       "unsucceeded. Reason: "+e.getMessage());
	    doDelete();
	}
	addBehaviour(new NegotiationBehaviour(this));
    }
    
    
    public ReservationManager getReservator() 
    {
	return reservator;
    }

    public int getMinPricePerUnit()
    {
	return minPricePerUnit;
    }

   
    public Hashtable getAskersDB() 
    {
	return askersDB;
    }

  
}
