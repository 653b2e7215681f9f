package unnamed;

/**
 * Closes SearchRegistry.listener if it is set and still open; any failure is ignored.
 */
class StreamCloser implements Runnable {

    public void run() {
        try {
            if (SearchRegistry.listener != null && !SearchRegistry.listener.isClosed()) {
                SearchRegistry.listener.close();
            }
        } catch (Exception e) {
        }
    }
}
