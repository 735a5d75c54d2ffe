/*
 * Receives the alarm broadcasts that LocalNotificationUtils schedules and turns them into a shown
 * notification. It copies every intent extra into a JSON object, removing the "APP_EXTRA:" prefix
 * from custom keys and marking notification_type as local. It then asks NotificationUtils whether
 * the channel may show it and sends that JSON to the Unity side through CoreMessageBridge. Finally
 * it adds the title and text, the launch flag and the channel id, and posts the notification with
 * the combined JSON as its payload.
 */
package com.cydero.notification.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.cydero.notification.NotificationUtils;
import com.cydero.unity.CoreMessageBridge;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    /**
     * Method name passed to the bridge together with the "NotificationNativeBridge" receiver.
     */
    private static final String HANDLE_NATIVE_NOTIFICATION_RECEIVED = "HandleNativeLocalNotificationReceived";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        BaseBundle extras = intent.getExtras();
        // If the bundle is empty then ignore it.
        if (extras == null || (extras.isEmpty() && !intent.getExtras().getBoolean("IsLocalNotif", false)))
            return;

        JSONObject options = new JSONObject();
        Set<String> keys = extras.keySet();
        try
        {
            for (String key : keys) {
                Object value = extras.get(key);
                value = NotificationUtils.wrap(value);
                key = key.replace("APP_EXTRA:", ""); // Undo the key prefix added in LocalNotificationUtils.scheduleNotification
                options.put(key, value);
            }
            // A JSONException partway through stops the copying, but options keeps the keys
            // already added and processing continues with them.
            options.put("notification_type", "local");
        }
        catch (JSONException e)
        {
            Log.e("[NOTIFICATION-SDK]", "Error creating json from the notification:", e);
        }

        if (!NotificationUtils.canReceiveNotification(context, options)) {
            Log.d("[NOTIFICATION-SDK]", "Notification not created because the notification channel is disabled");
            return;
        }

        // The bridge gets options before the Message, launch flag and channel fields below are
        // added, so the Unity side sees only the copied extras plus notification_type.
        CoreMessageBridge.getInstance().androidMessage("NotificationNativeBridge", HANDLE_NATIVE_NOTIFICATION_RECEIVED, options.toString());
        String notificationId = extras.getString("NotificationId");
        String title = extras.getString("Title");
        String text = extras.getString("Message");

        JSONObject message = new JSONObject();
		try
		{
			message.put("Title", title);
			message.put("Text", text);
			options.put("Message", message);
			options.put("SPLaunchedFromNotification", true);
			// JSONObject.put with a null value removes the key, so when the alarm carried no
			// channel id the payload has no channelId entry.
			options.put(LocalNotificationUtils.INTENT_CHANNEL_ID, extras.getString(LocalNotificationUtils.INTENT_CHANNEL_ID));
		} 
		catch (JSONException e)
		{ 
			Log.e("[NOTIFICATION-SDK]", "Failed creating local notification JSON payload:" + e.getMessage()); 
		}
        String parsedIntent = options.toString();

        // A missing or empty title or message has already been reported to Unity above, but no
        // notification is posted.
        if (title == null || title.isEmpty() || text == null || text.isEmpty()) {
            return;
        }

        Log.d("[NOTIFICATION-SDK]", "Handling custom push intent. " + notificationId + " | " + title + " | " + text);
        NotificationUtils.createNotification(context, notificationId, title, text, parsedIntent, true);
    }
}
