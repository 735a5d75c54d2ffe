/*
 * Hosts the Unity player, sends deep-link URIs from the launch intent and from new intents to
 * CoreMessageBridge, passes memory-trim levels on, and keeps the window in immersive fullscreen.
 * In onCreate the activity stores itself in a static field, and static entry points such as
 * setUnityReady reach it through that field, so they can only work after onCreate has run.
 * Readiness is a volatile flag paired with PropertyChangeSupport. When setUnityReady marks the SDK
 * ready, pending bridge messages are flushed first and registered listeners are notified after
 * that.
 */
package com.cydero.unity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydero.utils.BackgroundStatusController;

import app.platform.BackButtonCallback;

import java.beans.PropertyChangeSupport;

public class CyderoUnityActivity extends CyderoUnityPlayerActivity {
    private static final String TAG = "CyderoUnityActivity";
    /**
     * Event name passed to firePropertyChange by setUnityReady, so listeners can tell which
     * property changed.
     */
    public static final String SolrolorSdkReadyPropertyName = "solrolorSdkReady";
    /**
     * Volatile so that a write from setUnityReady is seen by SolrolorSdkReady callers on other
     * threads.
     */
    private volatile boolean solrolorSdkReady = false;
    private final PropertyChangeSupport solrolorSdkReadySupport;

    /**
     * Null until the first onCreate, and replaced by each activity created after that.
     */
    private static volatile CyderoUnityActivity instance;

    public CyderoUnityActivity() {
        solrolorSdkReadySupport = new PropertyChangeSupport(this);
    }

    @Override
    protected String updateUnityCommandLineArguments( String cmdLine ) {
        // Returns the arguments unchanged, so no extra Unity command-line arguments are added.
        return cmdLine;
    }

    /**
     * Method to append an argument to a space separated list of arguments.
     * @param arguments List into which arguments should be appended. May be null
     * @param toAppend Argument to be appended. May be null
     * @return The list of arguments with the additional argument.
     */
    private String appendCommandLineArgument(String arguments, String toAppend) {
        // Example: ("-a", "-b") gives "-a -b", and (null, "-b") gives "-b". A null or empty
        // toAppend returns arguments as they were, which can be null.
        if ( toAppend != null && !toAppend.isEmpty() ) {
          if ( arguments != null && !arguments.isEmpty() ) {
            arguments += " " + toAppend;
          } else {
            arguments = toAppend;
          }
        }
        return arguments;
    }

    private static int getAppVersion(Context context) {
      try {
        // Flags 0 asks only for basic package info for this app's own package, and a lookup
        // failure is rethrown unchecked.
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        // should never happen
        throw new RuntimeException("Could not get package name: " + e);
      }
    }

    public static String getCurrentNetworkType() {
        CyderoUnityApplication application = CyderoUnityApplication.getApplication();
        String networkTypeStr = null;
        // Returns null while the application instance has not been set yet.
        if (application != null) {
            networkTypeStr = application.getCurrentNetworkTypeImpl();
        }
        return networkTypeStr;
    }

    private void handleIntent(Intent intent) {
        try {
            Uri uri = intent.getData();

            // Intents without a data URI, such as a plain launcher start, forward nothing. Any
            // exception is logged rather than thrown, so a bad URI cannot stop onCreate.
            if (uri != null) {
                CoreMessageBridge.getInstance().handleNativeOpenUrl(uri.toString());
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to send intent url to Unity", e);
        }
    }

    @SuppressWarnings("unused")
    public static void setUnityReady(){
        // The old value is read before the write so the event carries a real old/new pair.
        // PropertyChangeSupport fires nothing when both values are equal, so after the first call,
        // repeat calls notify no listeners.
        boolean oldValue = getInstance().SolrolorSdkReady();
        getInstance().solrolorSdkReady = true;
        // Queued messages are flushed after the flag is set and before listeners are told.
        CoreMessageBridge.getInstance().sendPendingMessages();
        getInstance().solrolorSdkReadySupport.firePropertyChange(SolrolorSdkReadyPropertyName, oldValue, getInstance().solrolorSdkReady);
    }

    public synchronized void addSolrolorSdkReadyListener(final SolrolorSdkReadyListener listener)
    {
        solrolorSdkReadySupport.addPropertyChangeListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published right after super.onCreate so that static methods such as setUnityReady and
        // getInstance can reach this activity.
        instance = this;
        BackgroundStatusController.getSharedController().initialize();

        // The returned bridge is not used here.
        CoreMessageBridge.getInstance();
        handleIntent(getIntent());
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new BackButtonCallback());

        UnitySupport.updateAdvertisingIdInfo(null);
        UnitySupport.retrieveAppSetId();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Covers URIs delivered to an activity instance that is already running.
        handleIntent(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        final String log_message = "Received onTrimMemory Level " + level;
        Log.w(TAG, log_message);
        // The trim level is forwarded unchanged to the bridge.
        CoreMessageBridge.getInstance().androidTrimMessage(level);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever focus returns, because other windows can clear the hide flags. With the
        // sticky flag, bars revealed by a swipe hide again on their own.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            // Immersive fullscreen layout with hidden navigation
            final int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public synchronized void removeSolrolorSdkReadyListener(final SolrolorSdkReadyListener listener)
    {
        solrolorSdkReadySupport.removePropertyChangeListener(listener);
    }

    /**
     * Returns null before the first onCreate.
     */
    public static CyderoUnityActivity getInstance(){
        return instance;
    }

    public boolean SolrolorSdkReady(){
        return solrolorSdkReady;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
