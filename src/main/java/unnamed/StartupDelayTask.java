package unnamed;

/**
 * Marks the midlet connected, waits until 2 s have passed since the last timestamp, then hides the
 * top screen and marks it disconnected.
 */
public class StartupDelayTask implements Runnable {

    /**
     * Midlet whose connected state and timestamp are updated.
     */
    private final MessengerMidlet midlet;

    StartupDelayTask(final MessengerMidlet owner) {
        midlet = owner;
    }

    public void run() {
        MessengerMidlet.setConnected(midlet, true);
        MessengerMidlet.setTimestamp(midlet, System.currentTimeMillis());
        // Resetting the timestamp elsewhere makes the wait start again; the loop only ends once
        // 2000 ms pass without a new one.
        while ((System.currentTimeMillis() - MessengerMidlet.getTimestamp(midlet)) < 2000) {
            // wait until at least 2000ms have passed since the timestamp
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        Navigator.getInstance().getTop().getScreen().onHide();
        MessengerMidlet.setConnected(midlet, false);
    }
}
