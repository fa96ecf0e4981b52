/*
 * Runs when a clearing timer fires and stops it with printing on, which frees the reservation's
 * units.
 */
package reservationManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MyListener implements ActionListener {
    public clearingTimer toStop;
    private int count = 0;
    public MyListener(clearingTimer timer)
    {
	toStop = timer;
    }

    public void actionPerformed(ActionEvent evt) {
	count++;
	toStop.stop(true);
    }
}
