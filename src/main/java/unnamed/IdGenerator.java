package unnamed;

/**
 * Generates ObjectKey values.
 */

public class IdGenerator {

    /** value placed in the upper 32 bits of each generated identifier */
    public static long counter = 0;


    /**
     * Generates a new appId/instanceId/uniqueId triple.
     *
     * @return a new appId/instanceId/uniqueId triple in the form of an
     *         ObjectKey instance
     */
    public static ObjectKey nextId () {
        // shift the counter to the upper 32 bits and combine it with the
        // incremented object counter of the session as the lower bits
        return new ObjectKey(Session.getInstance().appId, Session
            .getInstance().instId, (IdGenerator.counter << 32)
            | (++Session.getInstance().objectCounter));
    }

}
