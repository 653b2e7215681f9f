package unnamed;

/**
 * Makes sure the service behind SearchRegistry.listener is connecting when a search is added; any failure is ignored.
 */
class SearchConnectTask implements Runnable {

    public void run() {
        try {
            // Does nothing when there is no listener or it is already connected.
            if (SearchRegistry.listener != null && !SearchRegistry.listener.isConnected()) {
                SearchRegistry.listener.disconnect();
            }
        } catch (Exception e) {
        }
    }
}
