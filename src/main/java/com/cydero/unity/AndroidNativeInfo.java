/*
 * Collects device and app facts for a Unity caller as a flat String array of alternating names and
 * values, and provides emulator and rooted checks. getNativeProperties calls each accessor in a
 * fixed order, and addPropertyToArray writes each name and value into consecutive slots. The
 * emulator result is cached in two static fields keyed by the Activity reference. A device counts
 * as rooted when it looks like an emulator, its build tags contain test-keys, or a file exists at
 * one of a fixed list of su paths.
 */
package com.cydero.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidNativeInfo {
    public static boolean checkIsEmulator(Activity activity) {
        // Caches per Activity instance, compared by reference. The same Activity gets the cached
        // value, and any other reruns isEmulator(Context).
        if (checkedActivity == null || checkedActivity != activity) {
            isEmulator = isEmulator(activity);
            checkedActivity = activity;
        }
        return isEmulator;
    }

    public static String[] getNativeProperties(Activity activity) {
        // The 15 name-value pairs written below fill all 30 slots exactly, so adding a property
        // needs a larger array, or the write past the end throws ArrayIndexOutOfBoundsException.
        String[] toReturn = new String[30];
        int i = 0;

        i = addPropertyToArray("deviceCarrier", getDeviceCarrier(activity), i, toReturn);
        i = addPropertyToArray("deviceBrand", getDeviceBrand(), i, toReturn);
        i = addPropertyToArray("deviceModel", getDeviceModel(), i, toReturn);
        i = addPropertyToArray("deviceManufacturer", getDeviceManufacturer(), i, toReturn);
        // The Android ID is read once and reported under both androidId and deviceId, so the two
        // keys always carry the same value.
        String androidId = getAndroidID(activity);
        i = addPropertyToArray("androidId", androidId, i, toReturn);
        i = addPropertyToArray("deviceId", androidId, i, toReturn);
        i = addPropertyToArray("appBuildNumber", getAppBuildNumber(activity), i, toReturn);
        i = addPropertyToArray("locale", getLocale(), i, toReturn);
        i = addPropertyToArray("adId", getGoogleAdvertisingId(), i, toReturn);
        // This is "false" whenever no advertising info is available.
        i = addPropertyToArray("adTrackingEnabled", String.valueOf(getAdTrackingEnabled()), i, toReturn);
        // idForVendor is always sent as an empty string on this platform.
        i = addPropertyToArray("idForVendor", "", i, toReturn);
        i = addPropertyToArray("macAddress", getMacAddress(), i, toReturn);
        i = addPropertyToArray("openGLVersion", getOpenGLVersion(activity), i, toReturn);
        i = addPropertyToArray("isRooted", String.valueOf(isRooted(activity)), i, toReturn);
        i = addPropertyToArray("timeZoneOffset", Integer.toString(getTimeZoneOffset()), i, toReturn);

        return toReturn;
    }

    /**
     * The name goes at the index and the value right after it; for example, index 4 writes slots 4
     * and 5 and returns 6.
     */
    private static int addPropertyToArray(String name, String property, int index, String[] propertyArray) {
            propertyArray[index] = name;
            propertyArray[index + 1] = property;

        return index + 2;
    }

    //region Accessors
    private static boolean getAdTrackingEnabled() {
        // Advertising info may be null when it is not available, in which case tracking is
        // reported as disabled.
        AdvertisingIdInfo advertisingIdInfo = UnitySupport.getAdvertisingIdInfo();
        if (advertisingIdInfo != null) {
            return advertisingIdInfo.isAdTrackingEnabled();
        } else {
            return false;
        }
    }

    private static String getAndroidID(Activity activity) {
        // Settings.Secure.getString returns null when no value is found, and that null is placed
        // into the array unchanged.
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getAppBuildNumber(Activity activity) {
        int buildNumber = 0;

        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // If the lookup fails, buildNumber stays 0 and "0" is returned.
            buildNumber = packageInfo.versionCode;
        } catch (Exception e) {
            Log.w("[SOLROLOR-SDK]", "Unable to get package info to build native session properties");
        }

        return Integer.toString(buildNumber);
    }

    private static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }

    private static String getDeviceCarrier(Activity activity) {
        TelephonyManager mgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);

        // The carrier stays null only when there is no telephony service; otherwise the operator
        // name is returned as is.
        String carrier = null;
        if (mgr != null) {
            carrier = mgr.getNetworkOperatorName();
        }

        return carrier;
    }

    private static String getDeviceManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static String getGoogleAdvertisingId() {
        AdvertisingIdInfo advertisingIdInfo = UnitySupport.getAdvertisingIdInfo();
        // Both a missing info object and a missing ID become an empty string, so this never
        // returns null.
        if (advertisingIdInfo != null && advertisingIdInfo.getGoogleAdvertisingId() != null) {
            return advertisingIdInfo.getGoogleAdvertisingId();
        } else {
            return "";
        }
    }

    private static String getLocale() {
        return Locale.getDefault().toString();
    }

    // The MAC address is never reported
    private static String getMacAddress() {
        return "UNAVAILABLE";
    }

    private static String getOpenGLVersion(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The OpenGL ES version comes from the device configuration reported by ActivityManager,
        // as a string.
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.getGlEsVersion();
    }

    public static boolean getPushEnabled(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    private static int getTimeZoneOffset() {
        // Ms to colloquial units of S
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }
    //endregion Accessors

    //region Rooted detection
    private static final String[] ROOT_FILE_PATHS = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    };

    // A missing Android ID or an SDK product name counts as an emulator
    public static boolean isEmulator(Context context) {
        // This returns false only when an Android ID exists and the product is neither "sdk" nor
        // "google_sdk"; any other case returns true.
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) != null) {
            if (!"sdk".equals(Build.PRODUCT) && !"google_sdk".equals(Build.PRODUCT)) {
                return false;
            }
        }

        return true;
    }

    static private boolean isRooted(Context context) {
        // Evaluation stops early, so an emulator reports rooted without checking build tags or
        // files.
        return isEmulator(context) || wasBuiltWithTestKeys() || rootApkInstalled(context);
    }

    private static boolean rootApkInstalled(Context context) {
        for (String path : ROOT_FILE_PATHS) {
            // The first path that exists ends the loop with true.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean wasBuiltWithTestKeys() {
        String buildTags = android.os.Build.TAGS;

        // Null build tags count as not built with test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }
    //endregion Rooted detection

    //region Emulator check cache

    private static boolean isEmulator;
    private static Activity checkedActivity;

    //endregion Emulator check cache
}
