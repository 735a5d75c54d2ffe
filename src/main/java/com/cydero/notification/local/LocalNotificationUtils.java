/*
 * Schedules, cancels and checks local notifications delivered as AlarmManager broadcasts to
 * LocalNotificationReceiver. Each notification has a string id that
 * NotificationIdUtils.uuidToInternalId maps to an int. That int is the PendingIntent request code,
 * so scheduling and cancelling must build an intent with the same receiver class and action in
 * order to match. Scheduled ids are also stored in shared preferences; checkStorageIntegrity
 * prunes that list and clearPendingNotifications empties it. The public methods other than
 * checkStorageIntegrity act on UnityPlayer.currentActivity and do nothing when it is null.
 */
package com.cydero.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.NotificationUtils;
import com.cydero.notification.utils.NotificationIdUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotificationUtils
{
    public static final String INTENT_CHANNEL_ID = "channelId";
    /**
     * Action set on every alarm intent. PendingIntent matching compares action, component and
     * request code but not extras, so clearPendingNotification can rebuild the intent without the
     * extras.
     */
    private static final String INTENT_ACTION = LocalNotificationReceiver.class.getCanonicalName();

    /**
     * Removes stored ids that are not valid UUIDs or whose internal id is no longer scheduled. It
     * walks the array fetched once at the start. An exception ends the pass, but removals already
     * made stay in effect.
     */
    public static void checkStorageIntegrity(Context context) {
        try {
            String[] notificationIds = NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(context);
            String notificationId;
            int internalId;
            for (int idx = 0; idx < notificationIds.length; ++idx) {
                notificationId = notificationIds[idx];
                if (!NotificationIdUtils.isValidUuid(notificationId)) {
                    NotificationIdUtils.removeScheduledNotificationIdFromPrefs(context, notificationId);
                } else {
                    internalId = NotificationIdUtils.uuidToInternalId(notificationId);
                    if (!NotificationIdUtils.isInternalIdScheduled(context, internalId)) {
                        NotificationIdUtils.removeScheduledNotificationIdFromPrefs(context, notificationId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]","Error checking the integrity of ids in shared prefs.", e);
        }
    }

    /**
     * Removes every notification this app is currently showing; alarms that have not fired are
     * left in place.
     */
    public static void clearDeliveredNotifications()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
            notificationManager.cancelAll();
        }
    }

    /**
     * Handles the id according to its status. DELIVERED removes the shown notification posted
     * under the internal id with no tag, SCHEDULED cancels the alarm and drops the stored id, and
     * any other status does nothing.
     */
    public static void clearNotification(final String notificationId)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            int notificationInternalId = NotificationIdUtils.uuidToInternalId(notificationId);

            try {
                switch (NotificationUtils.getNotificationStatus(activity, notificationId)) {
                    case DELIVERED:
                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
                        notificationManager.cancel(null, notificationInternalId);
                        break;
                    case SCHEDULED:
                        clearPendingNotification(activity, notificationInternalId);
                        NotificationIdUtils.removeScheduledNotificationIdFromPrefs(activity, notificationId);
                        break;
                }
            } catch (Exception e) {
                Log.e("[NOTIFICATION-SDK]", "Error clearing notification with id " + notificationId + "(" + notificationInternalId +
                        ").", e);
            }
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the one from scheduleNotification (same receiver, action
     * and request code) so AlarmManager.cancel can find the alarm. getBroadcast without
     * FLAG_NO_CREATE creates one when none exists.
     */
    private static void clearPendingNotification(Context context, int notificationId)
    {
        //create the intent which was used to create the pending notification
        Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
        notificationIntent.setAction(INTENT_ACTION);

        //retrieve the pending notification
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, flags);

        if (pendingNotificationIntent == null)
            return;

        //cancel the pending notification
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingNotificationIntent);
    }

    /**
     * Cancels the alarm for each stored id, then clears the whole stored list in one call; when
     * the list is empty nothing is touched.
     */
    public static void clearPendingNotifications()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            String[] notificationIds = NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(activity);
            if (notificationIds.length > 0) {
                for (String notificationId : notificationIds) {
                    int notificationInternalId = NotificationIdUtils.uuidToInternalId(notificationId);
                    clearPendingNotification(activity, notificationInternalId);
                }
                NotificationIdUtils.clearScheduledNotificationIdFromPrefs(activity);
            }
        }
    }

    /**
     * Sets an alarm for now plus delayInSeconds; for example, 3600 fires one hour later. Custom
     * payload pairs are added only when both arrays are non-null, non-empty and the same length,
     * and pairs with a null key or value are skipped. Keys get the "APP_EXTRA:" prefix that the
     * receiver removes.
     */
    public static void scheduleNotification(String notificationId, String title, String text, int delayInSeconds, boolean isLocal, String channelId, String[] customPayloadKeys, String[] customPayloadValues)
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity != null)
        {
            try
            {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                calendar.add(Calendar.SECOND, delayInSeconds);

                // The same notification id always gives the same request code, so scheduling an id
                // again targets the same PendingIntent and replaces the earlier alarm.
                int notificationInternalId = NotificationIdUtils.uuidToInternalId(notificationId);
                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

                Intent notificationIntent = new Intent(activity, LocalNotificationReceiver.class);
                notificationIntent.putExtra("Title", title);
                notificationIntent.putExtra("Message", text);
                notificationIntent.putExtra("IsLocalNotif", isLocal);
                notificationIntent.putExtra("NotificationId", notificationId);
                if (!TextUtils.isEmpty(channelId)) {
                    notificationIntent.putExtra(INTENT_CHANNEL_ID, channelId);
                }

                if(customPayloadKeys != null && customPayloadKeys.length > 0 && customPayloadValues != null && customPayloadValues.length == customPayloadKeys.length) {
                    for (int i = 0; i < customPayloadKeys.length; i++) {
                        if (customPayloadKeys[i] != null && customPayloadValues[i] != null){
                            notificationIntent.putExtra("APP_EXTRA:" + customPayloadKeys[i], customPayloadValues[i]);
                        }
                    }
                }

                notificationIntent.setAction(INTENT_ACTION);

                // FLAG_UPDATE_CURRENT writes this intent's extras into any matching PendingIntent,
                // so a rescheduled id carries its new title, text and payload.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationInternalId, notificationIntent, flags);

                // RTC_WAKEUP uses wall-clock time and wakes the device; set() is inexact on API 19
                // and later, so the system may deliver it somewhat later.
                alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                // The id is stored only after the alarm is set, so an exception earlier leaves no
                // stored record.
                NotificationIdUtils.addScheduledNotificationIdToPrefs(activity, notificationId);
            }
            catch (Exception e)
            {
                Log.e("[NOTIFICATION-SDK]", "Error scheduling notification.", e);
            }

        }
    }
}
