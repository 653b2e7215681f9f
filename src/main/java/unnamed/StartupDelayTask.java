package unnamed;

import com.trutap.v2.midlet.TruTap;

/**
 * Marks the midlet connected, waits until 2 s have passed since the last timestamp, then hides the
 * top screen and marks it disconnected.
 */
public class StartupDelayTask implements Runnable {

    /**
     * Midlet whose connected state and timestamp are updated.
     */
    private final TruTap midlet;

    private StartupDelayTask(final TruTap truTap) {
        midlet = truTap;
    }

    public void run() {
        TruTap.setConnected(midlet, true);
        TruTap.setTimestamp(midlet, System.currentTimeMillis());
        // Resetting the timestamp elsewhere makes the wait start again; the loop only ends once
        // 2000 ms pass without a new one.
        while ((System.currentTimeMillis() - TruTap.getTimestamp(midlet)) < 2000) {
            // wait until at least 2000ms have passed since the timestamp
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        ScreenStack.getInstance().getCurrentLayer().getTopScreen().onHide();
        TruTap.setConnected(midlet, false);
    }
}
