/*
 * Application subclass that starts Firebase, stores itself in a static field, and registers the
 * UnityActivityManager singleton for lifecycle callbacks before installing it through
 * ActivityManagerFactory. The static accessors give other code the instance and its context, and
 * they rely on onCreate having set that field. It also reports the current mobile network type as
 * a numeric string. Up to API 32 it reads the ConnectivityManager subtype, and from API 33 it uses
 * TelephonyManager after a permission check.
 */
package com.cydero.unity;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.google.firebase.FirebaseApp;
import com.cydero.ActivityManagerFactory;

public class CyderoUnityApplication extends Application {
    private static final String TAG = "CyderoUnityApplication";
    private static CyderoUnityApplication instance;
    private TelephonyManager telephonyManager;

    public static NetworkInfo getNetworkInfo() {
        // getActiveNetworkInfo returns null when there is no active network.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Install MultiDex when it is part of the build
        try {
            // Builds without MultiDex throw NoClassDefFoundError here, which is logged and
            // ignored.
            MultiDex.install(this);
        } catch (NoClassDefFoundError e) {
            Log.i(TAG, "MultiDex.install() failed, but this is normal for non-Multidex builds.");
        }
    }

    public String getCurrentNetworkTypeImpl() {
        String networkTypeStr = null;
        try {
            // S_V2 is API 32, and the result is the subtype number as a decimal string. A null
            // NetworkInfo throws, and the catch below turns that into "Unknown".
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                networkTypeStr = Integer.toString(getNetworkInfo().getSubtype());
            } else {
                // From API 33, getDataNetworkType needs READ_BASIC_PHONE_STATE, so without it the
                // method returns "Unknown" instead of calling it.
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_BASIC_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Current getCurrentNetworkTypeImpl could not resolve the network. Ensure READ_BASIC_PHONE_STATE permission for API 33+.");
                    networkTypeStr = "Unknown";
                } else {
                    // Fetched once and reused on later calls.
                    if (telephonyManager == null) {
                        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    }
                    networkTypeStr = Integer.toString(telephonyManager.getDataNetworkType());
                }
            }
        } catch (Exception e) {
            // Every path assigns a value, so the method returns either a number string or
            // "Unknown", never null.
            Log.w(TAG, "Failed to get network type due to exception: " + e);
            networkTypeStr = "Unknown";
        }

        return networkTypeStr;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Returns null when no default Firebase options are found, and startup continues
            // either way.
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(this);
            if(firebaseApp == null){
                Log.w(TAG, "FirebaseApp after initialization is null no default project setup");
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to initialize the FirebaseApp", e);
        }
        // Set after Firebase so getApplication and getContext work from here on.
        instance = this;

        try{
            // Loads and initializes the AsyncTask class now, on the main thread, and swallows any
            // error.
            Class.forName("android.os.AsyncTask");
        }
        catch(Throwable ignore)
        {
            // ignored
        }

        // Registered before any activity is created, so the first activity's start and resume
        // events are seen.
        UnityActivityManager.getInstance().initialize(this);
        ActivityManagerFactory.setActivityManager(UnityActivityManager.getInstance());
    }

    public static CyderoUnityApplication getApplication(){
        return instance;
    }

    public static Context getContext(){
        // Depends on onCreate having set the instance.
        return getApplication().getApplicationContext();
    }

    public static CyderoUnityApplication getInstance() {return instance;}
}
