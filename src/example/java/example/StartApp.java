package example;

import android.content.Intent;
import android.net.Uri;

import androidx.startup.InitializationProvider;

import com.cydero.unity.CoreMessageBridge;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.ICoreAndroidMessage;
import com.cydero.unity.UnitySupport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example: runs the app under Robolectric, the Android host, with a VIEW intent for the URL given as
 * -Dstart.url, and plays the Unity game's part by printing every message that reaches Unity.
 * Run it with: mvn -q test -Dtest=StartApp -Dstart.url=cydero://open/store
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The Android host creates the manifest's providers (androidx.startup among them) before the app runs.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cydero.game.androidx-startup");
        CoreMessageBridge.setInterfaceImplementation(new PrintingUnity());
        UnitySupport.setCyderoPlatformReady();

        String url = System.getProperty("start.url", "cydero://start");
        System.out.println("Starting the app with " + url);
        Robolectric.buildActivity(CyderoUnityActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        CyderoUnityActivity.setUnityReady();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity <- " + item.msg);
        }
    }

    /** Unity's side of the bridge: prints each message it receives. */
    static class PrintingUnity implements ICoreAndroidMessage {
        @Override public void AndroidMessage(String gameObject, String method, String message) {
            System.out.println("Unity <- AndroidMessage " + gameObject + "." + method + "(" + message + ")");
        }
        @Override public void AndroidTrimMessage(int trimLevel) { System.out.println("Unity <- AndroidTrimMessage " + trimLevel); }
        @Override public void HandleNativeOpenUrl(String url) { System.out.println("Unity <- HandleNativeOpenUrl " + url); }
        @Override public void OnPermissionDenied(String permission) { System.out.println("Unity <- OnPermissionDenied " + permission); }
        @Override public void OnPermissionDeniedShowRationale(String permission) {
            System.out.println("Unity <- OnPermissionDeniedShowRationale " + permission);
        }
        @Override public void OnPermissionGranted(String permission) { System.out.println("Unity <- OnPermissionGranted " + permission); }
        @Override public void OnEmulatorCheckNative(boolean isEmulator) { System.out.println("Unity <- OnEmulatorCheckNative " + isEmulator); }
    }
}
