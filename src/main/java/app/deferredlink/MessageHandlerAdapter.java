package app.deferredlink;

/**
 * Handles a deferred deep link once it has been resolved.
 */
public interface MessageHandlerAdapter {
    String getName();

    void handle(MessageConsumerAdapter link);
}
