package unnamed;

/**
 * Authenticates with the session's credentials once the wrapped operation succeeds, and passes
 * results on to the delegate.
 */
class CallbackWrapper implements ResultListener
{
    private final ResultListener delegate;
    private final MessengerService source;

    CallbackWrapper(MessengerService source, ResultListener delegate)
    {
        this.source = source;
        this.delegate = delegate;
    }

    /**
     * Passes the error on to the delegate, if there is one.
     */
    public void onError(byte errorCode, String message)
    {
        if(delegate != null) {
            delegate.onError(errorCode, message);
        }
    }

    /**
     * Authenticates with the current session's credentials and reports a
     * failure to the delegate.
     */
    public void onResult(Object source)
    {
        try
        {
            // The incoming result is ignored; the field is reached through this because the
            // parameter shadows it.
            this.source.authenticate(Session.getInstance().username, Session.getInstance().password, delegate);
        }
        catch(Exception e)
        {
            if(delegate != null) {
                // An exception becomes error -126, with the exception class name as the message.
                delegate.onError((byte) -126, e.getClass().getName());
            }
        }
    }
}
