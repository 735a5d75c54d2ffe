/*
 * Gives static methods that forward to NotificationUtils, LocalNotificationUtils and
 * NotificationFragment, taking the activity from UnityPlayer.currentActivity where one is needed.
 * It keeps no state of its own, and results come back as plain ints or booleans, with enums turned
 * into their ordinals.
 */
package com.cydero.notification.unity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import com.cydero.notification.NotificationFragment;
import com.cydero.notification.NotificationUtils;
import com.cydero.notification.local.LocalNotificationUtils;
import com.unity3d.player.UnityPlayer;

public class NotificationUnityProxy {

    public static void clearDeliveredNotifications() {
        LocalNotificationUtils.clearDeliveredNotifications();
    }

    public static void clearLocalNotification(String deliveredId) {
        LocalNotificationUtils.clearNotification(deliveredId);
    }

    public static void clearLocalNotifications() {
        LocalNotificationUtils.clearPendingNotifications();
    }

    public static int getLocalNotificationStatus(String scheduleId) {
        // Returns the enum's ordinal, so the number a caller sees shifts if that enum's constants
        // are reordered.
        return NotificationUtils.getNotificationStatus(UnityPlayer.currentActivity, scheduleId).ordinal();
    }

    public static boolean isPushNotificationPermissionGranted() {
        return NotificationUtils.isPushNotificationPermissionGranted(UnityPlayer.currentActivity);
    }

    public static void scheduleLocalNotification(String identifier, String title, String text, int intervalSeconds, String channel, String[] keys, String[] values) {
        Activity activity = UnityPlayer.currentActivity;
        // With no current activity the call does nothing: nothing is scheduled and no error is
        // reported.
        if (activity != null) {
            // An empty title is replaced by the app name.
            String localTitle = NotificationUtils.resolveNotificationTitle(activity, title);
            LocalNotificationUtils.scheduleNotification(identifier, localTitle, text, intervalSeconds, true, channel, keys, values);
        }
    }

    public static int shouldShowRequestPermissionRationale() {
        return NotificationUtils.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity);
    }

    public static void tryToApproveNotifications() {
        // The request is made only on API level 33 and above, where POST_NOTIFICATIONS is a
        // runtime permission; below that the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityResultLauncher<String> launcher = NotificationFragment.instance.requestPermissionLauncher;
            // A null launcher skips the request without any callback.
            if (launcher != null)
                launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    public static boolean wasNotificationPermissionRequested() {
        return NotificationUtils.wasNotificationPermissionRequested();
    }

}
