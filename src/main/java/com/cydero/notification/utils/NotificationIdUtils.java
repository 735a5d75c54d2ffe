/*
 * Keeps the identifiers of scheduled local notifications as one comma-joined string in private
 * SharedPreferences, and maps between those UUID strings and the int ids used for notifications
 * and alarms. An int sits in the last four bytes of an otherwise zero UUID, low byte first, so
 * uuidToInternalId undoes internalIdToUuid. Whether an id is in use is judged from a matching
 * alarm PendingIntent together with the stored list, or from the app's active notifications.
 */
package com.cydero.notification.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.local.LocalNotificationReceiver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class NotificationIdUtils {
    private static final String CYDERO_PREFS_NAME = "CyderoPrefs";
    private static final String SCHEDULED_IDS_KEY = "ScheduledIds";
    /**
     * Stored ids must not contain this separator, since split would break them apart; UUID text
     * uses only hex digits and hyphens.
     */
    private static final String ID_SEPARATOR = ",";
    private static final int UUID_SIZE = 16;

    /**
     * An id already present is skipped, so the list holds no duplicates as long as it is filled
     * only through this method.
     */
    public static void addScheduledNotificationIdToPrefs(Context context, String id) {
        if (existsScheduledNotificationIdInPrefs(context, id)) {
            Log.w("[NOTIFICATION-SDK]", "Attempted to add an existing id (" + id + ") to prefs. Skipping addition.");
            return;
        }

        SharedPreferences preferences = getPreferences(context);
        String currentIds = preferences.getString(SCHEDULED_IDS_KEY, "");

        // Stored "a,b" plus "c" gives "a,b,c"; an empty store gives just "c".
        String newIds = currentIds.isEmpty() ? id : currentIds + ID_SEPARATOR + id;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SCHEDULED_IDS_KEY, newIds);
        editor.apply();
    }

    public static void clearScheduledNotificationIdFromPrefs(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove(SCHEDULED_IDS_KEY);
        editor.apply();
    }

    public static boolean existsScheduledNotificationIdInPrefs(Context context, String id) {
        String[] currentIds = NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(context);
        return Arrays.asList(currentIds).contains(id);
    }

    public static String[] getAllScheduledNotificationIdFromPrefs(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String currentIds = prefs.getString(SCHEDULED_IDS_KEY, "");
        // An empty store gives an empty array, because splitting "" would give one empty element.
        return !currentIds.isEmpty() ? currentIds.split(ID_SEPARATOR) : new String[]{};
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(CYDERO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String internalIdToUuid(int localNotificationId) {
        byte[] byteArray = new byte[UUID_SIZE];
        // Id 258 (0x102) sets byte 12 to 0x02 and byte 13 to 0x01, giving
        // 00000000-0000-0000-0000-000002010000.
        byteArray[12] = (byte) localNotificationId;
        byteArray[13] = (byte) (localNotificationId >> 8);
        byteArray[14] = (byte) (localNotificationId >> 16);
        byteArray[15] = (byte) (localNotificationId >> 24);

        ByteBuffer buffer = ByteBuffer.wrap(byteArray);

        long mostSignificantBits = buffer.getLong();
        long leastSignificantBits = buffer.getLong();

        UUID uuid = new UUID(mostSignificantBits, leastSignificantBits);

        return uuid.toString();
    }

    public static boolean isInternalIdDelivered(Context context, int localId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        List<StatusBarNotification> activeNotifications = notificationManager.getActiveNotifications();

        for (StatusBarNotification activeNotification : activeNotifications) {
            // Compares the id only, so a match counts as delivered whatever its tag.
            if (activeNotification.getId() == localId) {
                return true;
            }
        }

        return false;
    }

    public static boolean isInternalIdOnUse(Context context, int localId) {
        // An id is free only when it is neither pending as an alarm nor shown as a notification.
        return isInternalIdScheduled(context, localId) || isInternalIdDelivered(context, localId);
    }

    public static boolean isInternalIdScheduled(Context context, int localId) {
        // The alarm's PendingIntent exists only while it is scheduled: the same receiver, action and
        // request code, looked up without creating one.
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.setAction(LocalNotificationReceiver.class.getCanonicalName());

        final int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        if (PendingIntent.getBroadcast(context, localId, intent, flags) == null)
            return false;

        // A pending alarm alone is not enough; the UUID form of the id must also be in the stored
        // list.
        String uuid = NotificationIdUtils.internalIdToUuid(localId);
        return NotificationIdUtils.existsScheduledNotificationIdInPrefs(context, uuid);
    }

    public static boolean isValidUuid(String uuid) {
        try {
            // Malformed text gives false here, while uuidToInternalId does no such check and
            // throws IllegalArgumentException.
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public static void removeScheduledNotificationIdFromPrefs(Context context, String id) {
        if (!existsScheduledNotificationIdInPrefs(context, id)) {
            Log.w("[NOTIFICATION-SDK]", "Attempted to remove non existing id (" + id + ") from prefs. Skipping removal.");
            return;
        }

        String[] currentIds = NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(context);
        List<String> list = new ArrayList<>(Arrays.asList(currentIds));

        // Removes only the first match; the existence check above guarantees there is one.
        list.remove(id);
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = list.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (iter.hasNext()) {
                sb.append(ID_SEPARATOR);
            }
        }
        String newIds = sb.toString();

        SharedPreferences.Editor editor = getPreferences(context).edit();

        // An emptied list deletes the key, so the next read falls back to the empty default.
        if (list.isEmpty()) {
            editor.remove(SCHEDULED_IDS_KEY);
        } else {
            editor.putString(SCHEDULED_IDS_KEY, newIds);
        }

        editor.apply();
    }

    public static int uuidToInternalId(String notificationId) {
        UUID uuid = UUID.fromString(notificationId);
        byte[] bytes = ByteBuffer.allocate(UUID_SIZE).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        // Reads bytes 12 to 15 low byte first and ignores the other twelve, so UUIDs that differ
        // only there map to the same id.
        return ((bytes[15] & 0xFF) << 24) | ((bytes[14] & 0xFF) << 16) | ((bytes[13] & 0xFF) << 8) | ((bytes[12] & 0xFF) << 0);
    }
}
