package com.cydero.utils;

import android.util.Log;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import com.cydero.unity.UnitySupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityEventDispatcherController {

    private static final UnityEventDispatcherController sharedController = new UnityEventDispatcherController();
    private final List<UnityEventDispatcher<?>> dispatchers = new CopyOnWriteArrayList<>();

    /**
     * Creates an event dispatcher controller that dispatches pending events when the app returns to the foreground.
     */
    public UnityEventDispatcherController() {
        // Each instance registers a listener that is never removed, so every instance stays
        // reachable from the shared background controller.
        BackgroundStatusController.getSharedController()
                .addOnBackgroundStatusChangedListener(isInBackground -> {
                    // Only the return to foreground flushes queues. Going to background just makes
                    // the dispatch condition false.
                    if (!isInBackground) {
                        tryDispatchPendingEventsInCreatedDispatchers();
                    }
                });
    }

    /**
     * Gets the shared instance of the event dispatcher controller.
     */
    public static UnityEventDispatcherController getSharedController() {
        return sharedController;
    }

    /**
     * Tries to dispatch any pending events across all created dispatchers.
     */
    private void tryDispatchPendingEventsInCreatedDispatchers() {
        // One dispatcher's failure is logged and does not stop the rest.
        for (final UnityEventDispatcher<?> dispatcher : dispatchers) {
            try {
                dispatcher.tryDispatchPendingEvents();
            } catch (Exception e) {
                Log.e("PLATFORM", "Dispatcher " + dispatcher + " threw an exception during pending event dispatch", e);
            }
        }
    }

    /**
     * Creates and registers an event dispatcher.
     *
     * @param executor          the consumer that processes the events
     * @param dispatchCondition a condition that determines if and when events should be dispatched
     * @param logTag            a tag used for logging errors
     * @return the created UnityEventDispatcher instance
     */
    public <T> UnityEventDispatcher<T> createDispatcher(Consumer<T> executor,
                                                        Supplier<Boolean> dispatchCondition,
                                                        String logTag) {
        // A null condition means always dispatchable.
        final Supplier<Boolean> condition = dispatchCondition == null ? UnityEventDispatcherController::alwaysTrue : dispatchCondition;
        final String finalLogTag = logTag == null ? "UnityEventDispatcher" : logTag;
        // Events go out only when the caller's condition holds, the app is in the foreground, and
        // the platform is ready. setCyderoPlatformReady does not flush queues, so events queued
        // earlier wait for the next foreground transition or an explicit tryDispatchPendingEvents.
        final UnityEventDispatcher<T> dispatcher = new UnityEventDispatcher<>(executor,
                () -> condition.get() &&
                        !BackgroundStatusController.getSharedController().isAppInBackground() &&
                        UnitySupport.getCyderoPlatformReady(), finalLogTag);
        dispatchers.add(dispatcher);
        return dispatcher;
    }

    private static Boolean alwaysTrue() {
        return true;
    }

    /**
     * Disposes a previously created dispatcher.
     *
     * @param dispatcher the dispatcher to dispose
     */
    public <T> void disposeDispatcher(UnityEventDispatcher<T> dispatcher) {
        // After removal, the controller no longer flushes this dispatcher. Events still queued
        // stay there unless tryDispatchPendingEvents is called directly.
        dispatchers.remove(dispatcher);
    }
}
