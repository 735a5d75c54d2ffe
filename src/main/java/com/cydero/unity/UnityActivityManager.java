/*
 * Tracks whether the app is in the foreground through activity lifecycle callbacks. Started and
 * resumed set the flag, paused clears it, and the other callbacks ignore their events. A single
 * lazily created instance is registered with the Application and exposed through the
 * ActivityManager interface.
 */
package com.cydero.unity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cydero.ActivityManager;

public class UnityActivityManager implements ActivityManager {

    private static UnityActivityManager instance;

    /**
     * Follows the latest event across all activities. Example: activity A pauses and then B
     * resumes, which leaves true. A pause with no later start or resume leaves false.
     */
    private boolean isInForeground;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized UnityActivityManager getInstance() {
        if (instance == null) {
            instance = new UnityActivityManager();
        }

        return instance;
    }

    public void initialize(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void initialize(Application application, Activity activity) {
        application.registerActivityLifecycleCallbacks(this);

        // The given activity has already started, so report it as started now.
        onActivityStarted(activity);
    }

    /**
     * Protected, so code outside the package and outside subclasses has to go through getInstance.
     */
    protected UnityActivityManager() {}

    @Override
    public boolean isInForeground() {
        return isInForeground;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        isInForeground = true;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        isInForeground = true;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        isInForeground = false;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {}

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {}
}
