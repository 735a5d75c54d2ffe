package app.events;

/**
 * An event of the deep link flow.
 */
public class Event {
}
