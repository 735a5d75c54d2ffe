/*
 * Turns a payload JSON string into a PayloadData with Gson, then parses the nested JSON string
 * under "RichPush" into its RichPushData. A failure in either step is logged and returns null.
 */
package com.cydero.notification.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.models.RichPushData;

public class PayloadDataReader {
    public static PayloadData getPayloadData(String payload) {
        PayloadData payloadData = null;

        try {
            Gson gson = new Gson();

            // A null or empty payload makes Gson return null, so the next line throws and the
            // catch returns null.
            payloadData = gson.fromJson(payload, PayloadData.class);

            String richPushString = payloadData.getRichPush();

            if (!TextUtils.isEmpty(richPushString)) {
                RichPushData richPushData = gson.fromJson(richPushString, RichPushData.class);

                payloadData.setRichPushData(richPushData);
            }
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "There was a problem reading the payload." + e);
            return null;
        }

        return payloadData;
    }
}
