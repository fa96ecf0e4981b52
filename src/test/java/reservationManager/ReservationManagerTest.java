/*
 * Tests ReservationManager's unit accounting and timing directly, without agents. reserveResource
 * returns an id, or -1 when it cannot reserve. Reservations are freed as time passes without any
 * call, so the tests poll with sleeps.
 */
package reservationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReservationManagerTest
{
    private static void waitUntilAllFree(ReservationManager manager, long millis) throws InterruptedException
    {
	long deadline = System.currentTimeMillis() + millis;
	// Polls every 200 ms. The assertion afterwards fails if not all 100 units came back before the
	// deadline.
	while (manager.getAvailableResource() < 100 && System.currentTimeMillis() < deadline)
	    Thread.sleep(200);
	assertEquals(100, manager.getAvailableResource());
    }

    @Test
    public void takesOnlyWhatIsThereAndGivesRetractedUnitsBack()
    {
	ReservationManager manager = new ReservationManager(100);
	// A negative amount and an amount above capacity both give -1 and take nothing.
	assertEquals(-1, manager.reserveResource(-1));
	assertEquals(-1, manager.reserveResource(101));
	assertEquals(100, manager.getAvailableResource());

	int id = manager.reserveResource(30);
	assertEquals(70, manager.getAvailableResource());
	assertEquals(30, manager.getReservation(id));
	manager.retractReservation(id);
	assertEquals(100, manager.getAvailableResource());

	// Once retracted, the id is unknown to every call.
	assertFalse(manager.renewReservation(id));
	assertFalse(manager.commitReservation(id, 1));
	assertEquals(-1, manager.getReservation(id));
    }

    @Test
    public void clearsAReservationNeitherRenewedNorCommittedAfterFortySeconds() throws Exception
    {
	ReservationManager manager = new ReservationManager(100);
	long start = System.currentTimeMillis();
	manager.reserveResource(10);
	waitUntilAllFree(manager, 70000);
	// The 39 s bound leaves one second of slack for timer timing.
	assertTrue(System.currentTimeMillis() - start >= 39000);
    }

    @Test
    public void renewingACommittedReservationKeepsItsCommittedTime() throws Exception
    {
	ReservationManager manager = new ReservationManager(100);
	int id = manager.reserveResource(10);
	assertTrue(manager.commitReservation(id, 2));
	/* renewed over and over, it is still freed when its 2 seconds are up */
	long deadline = System.currentTimeMillis() + 15000;
	// The loop stops when renew returns false, meaning the reservation is gone. All 100 units must
	// then be free well before 15 s.
	while (manager.renewReservation(id) && System.currentTimeMillis() < deadline)
	    Thread.sleep(250);
	assertEquals(100, manager.getAvailableResource());
    }
}
