package com.cydero.unity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenUrlTest {
    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void urlsWaitForTheInterfaceThePlatformAndTheForeground() {
        TestHost.startProviders();
        ActivityController<CyderoUnityActivity> controller =
                Robolectric.buildActivity(CyderoUnityActivity.class, view("cydero://one")).setup();
        TestHost.RecordingUnity unity = new TestHost.RecordingUnity();
        CoreMessageBridge.setInterfaceImplementation(unity);

        CoreMessageBridge.getInstance().sendPendingMessages();
        assertEquals("the platform is not ready yet", List.of(), unity.messages);
        UnitySupport.setCyderoPlatformReady();
        assertEquals("readiness alone flushes nothing", List.of(), unity.messages);
        CyderoUnityActivity.setUnityReady();
        assertEquals(List.of("HandleNativeOpenUrl cydero://one"), unity.messages);
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        assertEquals("once, though the device turned", List.of("HandleNativeOpenUrl cydero://one"), unity.messages);

        controller.newIntent(view("cydero://two"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("HandleNativeOpenUrl cydero://one", "HandleNativeOpenUrl cydero://two"), unity.messages);

        controller.pause().stop();
        TestHost.idleMain();
        controller.newIntent(view("cydero://three"));
        CoreMessageBridge.getInstance().sendPendingMessages();
        assertEquals("queued in the background", 2, unity.messages.size());

        controller.restart().resume();
        TestHost.idleMain();
        assertEquals("HandleNativeOpenUrl cydero://three", unity.messages.get(2));

        CoreMessageBridge.setInterfaceImplementation(null);
        controller.newIntent(view("cydero://four"));
        CoreMessageBridge.setInterfaceImplementation(unity);
        CoreMessageBridge.getInstance().sendPendingMessages();
        assertEquals("HandleNativeOpenUrl cydero://four", unity.messages.get(3));
    }
}
