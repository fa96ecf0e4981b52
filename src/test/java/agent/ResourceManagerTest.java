package agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import jade.core.AID;
import jade.core.Agent;
import jade.core.Profile;
import jade.core.ProfileImpl;
import jade.core.Runtime;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;
import jade.wrapper.AgentController;
import jade.wrapper.ContainerController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs agent.ResourceManager in an in-process JADE main container on 127.0.0.1
 * and talks to it from a plain buyer agent, as another agent of the platform would.
 */
public class ResourceManagerTest
{
    private static ContainerController container;
    /**
     * The buyer has no behaviours, so the test thread itself reads replies with blockingReceive.
     */
    private static Agent buyer = new Agent();
    private static int managers = 0;

    @BeforeClass
    public static void startPlatform() throws Exception
    {
	Profile profile = new ProfileImpl("127.0.0.1", 1199, null);
	profile.setParameter(Profile.LOCAL_HOST, "127.0.0.1");
	// With no message transport, all messages between the buyer and the managers travel inside the
	// process.
	profile.setParameter(Profile.NO_MTP, "true");
	container = Runtime.instance().createMainContainer(profile);
	container.acceptNewAgent("buyer", buyer).start();
    }

    @AfterClass
    public static void stopPlatform() throws Exception
    {
	container.kill();
    }

    private static AID startManager(String... args) throws Exception
    {
	// The pre-increment gives every manager its own local name (rm1, rm2, and so on), because
	// agent names must be unique on the platform.
	AgentController manager = container.createNewAgent("rm" + (++managers), "agent.ResourceManager", args);
	manager.start();
	// getName returns the full platform-qualified name, which is why the AID is built with ISGUID.
	return new AID(manager.getName(), AID.ISGUID);
    }

    private static ACLMessage talk(AID manager, int performative, String content)
    {
	ACLMessage msg = new ACLMessage(performative);
	msg.addReceiver(manager);
	msg.setContent(content);
	buyer.send(msg);
	// MatchSender skips messages from anyone else. After 10 s blockingReceive returns null, and
	// the assertion then fails the test.
	ACLMessage reply = buyer.blockingReceive(MessageTemplate.MatchSender(manager), 10000);
	assertNotNull("no answer to " + content, reply);
	return reply;
    }

    private static String ask(AID manager, int performative, String content, int expected)
    {
	ACLMessage reply = talk(manager, performative, content);
	// Comparing performative names makes a failure read, for example, REFUSE against INFORM
	// instead of two numbers.
	assertEquals(content, ACLMessage.getPerformative(expected), ACLMessage.getPerformative(reply.getPerformative()));
	return reply.getContent();
    }

    /* REQUEST "amount,seconds", expecting INFORM "id,price"; returns the id */
    private static String reserve(AID manager, String request, int price)
    {
	// A reply without a comma makes reply[1] throw, which also fails the test.
	String[] reply = ask(manager, ACLMessage.REQUEST, request, ACLMessage.INFORM).split(",");
	assertEquals(price, Integer.parseInt(reply[1]));
	return reply[0];
    }

    private static void assertRegistered(AID manager, String ownership) throws Exception
    {
	DFAgentDescription template = new DFAgentDescription();
	ServiceDescription sd = new ServiceDescription();
	sd.setType("ResourceManager");
	sd.setOwnership(ownership);
	template.addServices(sd);
	// The DF is polled up to 50 times, 200 ms apart, about 10 s in all, because registration is
	// not instant after start.
	for (int i = 0; i < 50; i++)
	{
	    for (DFAgentDescription found : DFService.search(buyer, template))
		if (manager.equals(found.getName()))
		    return;
	    Thread.sleep(200);
	}
	fail(manager.getName() + " is not registered for " + ownership);
    }

    @Test
    public void registersWithTheDFAndKeepsDefaultsForUnreadableArguments() throws Exception
    {
	assertRegistered(startManager("500", "10", "balls"), "balls");

	// The whole string arrives as a single argument. Judging by the prices, the manager then falls
	// back to 1000 units at 100 each: 1000 × 100 × 1.3 = 130000.
	AID defaults = startManager("1000 100 balls");
	assertRegistered(defaults, "Dummy Resource");
	ask(defaults, ACLMessage.REQUEST, "1001,1", ACLMessage.REFUSE);
	reserve(defaults, "1000,1", 130000);
    }

    @Test
    public void quotesRequestsAndRefusesWhatIsNotLeft() throws Exception
    {
	AID manager = startManager("500", "10", "balls");
	// The quote is units × price × 1.3, so 100 × 10 × 1.3 = 1300.
	reserve(manager, "100,3", 1300);
	reserve(manager, "300,3", 3900);
	/* less than 30% left: 5% more */
	reserve(manager, "50,3", 683);
	// Only 50 units remain, so 51 is refused.
	ask(manager, ACLMessage.REQUEST, "51,3", ACLMessage.REFUSE);
	ask(manager, ACLMessage.REQUEST, "abc", ACLMessage.NOT_UNDERSTOOD);
    }

    @Test
    public void negotiatesByPropose() throws Exception
    {
	AID manager = startManager("500", "10", "balls");
	String first = reserve(manager, "100,60", 1300);
	// A 1210 offer against the 1300 quote is accepted at once, and the reply content is just the
	// id.
	assertEquals(first, ask(manager, ACLMessage.PROPOSE, first + ",1210", ACLMessage.ACCEPT_PROPOSAL));

	String haggled = reserve(manager, "100,60", 1300);
	// The counter to 1000 is 1300 × 0.95 = 1235.
	assertEquals(haggled + ",1235", ask(manager, ACLMessage.PROPOSE, haggled + ",1000", ACLMessage.PROPOSE));
	/* agreePoint (1235+1000)/2 = 1117, his step 50/117 of the way */
	assertEquals(haggled + ",1185", ask(manager, ACLMessage.PROPOSE, haggled + ",1050", ACLMessage.PROPOSE));
	ask(manager, ACLMessage.PROPOSE, haggled + ",1100", ACLMessage.ACCEPT_PROPOSAL);

	String lowered = reserve(manager, "100,60", 1300);
	ask(manager, ACLMessage.PROPOSE, lowered + ",1000", ACLMessage.PROPOSE);
	// A bid below the buyer's previous 1000 ends the haggling with a rejection that carries the
	// id.
	assertEquals(lowered, ask(manager, ACLMessage.PROPOSE, lowered + ",900", ACLMessage.REJECT_PROPOSAL));
	/* only the two committed reservations are held */
	reserve(manager, "300,1", 3900);

	// An unknown id is rejected.
	ask(manager, ACLMessage.PROPOSE, "999,1000", ACLMessage.REJECT_PROPOSAL);
    }

    @Test
    public void commitsOrRetractsOnTheBuyersAnswer() throws Exception
    {
	AID manager = startManager("500", "10", "balls");
	String committed = reserve(manager, "100,2", 1300);
	assertEquals(committed, ask(manager, ACLMessage.ACCEPT_PROPOSAL, committed, ACLMessage.ACCEPT_PROPOSAL));
	// 400 units are left after the committed 100, so 401 is refused.
	ask(manager, ACLMessage.REQUEST, "401,1", ACLMessage.REFUSE);

	/* back when its 2 seconds are used up, long before the 40 s expiry */
	long deadline = System.currentTimeMillis() + 20000;
	ACLMessage reply;
	// The loop ends on the first reply that is not REFUSE, or at the deadline. Only INFORM passes
	// the check that follows.
	while ((reply = talk(manager, ACLMessage.REQUEST, "401,1")).getPerformative() == ACLMessage.REFUSE
	       && System.currentTimeMillis() < deadline)
	    Thread.sleep(250);
	assertEquals(ACLMessage.INFORM, reply.getPerformative());

	String retracted = reply.getContent().split(",")[0];
	// Retracting the 401 frees everything again, so 500 × 10 × 1.3 = 6500, with no surcharge.
	assertEquals(retracted, ask(manager, ACLMessage.REJECT_PROPOSAL, retracted, ACLMessage.REJECT_PROPOSAL));
	reserve(manager, "500,1", 6500);

	ask(manager, ACLMessage.ACCEPT_PROPOSAL, "999", ACLMessage.REJECT_PROPOSAL);
    }
}
