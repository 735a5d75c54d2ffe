package condition;

/**
 * A condition asked each time an event may be dispatched.
 */
@FunctionalInterface
public interface PendingResult {
    Boolean get();
}
