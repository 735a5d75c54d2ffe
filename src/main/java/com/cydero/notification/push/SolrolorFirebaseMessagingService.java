package com.cydero.notification.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.cydero.notification.NotificationUtils;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.utils.PayloadDataReader;

import java.util.Map;

/**
 * The built-in handler for pushes of origin "solrolor" or none: posts the notification the payload describes.
 */
public class SolrolorFirebaseMessagingService {
    public static void onMessageReceived(Map<String, String> data, String payload, RemoteMessage message, Context context) {
        final PayloadData payloadData = PayloadDataReader.getPayloadData(payload);
        if (payloadData == null) {
            Log.w("[NOTIFICATION-SDK]", "Remote notification not created: unreadable payload");
            return;
        }
        // A null token gives the notification a new id.
        NotificationUtils.createNotification(context, null, payload, payloadData, false);
    }
}
