package com.cydero;

import android.app.Application;

/**
 * Tracks the app's activities and tells whether one of them is in the foreground.
 */
public interface ActivityManager extends Application.ActivityLifecycleCallbacks {
    boolean isInForeground();
}
