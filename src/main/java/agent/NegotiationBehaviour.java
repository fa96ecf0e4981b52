/*
 * Runs the seller side of a price negotiation over a pool of resource units, with one blocking
 * receive per cycle. A REQUEST reserves units, quotes a price and stores an AskerInfo in the
 * agent's askers table under the reservation id. Each later PROPOSE renews that reservation and
 * then accepts it, counters it or rejects it. Accepting commits the reservation for the asker's
 * requested duration. Any rejection retracts the reservation, which returns its units to the pool,
 * and drops the table entry. Every message content is a list of comma-separated integers with the
 * reservation id first.
 */
package agent;

import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import reservationManager.ReservationManager;

class NegotiationBehaviour extends CyclicBehaviour
{
    private ResourceManager myAgent;
    public NegotiationBehaviour(ResourceManager resourceManager) 
    { 
	super(resourceManager);
	myAgent = resourceManager;
    }
    
    /**
     * Retracting stops the reservation's clearing timer, which returns its units and deletes it.
     * retractReservation catches the case of an id that has already expired, so the reply is still
     * sent.
     */
    private void rejectProposal(ACLMessage msg) 
    {
	ACLMessage reply = msg.createReply();
	String content[] = msg.getContent().split(",");
	int reservationId = Integer.parseInt(content[0]);
	reply.setPerformative(ACLMessage.REJECT_PROPOSAL);
	reply.setContent(Integer.toString(reservationId));
	/* Retract the reservation */
	myAgent.getReservator().retractReservation(reservationId);
	try
	{
	    myAgent.getAskersDB().remove(new Integer(reservationId));
	}catch(Exception e){}
	System.out.println("send REJECT_PROPOSAL("+reservationId+") to " + 
			   msg.getSender().getName());
	myAgent.send(reply);	
	    
    }
    

    /**
     * Only ids still present in the askers table can be accepted. commitReservation restarts the
     * clearing timer with a delay of asker.time seconds and marks it in use, so later renewals no
     * longer reset it and the units are freed when that period ends. If the reservation has
     * already expired, commitReservation returns false and the proposal is rejected instead.
     */
    private void acceptProposal(ACLMessage msg) 
    {
	ACLMessage reply = msg.createReply();
	String content[] = msg.getContent().split(",");
	int reservationId = Integer.parseInt(content[0]);
	AskerInfo asker = (AskerInfo)myAgent.getAskersDB().get(new Integer(reservationId));
	if (asker == null)
	{
	    rejectProposal(msg);
	    return;
	}
	reply.setContent(Integer.toString(reservationId));
	if (myAgent.getReservator().commitReservation(reservationId, asker.time))
	{
	    /* reservation has been commited */
	    reply.setPerformative(ACLMessage.ACCEPT_PROPOSAL);
	    System.out.println("send ACCEPT_PROPOSAL("+ reservationId +") to " + 
			       msg.getSender().getName());
	    myAgent.send(reply);	    
	}
	else
	{
	    rejectProposal(msg);
	}
    }

    /**
     * A REJECT_PROPOSAL from the asker is answered with our own REJECT_PROPOSAL, and sending it
     * also frees the reservation.
     */
    private void rejectHandler(ACLMessage msg) 
    {
	String content[] = msg.getContent().split(",");
	int reservationId = Integer.parseInt(content[0]);
	System.out.println("got REJECT_PROPOSAL("+msg.getContent()+") from " + 
			   msg.getSender().getName());
	rejectProposal(msg);  
    }


    /**
     * Used for content that cannot be parsed; the NOT_UNDERSTOOD reply carries no content.
     */
    private void defaultHandler(ACLMessage msg) 
    {
	ACLMessage reply = msg.createReply();
	reply.setPerformative(ACLMessage.NOT_UNDERSTOOD);
	System.out.println("got TYPE="+msg.getPerformative()+
			   " content='"+msg.getContent()+
			   "' from "+msg.getSender().getName());

	System.out.println("send NOT_UNDERSTOOD to "+msg.getSender().getName());
	myAgent.send(reply);
    }

    private void acceptHandler(ACLMessage msg) 
    {	
	String content[] = msg.getContent().split(",");
	int reservationId = Integer.parseInt(content[0]);
	System.out.println("got ACCEPT_PROPOSAL("+msg.getContent()+") from " + 
			   msg.getSender().getName());
	acceptProposal(msg);  
    }


    /**
     * Expects the content 'amount,howLong'; howLong is later used as seconds by commitReservation.
     * Missing or non-numeric fields fall through to NOT_UNDERSTOOD.
     */
    private void requestHandler(ACLMessage msg) 
    {	
	int amount = 0;
	int howLong = 0;
	try
	{
	    String content[] = msg.getContent().split(",");
	    amount = Integer.parseInt(content[0]);
	    howLong = Integer.parseInt(content[1]);
	}catch(Exception e)
	{
	    defaultHandler(msg);
	    return;
	}
	ACLMessage reply = msg.createReply();

	/* Reserve the received value. If amount is more than the available
	   resource, reservationID==-1 */
	System.out.println("got REQUEST("+msg.getContent()+") from " + 
			   msg.getSender().getName());

	ReservationManager reservator = myAgent.getReservator();
	// The reservation count and the free amount are read before reserving, so the price reflects
	// the pool as it was before this request.
	int nReservations = reservator.getNumReservations();
	int availableResource = reservator.getAvailableResource();
	// Returns -1 when the amount is negative or larger than what remains.
	int reservationID =  reservator.reserveResource(amount);

	if (reservationID > -1)
	{
	    reply.setPerformative(ACLMessage.INFORM);
	    /* A formula to calculate the CURRENT cost. The more reservations we have, the higher the price */
	    float basePrice = myAgent.getMinPricePerUnit()*amount;
	    // Example: 10 units at a minimum of 100 give 1000, and 1.3 times that is 1300. With 4
	    // earlier reservations the price becomes 1339. If less than 30% of the managed total was
	    // free, it becomes 1405.95, which is quoted as 1406.
	    basePrice *= 1.3;
	    if (nReservations > 3) basePrice*=1.03;
	    if (nReservations > 5) basePrice*=1.03;
	    if (nReservations > 10) basePrice*=1.03;
	    if (((float)availableResource/(float)(myAgent.managedResorcesAmount)) < 0.3) basePrice*=1.05;

	    // The new entry starts with hisLastPrice -1 and one proposal counted, which is this quote.
	    AskerInfo tuple = new AskerInfo (msg.getSender(), reservationID, howLong, Math.round(basePrice));
	    reply.setContent(Integer.toString(tuple.reservationId)+","+ Integer.toString(tuple.myLastPrice));
	    myAgent.getAskersDB().put(new Integer(reservationID), tuple);
	}
	else
	{   /* Not enough resources */
	    reply.setPerformative(ACLMessage.REFUSE);
	    System.out.println("sending REFUSE to " + msg.getSender().getName());
	}
	System.out.println("sending INFORM("+reply.getContent()+") to " + 
			   msg.getSender().getName());
	myAgent.send(reply);
    }

    /**
     * Recording both prices and counting the proposal here is what lets the next PROPOSE be
     * compared with this round.
     */
    protected void sendProposal(ACLMessage msg, AskerInfo tuple, int hisPrice, int myNewPrice)
    {
	ACLMessage reply = msg.createReply();
	tuple.myLastPrice = myNewPrice;
	tuple.hisLastPrice = hisPrice;
	tuple.myNumProposals++;
	reply.setPerformative(ACLMessage.PROPOSE);
	reply.setContent(Integer.toString(tuple.reservationId)+","+Integer.toString(myNewPrice));
	System.out.println("sent PROPOSE("+reply.getContent()+") to " + 
			   msg.getSender().getName());
	myAgent.send(reply);    
    }

    private void proposeHandler(ACLMessage msg) 
    {	
	int reservationId = 0;
	int currPrice = 0;
	try
	{
	    String[] content = msg.getContent().split(",");
	    reservationId = Integer.parseInt(content[0]);
	    currPrice = Integer.parseInt(content[1]); 
	}catch(Exception e)
	{
	    defaultHandler(msg);
	    return;
	}	
	System.out.println("got PROPOSE("+msg.getContent()+") from " + 
			   msg.getSender().getName());
	
	AskerInfo tuple = (AskerInfo)myAgent.getAskersDB().get(new Integer(reservationId));
	float myNewPrice = 0;
	if (tuple == null)
	{
	    rejectProposal(msg);
	    return;
	}
	// Each valid PROPOSE restarts the reservation's clearing timer, which keeps it alive while
	// bargaining continues. A reservation that has already timed out ends the negotiation.
	if (!myAgent.getReservator().renewReservation(reservationId))
	{
	    /* reservation allready expired */
	    rejectProposal(msg);
	    return;
	}

	// An offer lower than his previous one ends the talks. On his first offer hisLastPrice is -1,
	// so any non-negative offer passes this check.
	if (currPrice < tuple.hisLastPrice)
	{
	    rejectProposal(msg);
	    return;
	}
       
	// For his first offer, we accept anything at 93% of our quote or more, and otherwise cut our
	// price by 5%. With a quote of 1300, an offer of 1209 or more is accepted, and an offer of
	// 1100 gets a counter of 1235.
	if (tuple.hisLastPrice == -1)
	{
	    /* his first proposal */
	    if (currPrice >= (tuple.myLastPrice*0.93f))
	    {
		System.out.println("His first proposal is high enough");
		acceptProposal(msg);    
	    }
	    else
	    {
		myNewPrice = tuple.myLastPrice * 0.95f;
		sendProposal(msg, tuple, currPrice, Math.round(myNewPrice));   	
	    }
	    return;
	}


	// The sum is halved in integer arithmetic before it is widened, so 1235 and 1100 give 1167,
	// not 1167.5.
	float agreePoint = (tuple.myLastPrice + tuple.hisLastPrice)/2;
	/* make sure that we don't get lower than the min price per unit */
	float minimalPrice = (float)myAgent.getReservator().getReservation(reservationId)* 
	    (float)myAgent.getMinPricePerUnit();
	float aiming = 0;
	try
	{
	    // The target is the larger of the midpoint and the floor, where the floor is the reserved
	    // units times the minimum unit price (10 × 100 = 1000). If the reservation has vanished,
	    // getReservation returns -1 and the floor becomes negative.
	    aiming = Math.max(minimalPrice, agreePoint);
	}
	catch(Exception ex)
	{
	    rejectProposal(msg);
	    return;
	}
	System.out.println("agreePoint=" + agreePoint + ". aiming=" + aiming);	
	// myNumProposals > 1 means we have already countered at least once. With a target of 1167, an
	// offer above 1108.65 that also reaches the floor is accepted.
	if (currPrice > (aiming * 0.95 ) && currPrice >= minimalPrice && tuple.myNumProposals>1)
	{
	    System.out.println("price is close enough to the aiming");
	    acceptProposal(msg);
	    return;
	}
	else if (tuple.myNumProposals > 10)
	{
	    System.out.println("more than 10 proposals");

	    try
	    {
		// After more than ten of our proposals we stop countering and decide on the floor alone.
		if (currPrice >= (float)myAgent.getReservator().getReservation(reservationId)*(float)myAgent.getMinPricePerUnit())
		    {
			System.out.println("price is more than the minimal");
			acceptProposal(msg);
		    }
		else
		{
		    System.out.println("price is less than the minimal");
		    rejectProposal(msg);
		}
	    }
	    catch(Exception ex)
	    {
		rejectProposal(msg);
	    }
	    return;
	}
	/* The proposal is not yet good enough so calculate a new price */
	float hisStep = (currPrice - tuple.hisLastPrice)/
	    ((float)aiming - (float)tuple.hisLastPrice);
	System.out.println("hisStep=" + hisStep);	
	// hisStep is the share of the gap between his last offer and the target that his new offer
	// covers, and we concede the same share of our own gap to the target. Example: our last price
	// is 1235, his last offer is 1100, the target is 1167 and his new offer is 1105. Then hisStep
	// = 5/67 ≈ 0.075, so our price drops by 68 × 0.075 ≈ 5.1, to 1230.
	myNewPrice = tuple.myLastPrice - ((tuple.myLastPrice - aiming)*hisStep);
	sendProposal(msg, tuple, currPrice, Math.round(myNewPrice));   	
    }

    /* This function is called every time the agent gets a new msg */
    public void action() 
    {	
    	MessageTemplate t1 = MessageTemplate.or(
					MessageTemplate.MatchPerformative(ACLMessage.REQUEST),
					MessageTemplate.MatchPerformative(ACLMessage.PROPOSE));
	MessageTemplate t2 = MessageTemplate.or(			   
					MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL),
					MessageTemplate.MatchPerformative(ACLMessage.REJECT_PROPOSAL));
	MessageTemplate template = MessageTemplate.or(t1, t2);
	// Blocks the agent's thread until one of the four listed performatives arrives; other messages
	// stay queued.
	ACLMessage msg = myAgent.blockingReceive(template);
	switch (msg.getPerformative()) {
	case ACLMessage.REQUEST: 
	    requestHandler(msg);
	    break;
	case ACLMessage.PROPOSE:
	    proposeHandler(msg);
	    break;
	case ACLMessage.ACCEPT_PROPOSAL:
	    acceptHandler(msg);
	    break;
	case ACLMessage.REJECT_PROPOSAL:
	    rejectHandler(msg);
	    break;
	default: 
	    defaultHandler(msg);
	}
	
	
        System.out.println("availableResource = " + myAgent.getReservator().getAvailableResource()+ "\n");
    }
}
