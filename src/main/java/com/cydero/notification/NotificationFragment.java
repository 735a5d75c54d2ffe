/*
 * Starts the notification layer inside a Unity activity by adding a headless fragment. It relays
 * push tokens and notification-open events to the Unity object through CoreMessageBridge, and
 * records permission denials. start creates the channels, checks local storage, and adds the
 * fragment on the UI thread; the fragment then registers the permission launcher in onCreate. Each
 * resume forwards any new notification launch intent, while the Firebase token request runs only
 * on the first resume in the process. Static flags and the static instance are shared across these
 * paths, and a preferences key blocks resending the same intent.
 */
package com.cydero.notification;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.local.LocalNotificationUtils;
import com.cydero.unity.CoreMessageBridge;

/**
 * Notification Fragment
 * Used as access point to start Notification SDK in the client and Unity platform
 */
public class NotificationFragment extends Fragment {

    // Unity Messages targets
    public final static String HANDLE_NATIVE_UNITY_OBJECT = "NotificationNativeBridge";
    /**
     * Method names passed to the bridge together with the Unity object name
     * HANDLE_NATIVE_UNITY_OBJECT.
     */
    private final static String HANDLE_NATIVE_TOKEN_RECEIVED = "HandleNativePushToken";
    private final static String HANDLE_NATIVE_TOKEN_ERROR = "HandleNativePushTokenError";
    private final static String HANDLE_NATIVE_LOCAL_NOTIFICATION_OPEN = "HandleNativeLocalNotificationOpen";
    private final static String HANDLE_NATIVE_REMOTE_NOTIFICATION_OPEN = "HandleNativeRemoteNotificationOpen";

    public static final String NOTIFICATION_TAG = "[NOTIFICATION-SDK]";
    /**
     * Set on the UI thread by start. handlePermissionResult reads it to ask about a rationale and
     * skips that step while it is null.
     */
    public static NotificationFragment instance = null;
    /**
     * Registered in onCreate; its results go to onPermissionResult.
     */
    public ActivityResultLauncher requestPermissionLauncher = null;



    /**
     * Volatile because start may be called off the main thread. It is set only when an activity
     * exists, so a call made with no activity can be retried later.
     */
    private static volatile boolean startExecuted = false;
    /**
     * Static, so the token request runs once per process even if the fragment is recreated.
     */
    private static boolean onResumeExecuted = false;

    public static void onPermissionResult(Boolean isGranted) {
        handlePermissionResult(isGranted);
    }
    /**
     * Start Notification SDK
     */
    public static void start() {
        if (startExecuted) {
            Log.w(NOTIFICATION_TAG, "NotificationFragment start was already executed");
            return;
        }
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        if (activity != null) {
            startExecuted = true;
            // Fragment transactions are posted to the UI thread. commitAllowingStateLoss lets the
            // add go through even after the activity has saved its state.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance = new NotificationFragment();
                    FragmentManager fm = ((FragmentActivity) com.unity3d.player.UnityPlayer.currentActivity).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(instance, "NotificationFragment");
                    ft.commitAllowingStateLoss();
                }
            });
            // Create Channels
            NotificationChannelsUtils.createNotificationChannels(com.unity3d.player.UnityPlayer.currentActivity);

            // Check Storage Integrity
            LocalNotificationUtils.checkStorageIntegrity(com.unity3d.player.UnityPlayer.currentActivity);
        } else {
            Log.e(NOTIFICATION_TAG, "UnityPlayer current activity is null");
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        // Replaces the default extras with an empty set, so view models created for this fragment
        // get no creation extras from it.
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult must be called before the fragment is started; calling it
        // later in the lifecycle throws.
        this.requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                NotificationFragment::onPermissionResult);
    }

    /**
     * Entry point of the Push Notification Native implementation on Android.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, before the one-time guard, so each return from a notification is
        // seen. Duplicates are filtered out in onIntent.
        onIntent(com.unity3d.player.UnityPlayer.currentActivity.getIntent());

        // Push Activation
        if (onResumeExecuted) {
            Log.w(NOTIFICATION_TAG, "NotificationFragment onResume was already executed");
            return;
        }
        onResumeExecuted = true;
        try {
            // The token comes back asynchronously. Success sends the token string, and failure
            // sends an error text, each as one bridge message.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            try {
                                if (task.isSuccessful()) {
                                    String token = task.getResult();
                                    // Token Successfully Retrieved
                                    Log.d(NOTIFICATION_TAG, "Push token received");
                                    // Send information to UNITY NotificationNativeBridge class using PendingEventManager
                                    CoreMessageBridge.getInstance().androidMessage(HANDLE_NATIVE_UNITY_OBJECT, HANDLE_NATIVE_TOKEN_RECEIVED, token);
                                } else{
                                    Log.e(NOTIFICATION_TAG, "Failed to register FCM. This is serious bug the user won't receive any Push", task.getException());
                                    CoreMessageBridge.getInstance().androidMessage(HANDLE_NATIVE_UNITY_OBJECT, HANDLE_NATIVE_TOKEN_ERROR, "Task failed");

                                }
                            } catch (Exception e) {
                                Log.e(NOTIFICATION_TAG, "Failed to get result from FirebaseMessagingService", e);
                                CoreMessageBridge.getInstance().androidMessage(HANDLE_NATIVE_UNITY_OBJECT, HANDLE_NATIVE_TOKEN_ERROR, e.getMessage());
                            }
                        }
                    });
        } catch (Exception exception) {
            // Covers failures thrown while starting the request, before any listener exists.
            CoreMessageBridge.getInstance().androidMessage(HANDLE_NATIVE_UNITY_OBJECT, HANDLE_NATIVE_TOKEN_ERROR, exception.getMessage());
            Log.e(NOTIFICATION_TAG, "Failed on push token receive process", exception);
        }
    }

    private static void handlePermissionResult(Boolean isGranted) {
        // A denial is recorded only once, and only when the system would show a rationale. A grant
        // does nothing here.
        if (!isGranted) {
            // Permission denied: record the request when a rationale would be shown
            if (instance != null && instance.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) && !NotificationUtils.wasNotificationPermissionRequested()) {
                NotificationUtils.setWasNotificationPermissionRequested();
            }
        }
    }

    /**
     * Method called onIntent to check for any event triggered from a notification
     * When the user opens the app from a notification, this method captures and send the payload to Unity
     * Also check if the Intent Id is a different one from the previous one to prevent duplicated event to be sent
     */
    private void onIntent(Intent intent)
    {
        if (intent == null)
            return;

        // -1 marks an intent without an id; such intents are ignored.
        int intentId = intent.getIntExtra("id", -1);
        final SharedPreferences preferences = com.unity3d.player.UnityPlayer.currentActivity.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE);
        if (preferences == null || intentId == -1)
            return;

        // If the stored id is 7 and the incoming id is 7, this launch was already handled and
        // returns here. An incoming id of 8 is processed, then stored.
        int lastIntentId = preferences.getInt("last_intent_id", -1);
        if (lastIntentId == intentId)
            return;

        try {
            if (intent.getBooleanExtra("NotificationLaunch", false)) {
                String payload = intent.getStringExtra("payload");
                final boolean isLocal = intent.getBooleanExtra("IsLocalNotif", false);

                if (isLocal) {
                    CoreMessageBridge.getInstance().androidMessage(HANDLE_NATIVE_UNITY_OBJECT,
                            HANDLE_NATIVE_LOCAL_NOTIFICATION_OPEN, payload);
                } else {
                    CoreMessageBridge.getInstance().androidMessage(HANDLE_NATIVE_UNITY_OBJECT,
                            HANDLE_NATIVE_REMOTE_NOTIFICATION_OPEN, payload);
                }
            }

            // The id is stored even for intents that are not notification launches. It is stored
            // only if sending succeeded, since an exception skips this line.
            preferences.edit().putInt("last_intent_id", intentId).apply();
        } catch (Exception exception) {
            Log.w(NOTIFICATION_TAG, "Failed to send intent url to Unity", exception);
        }
    }
}
