package unnamed;

import java.util.Vector;

/**
 * Logging hook. Messages are currently discarded.
 *
 */
public class Log {

    private static Vector entries = new Vector();

    /**
     * The message is discarded, and entries stays empty.
     */
    public static void log(String msg) {
    }

}
