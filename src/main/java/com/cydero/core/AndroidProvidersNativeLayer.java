/*
 * Gathers device, network, locale and identifier details for the Unity layer, reading them from
 * the current Unity activity and from system services. Simple values are returned directly. The
 * advertising ID and the emulator check run as tasks on one shared background thread and report
 * through listener callbacks. The app set ID uses Play services task listeners instead. Both of
 * its outcomes pass through the invoke and handle methods to the same callback. Callbacks get a
 * value plus an error string, which is null on success. On failure they get null or a fallback
 * value, and most failures also carry a message.
 */
package com.cydero.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidProvidersNativeLayer {

    private static final String TAG = "AndroidProvidersLayer";
    /**
     * Sentinel ID passed to the listener when Play services is missing or all retries fail. It is
     * kept apart from null, which is only passed together with an error message.
     */
    private static final String NO_ADVERTISING_GAID = "";

    /**
     * There are up to three attempts, and the delay doubles after each failed one. The code waits
     * 200 ms after attempt 1 and 400 ms after attempt 2, with no wait after attempt 3, so it
     * sleeps for at most 600 ms in total.
     */
    private static final int MAX_GAID_ATTEMPTS = 3;
    private static final long INITIAL_GAID_RETRY_DELAY_MS = 200L;

    /**
     * One worker thread, so advertising ID and emulator requests run off the caller's thread, one
     * at a time and in submission order.
     */
    private static final ExecutorService sharedExecutor = Executors.newSingleThreadExecutor();

    public static String getDeviceCarrier() {
        final Activity activity = getCurrentActivity();
        final String carrier;
        // Yields null when the system returns no telephony service.
        final TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            carrier = manager.getNetworkOperatorName();
        } else {
            carrier = null;
        }
        return carrier;
    }

    public static String getDeviceLocale() {
        final Locale defaultLocale = Locale.getDefault();
        // Locale.toString joins language and country with an underscore, for example en_US.
        return defaultLocale.toString();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /* Returns the network subtype (API 32 and below) or the data network type (API 33+) as a string. */
    public static String getNetworkType() {
        try {
            final Activity activity = getCurrentActivity();
            // S_V2 is API 32. Up to that level the NetworkInfo subtype is used; from API 33 the
            // telephony data network type is used, which needs READ_BASIC_PHONE_STATE.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                final ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    Log.e(TAG, "Failed to get networkInfo with getActiveNetworkInfo.");
                    return null;
                } else {
                    // The subtype is returned as its numeric code in decimal text, not as a name.
                    return Integer.toString(networkInfo.getSubtype());
                }
            } else if (androidx.core.content.PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_BASIC_PHONE_STATE) == androidx.core.content.PermissionChecker.PERMISSION_GRANTED) {
                final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                final int dataNetworkType = telephonyManager.getDataNetworkType();
                return Integer.toString(dataNetworkType);
            } else {
                // Without the permission the method falls through and returns null.
                Log.e(TAG, "Current getCurrentNetworkTypeImpl could not resolve the network. Ensure READ_BASIC_PHONE_STATE permission for API 33+.");
            }
        } catch (Exception e) {
            // Any exception, including one from a null activity or a missing service, yields null
            // instead of propagating.
            Log.w(TAG, "Failed to get network type due to exception: " + e);

        }
        return null;
    }

    public static int getTimeZoneOffset() {
        final TimeZone timeZone = TimeZone.getDefault();
        // The offset is returned in milliseconds; converted to seconds.
        final int timeZoneOffsetAsSeconds = timeZone.getOffset(System.currentTimeMillis()) / 1000;
        return timeZoneOffsetAsSeconds;
    }


    /**
     * Blocks while it works, and runs on the shared executor when reached through
     * getGoogleAdvertisingInfo. Only an IOException leads to another attempt; every other outcome
     * reports to the callback and returns.
     */
    private static void retrieveGoogleAdvertisingInfo(OnGoogleAdvertisingInfoListener callback) {
        long delay = INITIAL_GAID_RETRY_DELAY_MS;
        for (int attempt = 1; attempt <= MAX_GAID_ATTEMPTS; attempt++) {
            try {
                final Context context = getCurrentActivity();
                AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertisingId = advertisingIdInfo.getId();
                // The listener's flag means tracking is allowed, which is the inverse of the
                // limit-ad-tracking setting.
                boolean advertisingTracking = !advertisingIdInfo.isLimitAdTrackingEnabled();
                callback.onGoogleAdvertisingInfo(advertisingId, advertisingTracking, null);
                return; // success
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.w(TAG, "Google Play services is not available: " + e.getMessage());
                // Missing Play services ends the method without a retry, reporting the sentinel
                // with no error message.
                callback.onGoogleAdvertisingInfo(NO_ADVERTISING_GAID, false, null);
                return;
            } catch (IOException e) {
                Log.w(TAG, "Failed to connect to Google Play services (" + attempt + "): " + e.getMessage());
            } catch (Throwable exception) {
                final String errorMessage = "Failed to retrieve GoogleAdId from AdvertisingIdClient, "
                        + exception.getClass().getName() + ": " + exception.getMessage();
                Log.e(TAG, errorMessage);
                callback.onGoogleAdvertisingInfo(null, false, errorMessage);
                return;

            }
            // There is no sleep after the last attempt; the loop ends and the sentinel is
            // reported.
            if (attempt < MAX_GAID_ATTEMPTS) {
                try {
                    Thread.sleep(delay);
                    delay *= 2;
                } catch (InterruptedException ie) {
                    final String errorMessage = "Thread interrupted while retrying GoogleAdId: " + ie.getMessage();
                    Log.e(TAG, errorMessage);
                    callback.onGoogleAdvertisingInfo(null, false, errorMessage);
                    return;
                }
            }
        }

        // Reached only after every attempt failed with an IOException.
        callback.onGoogleAdvertisingInfo(NO_ADVERTISING_GAID, false, null);
    }

    /**
     * SuppressLint silences the HardwareIds lint warning that reading ANDROID_ID triggers.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        final Activity activity = getCurrentActivity();
        final String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    private static Activity getCurrentActivity() {
        // Reads the static field on each call, so results follow whichever activity Unity holds at
        // that moment.
        return com.unity3d.player.UnityPlayer.currentActivity;
    }

    /**
     * The public invoke methods only forward to private workers; the executor tasks and the task
     * listeners call them.
     */
    public static void invokeGoogleAdvertisingInfo(OnGoogleAdvertisingInfoListener callback) {
        retrieveGoogleAdvertisingInfo(callback);
    }

    public static void invokeAppSetIdError(OnAppSetIdListener callback, Exception e) {
        handleAppSetIdError(callback, e);
    }

    public static void invokeAppSetIdSuccess(OnAppSetIdListener callback, AppSetIdInfo result) {
        handleAppSetIdSuccess(callback, result);
    }

    public static void invokeIsEmulator(OnIsEmulatorListener callback) {
        detectEmulator(callback);
    }

    /**
     * Returns at once; the callback runs later on the executor thread, not on the caller's thread.
     */
    public static void getGoogleAdvertisingInfo(OnGoogleAdvertisingInfoListener callback) {
        sharedExecutor.submit(() -> invokeGoogleAdvertisingInfo(callback));
    }

    public static void getIsEmulator(OnIsEmulatorListener callback) {
        sharedExecutor.submit(() -> invokeIsEmulator(callback));
    }

    /**
     * Failures thrown while setting up, such as a null activity, report null with a message right
     * away. Later failures arrive through the failure listener. Listeners added without an
     * executor run on the main thread.
     */
    public static void getAppSetId(OnAppSetIdListener callback) {
        try {
            final Activity activity = getCurrentActivity();
            AppSetIdClient client = AppSet.getClient(activity);
            Task<AppSetIdInfo> task = client.getAppSetIdInfo();
            task.addOnSuccessListener(result -> invokeAppSetIdSuccess(callback, result)).addOnFailureListener(e -> invokeAppSetIdError(callback, e));
        } catch (Exception e) {
            final String errorMessage = "Failed to start AppSetId retrieval, " + e.getClass().getName()
                    + ": " + e.getMessage();
            Log.e(TAG, errorMessage, e);
            callback.onAppSetId(null, errorMessage);

        }
    }

    private static void handleAppSetIdError(OnAppSetIdListener callback, Exception e) {
        final String errorMessage = "Failed to retrieve AppSetId, " + e.getClass().getName() + ": " + e.getMessage();
        Log.e(TAG, errorMessage, e);
        callback.onAppSetId(null, errorMessage);
    }

    private static void handleAppSetIdSuccess(OnAppSetIdListener callback, AppSetIdInfo result) {
        // Success always carries a null error.
        callback.onAppSetId(result.getId(), null);
    }

    /**
     * Any Throwable from the check reports false along with its message, so callers can only tell
     * a failed check from a real device by reading the error.
     */
    private static void detectEmulator(OnIsEmulatorListener callback) {
        try {
            boolean isEmulator = com.cydero.unity.AndroidNativeInfo.isEmulator(getCurrentActivity());
            callback.onIsEmulator(isEmulator, null);
        } catch (Throwable exception) {
            final String errorMessage = "Failed to detect emulator, " + exception.getClass().getName() + ": " + exception.getMessage();
            Log.e(TAG, errorMessage);
            callback.onIsEmulator(false, errorMessage);
        }
    }
}
