/*
 * Checks NotificationFragment.start on an activity launched by a tapped notification. Starting
 * attaches the fragment under its tag, creates the remote channel and runs the stored-id check.
 * The tap payload then reaches Unity once per intent, as a local or a remote open event depending
 * on the intent's local flag. Resuming with the same intent sends nothing new.
 */
package com.cydero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cydero.notification.utils.NotificationIdUtils;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

@Config(shadows = PlatformNotificationManager.class)
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {
    /**
     * Builds a launch intent carrying the extras a tap provides: id, launch flag, local flag and
     * JSON payload.
     */
    private static Intent tapped(int id, boolean local, String payload) {
        return new Intent(Intent.ACTION_MAIN).putExtra("id", id).putExtra("NotificationLaunch", true)
                .putExtra("IsLocalNotif", local).putExtra("payload", payload);
    }

    @Test
    public void startAddsTheFragmentAndTappedPayloadsReachUnityOncePerIntent() {
        ActivityController<CyderoUnityActivity> controller =
                Robolectric.buildActivity(CyderoUnityActivity.class, tapped(77, true, "{\"level\":\"3\"}")).setup();
        CyderoUnityActivity activity = controller.get();
        TestHost.RecordingUnity unity = TestHost.playUnity();
        // An unparseable id is stored before start. The list is empty afterwards, which shows that
        // start runs the storage integrity check.
        NotificationIdUtils.addScheduledNotificationIdToPrefs(activity, "not-a-uuid");

        NotificationFragment.start();
        // Idling lets the posted fragment transaction and its callbacks run before the assertions.
        TestHost.idleMain();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NotificationFragment"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("cydero_remote"));
        assertEquals(0, NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(activity).length);

        // Order matters: the open event from the launch intent comes first, then the token result.
        assertEquals("AndroidMessage NotificationNativeBridge.HandleNativeLocalNotificationOpen {\"level\":\"3\"}", unity.messages.get(0));
        // No Firebase project here, so the token request ends in the error event.
        assertTrue(unity.messages.get(1).startsWith("AndroidMessage NotificationNativeBridge.HandleNativePushTokenError "));
        assertEquals(2, unity.messages.size());

        // A pause and resume with the unchanged intent must not send the payload again.
        controller.pause().resume();
        assertEquals("the same intent is not reported twice", 2, unity.messages.size());

        // A new intent with the local flag false yields exactly one remote open event carrying its
        // own payload.
        activity.setIntent(tapped(78, false, "{\"offer\":\"9\"}"));
        controller.pause().resume();
        assertEquals(List.of("AndroidMessage NotificationNativeBridge.HandleNativeRemoteNotificationOpen {\"offer\":\"9\"}"),
                unity.messages.subList(2, unity.messages.size()));
    }
}
