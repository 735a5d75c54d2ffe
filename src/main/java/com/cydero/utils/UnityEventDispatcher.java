package com.cydero.utils;

import android.util.Log;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A generic class to dispatch events to Unity in a synchronized manner, according to a dispatch condition.
 *
 * @param <T> the type of event being dispatched
 */
public class UnityEventDispatcher<T> {

    private final String logTag;
    private final Consumer<T> executor;
    private final Supplier<Boolean> dispatchCondition;
    private final ConcurrentLinkedQueue<T> eventQueue = new ConcurrentLinkedQueue<>();

    /**
     * Constructor for the event dispatcher.
     *
     * @param executor          a consumer for event processing by Unity
     * @param dispatchCondition a Supplier to decide whether the event can be dispatched or not
     * @param logTag            a String for logging
     */
    public UnityEventDispatcher(Consumer<T> executor, Supplier<Boolean> dispatchCondition,
                                String logTag) {
        // Null arguments are rejected here, at construction.
        this.executor = Objects.requireNonNull(executor, "executor cannot be null");
        this.dispatchCondition = Objects.requireNonNull(dispatchCondition, "dispatchCondition cannot be null");
        this.logTag = Objects.requireNonNull(logTag, "logTag cannot be null");
    }

    private boolean canBeDispatched() {
        // A null result from the condition throws NullPointerException when unboxed.
        return this.dispatchCondition.get();
    }

    /**
     * Attempt to consume an event.
     * <p>
     * If the dispatch condition is met, it will be dispatched to Unity. If not, the event will be queued up.
     *
     * @param event the event to be consumed
     */
    public synchronized void dispatch(T event) {
        // Exceptions from the executor reach the caller here, unlike during the pending-event
        // drain. Synchronized with the drain, and events still queued go first, so none is left
        // behind or overtaken.
        if (canBeDispatched()) {
            tryDispatchPendingEvents();
            this.executor.accept(event);
        } else {
            this.eventQueue.add(event);
        }
    }

    /**
     * Process all the queued events if the dispatch condition is met.
     */
    public synchronized void tryDispatchPendingEvents() {
        // The condition is checked once, then the queue is drained until empty, including events
        // added meanwhile. A failing event is logged and dropped, not requeued.
        if (canBeDispatched()) {
            T event;
            while ((event = this.eventQueue.poll()) != null) {
                try {
                    this.executor.accept(event);
                } catch (Exception e) {
                    Log.e(logTag, "Error dispatching event: " + e.getMessage(),e);
                }
            }
        }
    }
}
