package unnamed;

/**
 * Runnable that sends a request through the owner's connection
 * and keeps the result.
 */

class BackgroundWorker implements Runnable {
    
    /* Data to process */
    private byte type;
    private byte[] payload;
    private int offset, length;
    private ResultListener callback;

    /* The result passed back when the worker is done */ 
    private volatile ObjectKey result;

    /* Set when the request failed, so getResult returns null instead of waiting on */
    private volatile boolean failed;
    
    /* Messenger owner service */
    private final MessengerService owner;

    /**
     * This is a nonstandard accessor which spins until
     * the request has completed; null when it failed.
     */
    public ObjectKey getResult() {
        while(result == null && !failed);
        return result;
    }
    
    
    public BackgroundWorker(MessengerService owner, byte type, byte[] data, int offs, int len, ResultListener callback) {
        this.owner = owner;
        this.type = type;
        this.payload = data;
        this.offset = offs;
        this.length = len;
        this.callback = callback;
    }

    public void run() {
        try {
            result = owner.connection.sendPayload(type, offset, length, payload, callback);
            // The owner is disconnected after every successful request.
            owner.disconnect();
        } catch(Exception e) {            
            failed = true;
            callback.onError((byte) 0, e.getClass().getName()+" "+e.getMessage());
        }
    }
    
}
