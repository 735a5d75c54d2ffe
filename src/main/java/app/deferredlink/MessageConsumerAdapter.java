package app.deferredlink;

/**
 * Carries a resolved deferred deep link; value is its Uri.
 */
public class MessageConsumerAdapter {
    public Object value;
}
