/*
 * Holds one asker's negotiation state for a reservation: who asked, the requested duration, and
 * the last price each side offered.
 */
package agent;

import jade.core.AID;

class AskerInfo{
    public AID asker;
    public int time;
    public int reservationId;
    public int myLastPrice = 0;
    /**
     * -1 means no counter-offer has arrived yet, which marks his first proposal.
     */
    public int hisLastPrice = -1;
    public int myNumProposals = 1;
    public AskerInfo(AID asker, int reservationId, int time, int myLastPrice)
    {
        this.myLastPrice = myLastPrice;
        this.asker = asker;
        this.time = time;
        this.reservationId = reservationId; 
    }
}
