package com.cydero.utils;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackgroundStatusController implements LifecycleEventObserver {

    public interface OnBackgroundStatusChangedListener {
        void onBackgroundStatusChange(boolean isInBackground);
    }

    private static final BackgroundStatusController sharedController = new BackgroundStatusController();
    private boolean isInitialized = false;
    private final List<OnBackgroundStatusChangedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts true, so the controller reports background until initialize runs.
     */
    private volatile boolean isAppInBackground = true;

    private BackgroundStatusController() {
    }

    /**
     * Get the shared background status controller.
     */
    public static BackgroundStatusController getSharedController() {
        return sharedController;
    }

    /**
     * listeners is copy-on-write, so this loop sees a snapshot. Listeners can add or remove during
     * notification, and one listener's exception does not stop the others.
     */
    private void notifyBackgroundStatusChanged(final boolean isInBackground) {
        for (final OnBackgroundStatusChangedListener listener : listeners) {
            try {
                listener.onBackgroundStatusChange(isInBackground);
            } catch (Exception e) {
                Log.e("PLATFORM", "Listener " + listener +
                        " threw an exception while transitioning to " + (isInBackground ? "background" : "foreground"), e);
            }
        }
    }

    /**
     * Adds a listener that will be called when the background status changes. Note that the listener is
     * strongly referenced in the listener list, so it may cause a memory-leak unless you remove it!
     */
    public void addOnBackgroundStatusChangedListener(final OnBackgroundStatusChangedListener listener) {
        // Duplicates are kept: a listener added twice is notified twice, and each remove drops
        // only one copy.
        listeners.add(listener);
    }

    /**
     * Perform an initialization of the background status controller, so it can discover if the app is in the
     * background or not. Without being initialized, the controller will always report that the app is in the
     * background. Initializing in this context means registering to global application lifecycle events to make sure
     * the background status of the app is correctly tracked.
     */
    public synchronized void initialize() {
        // synchronized with this flag, so repeated calls register the observer only once.
        if (isInitialized) {
            return; // already done
        }
        // Cleared before registering, so any lifecycle event delivered during registration
        // overwrites this default rather than being overwritten by it.
        isAppInBackground = false;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        isInitialized = true;
    }

    /**
     * Returns true if the app is in the background state.
     */
    public boolean isAppInBackground() {
        return isAppInBackground;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // Only ON_START and ON_STOP change state. Repeated events notify listeners again.
        if (event == Lifecycle.Event.ON_STOP) {
            isAppInBackground = true;
            notifyBackgroundStatusChanged(true);
        } else if (event == Lifecycle.Event.ON_START) {
            isAppInBackground = false;
            notifyBackgroundStatusChanged(false);
        }
    }

    public void removeOnBackgroundStatusChangedListener(final OnBackgroundStatusChangedListener listener) {
        listeners.remove(listener);
    }
}
