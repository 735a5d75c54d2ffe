package app.handlers;

import app.events.Event;

/**
 * Hears events of the deep link flow.
 */
public interface EventHandler {
    void handleEvent(Event event);
}
