package com.cydero.unity;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeMessagesTest {
    private CyderoUnityActivity activity;
    private CoreMessageBridge bridge;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        UnitySupport.setCyderoPlatformReady();
        bridge = CoreMessageBridge.getInstance();
    }

    @Test
    public void trimMemoryGenericAndCoreMessagesReachUnity() {
        TestHost.RecordingUnity unity = TestHost.playUnity();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        bridge.androidMessage("Shop", "OnOffer", "{\"id\":3}");
        bridge.onPermissionGranted("android.permission.CAMERA");
        bridge.onPermissionDenied("android.permission.CAMERA");
        bridge.onPermissionDeniedShowRationale("android.permission.CAMERA");
        bridge.onEmulatorCheckNative(true);
        assertEquals(List.of(
                "AndroidTrimMessage " + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                "AndroidMessage Shop.OnOffer {\"id\":3}",
                "OnPermissionGranted android.permission.CAMERA",
                "OnPermissionDenied android.permission.CAMERA",
                "OnPermissionDeniedShowRationale android.permission.CAMERA",
                "OnEmulatorCheckNative true"), unity.messages);
    }

    @Test
    public void pendingMessagesFlushGenericFirstThenCoreInFixedOrder() {
        CoreMessageBridge.setInterfaceImplementation(null);
        bridge.onEmulatorCheckNative(false);
        bridge.onPermissionDenied("d");
        bridge.onPermissionDeniedShowRationale("r");
        bridge.onPermissionGranted("g");
        bridge.androidTrimMessage(5);
        bridge.handleNativeOpenUrl("cydero://x");
        bridge.androidMessage("Obj", "M", "m");

        TestHost.RecordingUnity unity = TestHost.playUnity();
        bridge.sendPendingMessages();
        assertEquals(List.of("AndroidMessage Obj.M m", "HandleNativeOpenUrl cydero://x", "AndroidTrimMessage 5",
                "OnPermissionGranted g", "OnPermissionDeniedShowRationale r", "OnPermissionDenied d",
                "OnEmulatorCheckNative false"), unity.messages);
    }

    @Test
    public void aFailingQueuedDeliveryIsLoggedAndDropped() {
        CoreMessageBridge.setInterfaceImplementation(null);
        bridge.androidMessage("Obj", "M", "boom");
        bridge.androidMessage("Obj", "M", "ok");
        TestHost.RecordingUnity unity = new TestHost.RecordingUnity() {
            @Override public void AndroidMessage(String gameObject, String method, String message) {
                if (message.equals("boom")) {
                    throw new IllegalStateException("boom");
                }
                super.AndroidMessage(gameObject, method, message);
            }
        };
        CoreMessageBridge.setInterfaceImplementation(unity);
        bridge.sendPendingMessages();
        bridge.sendPendingMessages();
        assertEquals(List.of("AndroidMessage Obj.M ok"), unity.messages);
    }

    @Test
    public void sdkReadyIsToldOnceAndNotToRemovedListeners() {
        List<PropertyChangeEvent> heard = new ArrayList<>();
        List<PropertyChangeEvent> removedHeard = new ArrayList<>();
        SolrolorSdkReadyListener listener = heard::add;
        SolrolorSdkReadyListener removed = removedHeard::add;
        activity.addSolrolorSdkReadyListener(listener);
        activity.addSolrolorSdkReadyListener(removed);
        activity.removeSolrolorSdkReadyListener(removed);

        CyderoUnityActivity.setUnityReady();
        CyderoUnityActivity.setUnityReady();
        assertEquals(1, heard.size());
        assertEquals(CyderoUnityActivity.SolrolorSdkReadyPropertyName, heard.get(0).getPropertyName());
        assertEquals(Boolean.TRUE, heard.get(0).getNewValue());
        assertEquals(List.of(), removedHeard);
    }
}
