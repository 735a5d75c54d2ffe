/*
 * Detects whether the Unity player class can be loaded and forwards messages to Unity through
 * reflection. It also holds process-wide state that other code reads: advertising ID info, the App
 * Set ID result and a platform-ready flag. Both ID lookups are asynchronous and only publish their
 * results into volatile static fields, so each getter returns null until its lookup has finished.
 * UnityEventDispatcherController reads the platform-ready flag as part of every dispatch condition
 * it builds.
 */
package com.cydero.unity;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UnitySupport {

    @FunctionalInterface
    public interface AdvertisingIdInfoCallback {
        /**
         * Runs on the advertising ID executor thread, not on the thread that called
         * updateAdvertisingIdInfo.
         */
        void onAdvertisingIdInfoResult(String googleAdId, boolean adTrackingEnabled, String error);
    }

    private static final String TAG = UnitySupport.class.getName();
    /**
     * Assigned only in the static initializer and never changed afterwards.
     */
    private static boolean isUnity = false;
    private static final Executor ADVERTISING_ID_INFO_RETRIEVAL_EXECUTOR;
    /**
     * Looked up on the first invokeSendMessage call and reused after that.
     */
    private static Method unitySendMessageMethod = null;
    /**
     * These fields are volatile because executor threads and Play services listener threads write
     * them while other threads read them.
     */
    private static volatile AdvertisingIdInfo advertisingIdInfo = null;
    private static volatile AppSetResult appSetResult = null;
    private static volatile boolean cyderoPlatformReady = false;

    static {
        // isUnity becomes true only if reading UnityPlayer.currentActivity throws nothing; without
        // the engine's player class that read throws NoClassDefFoundError.
        try {
            Activity activity = UnityPlayer.currentActivity;
            isUnity = true;
        } catch (Exception | NoClassDefFoundError e) {
            // Ignore
        }

        // With a single thread, repeated updateAdvertisingIdInfo calls run one after another in
        // the order they were submitted. The log tag in the handler is the name of the anonymous
        // handler class, because getClass() is called there, not TAG.
        ADVERTISING_ID_INFO_RETRIEVAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable throwable) {
                        Log.e(getClass().getName(), throwable.getMessage());
                    }
                });
                return t;
            }
        });
    }

    //
    // Public API
    //

    public static AdvertisingIdInfo getAdvertisingIdInfo() {
        return advertisingIdInfo;
    }

    public static AppSetResult getAppSetResult() {
        return appSetResult;
    }

    public static boolean getCyderoPlatformReady() {
        return cyderoPlatformReady;
    }

    public static void invokeSendMessage(String objectName, String functionName, String message) {
        try {
            if (unitySendMessageMethod == null) {
                unitySendMessageMethod = UnityPlayer.class.getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
            }
            // Passes null as the receiver because the method is static. Any Exception from the
            // lookup or the call is logged and swallowed, so the caller never sees it.
            unitySendMessageMethod.invoke(null, objectName, functionName, message);
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message to UnityPlayer", e);
        }
    }

    public static boolean isUnity() {
        return isUnity;
    }

    /**
     * Returns before the result is known. A later success or failure listener sets appSetResult,
     * and a synchronous exception sets an error result at once. Each new call can overwrite the
     * previous result.
     */
    public static void retrieveAppSetId() {
        try {
            Task<AppSetIdInfo> task = AppSet.getClient(CyderoUnityApplication.getContext()).getAppSetIdInfo();

            task.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    appSetResult = new AppSetResult(appSetIdInfo.getScope(), appSetIdInfo.getId());
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    appSetResult = new AppSetResult(e.getMessage());
                    Log.e(TAG, e.getMessage(), e);
                }
            });

        } catch (Exception e) {
            appSetResult = new AppSetResult(e.getMessage());
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The flag is one-way, since no method sets it back to false.
     */
    public static void setCyderoPlatformReady() {
        cyderoPlatformReady = true;
    }

    /**
     * Perform an async advertising ID info update. Calling this method a second time will refresh the advertising ID
     * info.
     */
    public static void updateAdvertisingIdInfo(final AdvertisingIdInfoCallback callback) {
        // Returns at once. The lookup and the callback both run later on the single executor
        // thread.
        ADVERTISING_ID_INFO_RETRIEVAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(CyderoUnityApplication.getContext());
                        // Tracking is the inverse of limit-ad-tracking, so a limited user gives
                        // adTrackingEnabled false.
                        advertisingIdInfo = new AdvertisingIdInfo(info.getId(), !info.isLimitAdTrackingEnabled());
                    } catch (GooglePlayServicesNotAvailableException e) {
                        Log.w(TAG, "WARNING: Google Play services are not available");
                        // A missing Play services or an IO failure gives an empty ID with tracking
                        // false rather than an error result. Any other Throwable, including an
                        // Error, gets the error form.
                        advertisingIdInfo = new AdvertisingIdInfo("", false);
                    } catch (IOException e) {
                        Log.w(TAG, "WARNING: Failed to connect to Google Play services");
                        advertisingIdInfo = new AdvertisingIdInfo("", false);
                    } catch (Throwable e) {
                        final String errorMessage = "Failed to retrieve GoogleAdId from AdvertisingIdClient, " +
                                e.getClass().getName() + ": " + e.getMessage();
                        Log.e(TAG, errorMessage);
                        advertisingIdInfo = new AdvertisingIdInfo(errorMessage);
                    }
                } finally {
                    // Because this runs in a finally block, the callback fires for every outcome,
                    // and it receives the value just stored.
                    notifyAdvertisingIdInfoToCallback(advertisingIdInfo, callback);
                }
            }
        });
    }

    //
    // Private Methods
    //

    private static void notifyAdvertisingIdInfoToCallback(final AdvertisingIdInfo advertisingIdInfo,
                                                          final AdvertisingIdInfoCallback callback) {
        // A null callback is allowed, and the result is still stored for getAdvertisingIdInfo.
        if (callback == null) {
            return;
        }
        callback.onAdvertisingIdInfoResult(advertisingIdInfo.getGoogleAdvertisingId(),
                advertisingIdInfo.isAdTrackingEnabled(), advertisingIdInfo.getAdvertisingIdInfoError());
    }

}
