/*
 * Checks notification channel handling under Robolectric, with PlatformNotificationManager as the
 * shadow. Each test starts from a CyderoUnityActivity that has been set up and paused, and whose
 * channels have been created by NotificationChannelsUtils. The tests then check which channels and
 * groups exist, how an unknown or missing channel id falls back to "cydero_remote", and that a
 * blocked channel or app-wide disabled notifications stop delivery.
 */
package com.cydero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.local.LocalNotificationReceiver;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@Config(shadows = PlatformNotificationManager.class)
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private CyderoUnityActivity activity;
    private NotificationManager manager;

    @Before
    public void createChannels() {
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().pause().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannelsUtils.createNotificationChannels(activity);
    }

    @Test
    public void theGeneralChannelAndTheConfiguredOnesAreCreated() {
        // There are three channels: the general "cydero_remote" one plus "offers" and "muted",
        // which come from configuration rather than from this test.
        assertEquals(3, manager.getNotificationChannels().size());
        assertEquals("General notifications", manager.getNotificationChannel("cydero_remote").getName().toString());
        NotificationChannel offers = manager.getNotificationChannel("offers");
        assertEquals("Offers", offers.getName().toString());
        assertEquals("Deals of the day", offers.getDescription());
        assertEquals("shop", offers.getGroup());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, offers.getImportance());
        assertEquals("Muted news", manager.getNotificationChannel("muted").getName().toString());
        // The "shop" group that "offers" belongs to is the first group the manager lists.
        assertEquals("shop", manager.getNotificationChannelGroups().get(0).getId());
    }

    @Test
    public void unknownChannelsFallBackToTheGeneralOne() throws Exception {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        assertEquals("offers", NotificationChannelsUtils.getChannelId(notificationManager, new JSONObject("{\"channelId\":\"offers\"}")));
        // An id the manager doesn't know, such as "nope", and a null payload both give the general
        // channel id.
        assertEquals("cydero_remote", NotificationChannelsUtils.getChannelId(notificationManager, new JSONObject("{\"channelId\":\"nope\"}")));
        assertEquals("cydero_remote", NotificationChannelsUtils.getChannelId(notificationManager, (com.cydero.notification.models.PayloadData) null));
    }

    @Test
    public void aBlockedChannelStopsDelivery() throws Exception {
        TestHost.RecordingUnity unity = TestHost.playUnity();
        // The configured "muted" channel counts as blocked, so canReceiveNotification refuses it
        // while "offers" passes.
        assertFalse(NotificationUtils.canReceiveNotification(activity, new JSONObject("{\"channelId\":\"muted\"}")));
        assertTrue(NotificationUtils.canReceiveNotification(activity, new JSONObject("{\"channelId\":\"offers\"}")));

        // A local notification broadcast aimed at the blocked channel; once the main looper has
        // idled, neither Unity nor the notification manager has received anything.
        Intent alarm = new Intent(activity, LocalNotificationReceiver.class)
                .putExtra("Title", "Quiet").putExtra("Message", "Not shown").putExtra("IsLocalNotif", true)
                .putExtra("channelId", "muted");
        activity.sendBroadcast(alarm);
        TestHost.idleMain();
        assertEquals(0, unity.messages.size());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // Turning notifications off for the whole app makes even the open "offers" channel refuse,
        // and in this state createNotificationChannel returns null for a null payload.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(NotificationUtils.canReceiveNotification(activity, new JSONObject("{\"channelId\":\"offers\"}")));
        assertNull(NotificationChannelsUtils.createNotificationChannel(activity, null, NotificationManagerCompat.from(activity)));
    }
}
