/*
 * Imports the phonebook on its own thread and reports the record index, or an error message, to
 * the callback. The started flag and startLock let cancel block until the import call has
 * returned. The finally block clears owner.refreshThread so that a later cancel returns at once.
 */
package unnamed;

class PhonebookThread extends Thread{
    
    private ResultListener callback;
    private volatile boolean cancelled;
    private volatile boolean started;
    private Object startLock;
    private final MessengerService owner;

    public PhonebookThread(MessengerService owner, ResultListener callback) {
        this.owner = owner;
        this.cancelled = false;
        this.started = false;
        this.startLock = new Object();
        this.callback = callback;
    }

    // reads the phonebook and reports the result to the callback
    public void run() {
        try {
            RecordIndex results = ContactImporter.importContacts();
            synchronized (startLock) {
                started = true;
                startLock.notify();
            }
            // Checked only after the handshake, so a cancelled run reports neither a result nor an
            // error.
            if (cancelled) {
                return;
            }

            if (null == results) {
                callback.onError((byte) 0, "You must allow Talkabout to access your phonebook. If you were not asked, your operator may have barred this.");
            } else {
                callback.onResult(results);
            }
        } catch (Throwable e) {
            // A failed import raises it too, before the callback, so cancel() stops waiting.
            synchronized (startLock) {
                started = true;
                startLock.notify();
            }
            callback.onError((byte) 0, "You must allow Talkabout to access your phonebook. If you were not asked, your operator may have barred this.");
        } finally {
            owner.refreshThread = null;
        }
    }

    public void cancel() {
        if (null == owner.refreshThread) {
            return;
        }
        cancelled = true;
        ContactImporter.running = false;
        synchronized (startLock) {
            // Loops so that a wake-up before started is set goes back to waiting. Interruptions
            // are ignored, so it keeps waiting.
            while (!started) {
                try {
                    startLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
