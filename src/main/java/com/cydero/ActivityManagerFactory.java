/*
 * Keeps one static ActivityManager, set by setActivityManager, and isInForeground forwards to it,
 * reporting false while none is set.
 */
package com.cydero;

public class ActivityManagerFactory
{
    private static ActivityManager am;

    public static boolean isInForeground( ) {
        // Reads the field once so that the null check and the call use the same instance.
        ActivityManager manager = am;
        if ( manager == null )
            return false;

        return manager.isInForeground();
    }

    public static void setActivityManager( ActivityManager instance ) {
        am = instance;
    }

    public static ActivityManager getActivityManagerInstance( ) {
        return am;
    }
}
