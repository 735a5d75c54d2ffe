package com.cydero.notification.utils;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.internal.Excluder;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.models.RichPushData;

import java.util.Collections;
import java.util.List;

public class PayloadDataReader {
    /**
     * Any exception is logged and gives null. If the first parse yields null, the getRichPush call
     * throws and null is returned as well.
     */
    public static PayloadData getPayloadData(String payload) {
        PayloadData payloadData = null;

        try {
            List emptyList = Collections.EMPTY_LIST;
            Gson gson = new Gson(Excluder.c, FieldNamingPolicy.IDENTITY, Collections.EMPTY_MAP, LongSerializationPolicy.DEFAULT,
                    emptyList, emptyList, emptyList);

            payloadData = (PayloadData) gson.a(PayloadData.class, payload);

            // RichPush carries a second JSON document as a string, parsed in a separate pass. An
            // empty or missing value leaves richPushData null.
            String richPushString = payloadData.getRichPush();

            if (!TextUtils.isEmpty(richPushString)) {
                RichPushData richPushData = (RichPushData) gson.a(RichPushData.class, richPushString);

                payloadData.setRichPushData(richPushData);
            }
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "There was a problem reading the payload." + e);
            return null;
        }

        return payloadData;
    }
}
