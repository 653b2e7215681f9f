/*
 * Checked exception holding its own message and cause; getMessage returns both joined by a comma.
 */
package unnamed;

public class ContextException
        extends Exception {
    String message;
    Exception cause;

    public ContextException(String message, Exception cause) {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message + ", " + cause.toString();
    }
}
