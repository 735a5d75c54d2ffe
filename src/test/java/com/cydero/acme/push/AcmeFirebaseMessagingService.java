package com.cydero.acme.push;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A partner's push handler, found by FirebaseMessagingServiceProxy from the origin "acme". */
public class AcmeFirebaseMessagingService {
    public static final List<String> payloads = new ArrayList<>();

    public static void onMessageReceived(Map<String, String> data, String payload, RemoteMessage message, Context context) {
        payloads.add(payload);
    }
}
