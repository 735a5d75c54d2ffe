package com.cydero.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests do in the Android host's and the Unity game's place. */
public final class TestHost {
    private TestHost() {}

    /** The host creates the manifest's providers before the app runs; Robolectric leaves that to the test. */
    public static void startProviders() {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.cydero.game.androidx-startup");
    }

    /** Unity sets its interface and says the platform is ready. */
    public static RecordingUnity playUnity() {
        RecordingUnity unity = new RecordingUnity();
        CoreMessageBridge.setInterfaceImplementation(unity);
        UnitySupport.setCyderoPlatformReady();
        return unity;
    }

    /** Runs the main looper, past ProcessLifecycleOwner's delay before it reports ON_STOP. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** What reached Unity through UnityPlayer.UnitySendMessage. */
    public static List<String> sentToUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Waits for work of another thread, running the main looper meanwhile. */
    public static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Unity's side of the bridge: records every message as one line. */
    public static class RecordingUnity implements ICoreAndroidMessage {
        public final List<String> messages = new ArrayList<>();

        @Override public void AndroidMessage(String gameObject, String method, String message) {
            messages.add("AndroidMessage " + gameObject + "." + method + " " + message);
        }
        @Override public void AndroidTrimMessage(int trimLevel) { messages.add("AndroidTrimMessage " + trimLevel); }
        @Override public void HandleNativeOpenUrl(String url) { messages.add("HandleNativeOpenUrl " + url); }
        @Override public void OnPermissionDenied(String permission) { messages.add("OnPermissionDenied " + permission); }
        @Override public void OnPermissionDeniedShowRationale(String permission) {
            messages.add("OnPermissionDeniedShowRationale " + permission);
        }
        @Override public void OnPermissionGranted(String permission) { messages.add("OnPermissionGranted " + permission); }
        @Override public void OnEmulatorCheckNative(boolean isEmulator) { messages.add("OnEmulatorCheckNative " + isEmulator); }
    }
}
