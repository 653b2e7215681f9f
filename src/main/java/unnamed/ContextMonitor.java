package unnamed;

/** Logs the navigation context count and memory use every second while running. */
class ContextMonitor extends Thread {
    /**
     * The private constructor means only this class can create the monitor.
     */
    private ContextMonitor() {
    }

    public void run() {
        Runtime runtime = Runtime.getRuntime(); 
        // Runs until Navigator.running turns false, checked once a second.
        while (Navigator.running) {
            try {
                // An interrupted sleep is ignored, so the loop may log sooner than a second.
                Thread.sleep(1000);
            }
            catch (Exception ignore) {
            }
            Log.log("CONTEXT-MONITOR: size: " + Navigator.stack.size());
            Log.log("CONTEXT-MONITOR: memUSED: " + (runtime.totalMemory() - runtime.freeMemory()));
        }
    }
}
