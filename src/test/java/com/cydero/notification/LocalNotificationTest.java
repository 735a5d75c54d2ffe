/*
 * Tests local notifications scheduled through the Unity proxy in a Robolectric host. Each test
 * starts the activity and a recording Unity host, then schedules through schedule(). It fires the
 * earliest shadow alarm and checks what Unity received, what the notification manager shows and
 * the status the proxy reports. Whether a fired alarm posts anything depends on whether the test
 * paused the activity first. Statuses are compared as enum ordinals because the proxy returns them
 * as ints.
 */
package com.cydero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.local.LocalNotificationUtils;
import com.cydero.notification.unity.NotificationUnityProxy;
import com.cydero.notification.utils.NotificationIdUtils;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.List;

@Config(shadows = PlatformNotificationManager.class)
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * Status constants are ordinals because getLocalNotificationStatus returns an int.
     */
    private static final int SCHEDULED = NotificationUtils.NotificationStatus.SCHEDULED.ordinal();
    private static final int DELIVERED = NotificationUtils.NotificationStatus.DELIVERED.ordinal();
    private static final int UNKNOWN = NotificationUtils.NotificationStatus.UNKNOWN.ordinal();

    private ActivityController<CyderoUnityActivity> controller;
    private TestHost.RecordingUnity unity;
    private ShadowAlarmManager alarms;
    private NotificationManager manager;

    @Before
    public void startApp() {
        // setup() drives the activity through create, start and resume, so it stays in the
        // foreground until a test calls controller.pause().
        controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        // Everything sent to Unity from here on is collected in unity.messages, which the
        // assertions count and read in order.
        unity = TestHost.playUnity();
        alarms = shadowOf((AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE));
        manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Static, so the counter keeps climbing across tests in the class. Ids start at 1000, above
     * the id 7 that the storage test treats as stale.
     */
    private static int nextId = 1000;

    private static String schedule(int seconds) {
        // Notification ids are UUIDs that carry the internal int id (NotificationIdUtils.internalIdToUuid).
        String id = NotificationIdUtils.internalIdToUuid(nextId++);
        // As Unity calls it: id, title, text, delay, channel, custom keys and values.
        NotificationUnityProxy.scheduleLocalNotification(id, "Sale", "Half price", seconds, "offers",
                new String[]{"level"}, new String[]{"3"});
        return id;
    }

    /**
     * Fires the earliest pending alarm, then idles the main looper so work posted by the receiver
     * runs before the assertions.
     */
    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestHost.idleMain();
    }

    @Test
    public void aScheduledNotificationIsDeliveredWhenTheAlarmFires() throws Exception {
        NotificationChannelsUtils.createNotificationChannels(controller.get());
        // The trigger time is bracketed by clock readings taken before and after scheduling. With
        // a 60 s delay it must fall between before + 60000 and the later reading + 60000.
        long before = System.currentTimeMillis();
        String id = schedule(60);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        assertEquals(SCHEDULED, NotificationUnityProxy.getLocalNotificationStatus(id));

        // Pausing puts the app in the background. A fired alarm then posts a system notification,
        // unlike the foreground case in the next test.
        controller.pause();
        fireAlarm();

        assertEquals(1, unity.messages.size());
        String event = unity.messages.get(0);
        assertTrue(event.startsWith("AndroidMessage NotificationNativeBridge.HandleNativeLocalNotificationReceived "));
        // The JSON payload starts at the first '{' after the fixed event prefix.
        JSONObject options = new JSONObject(event.substring(event.indexOf('{')));
        assertEquals("3", options.getString("level"));
        assertEquals("local", options.getString("notification_type"));
        assertEquals(id, options.getString("NotificationId"));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Sale", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("offers", posted.get(0).getChannelId());
        assertEquals(DELIVERED, NotificationUnityProxy.getLocalNotificationStatus(id));

        // Clearing a delivered notification removes it from the manager, and its status falls back
        // to UNKNOWN rather than staying DELIVERED.
        NotificationUnityProxy.clearLocalNotification(id);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(UNKNOWN, NotificationUnityProxy.getLocalNotificationStatus(id));
    }

    @Test
    public void nothingIsPostedWhileTheAppIsInTheForeground() throws Exception {
        // With no pause the app is in the foreground. Unity still receives the event, but nothing
        // is posted and the status ends as UNKNOWN instead of DELIVERED.
        String id = schedule(0);
        fireAlarm();
        assertEquals(1, unity.messages.size());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertEquals(UNKNOWN, NotificationUnityProxy.getLocalNotificationStatus(id));
    }

    @Test
    public void clearingPendingOneAndDelivered() throws Exception {
        String first = schedule(60);
        String second = schedule(120);
        // Clearing one pending notification cancels only its own alarm, so two scheduled alarms
        // become one.
        NotificationUnityProxy.clearLocalNotification(first);
        assertEquals(UNKNOWN, NotificationUnityProxy.getLocalNotificationStatus(first));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SCHEDULED, NotificationUnityProxy.getLocalNotificationStatus(second));

        // Clearing all notifications cancels the remaining alarm and empties the stored list of
        // scheduled ids.
        NotificationUnityProxy.clearLocalNotifications();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(controller.get()).length);

        controller.pause();
        // createNotification posts directly without any alarm. Two posts give two notifications,
        // which clearDeliveredNotifications then removes together.
        NotificationUtils.createNotification(controller.get(), null, "A", "a", "{}", false);
        NotificationUtils.createNotification(controller.get(), null, "B", "b", "{}", false);
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        NotificationUnityProxy.clearDeliveredNotifications();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void storageIntegrityKeepsOnlyScheduledIds() {
        String scheduled = schedule(60);
        String stale = NotificationIdUtils.internalIdToUuid(7);
        // Two ids with no alarm behind them are stored: one that is not a UUID and one well-formed
        // UUID for internal id 7.
        NotificationIdUtils.addScheduledNotificationIdToPrefs(controller.get(), "not-a-uuid");
        NotificationIdUtils.addScheduledNotificationIdToPrefs(controller.get(), stale);
        // The integrity check drops both unbacked ids and keeps only the id whose alarm is still
        // scheduled.
        LocalNotificationUtils.checkStorageIntegrity(controller.get());
        assertEquals(Arrays.asList(scheduled), Arrays.asList(NotificationIdUtils.getAllScheduledNotificationIdFromPrefs(controller.get())));
    }

    @Test
    public void idsRoundTripThroughUuidsAndACollidingIdFlipsItsSign() {
        assertEquals("00000000-0000-0000-0000-000001000000", NotificationIdUtils.internalIdToUuid(1));
        // The round trip is checked on zero, both signs and Integer.MIN_VALUE, so the conversion
        // must keep all 32 bits.
        for (int id : new int[]{0, 1, -1, 123456789, Integer.MIN_VALUE}) {
            assertEquals(id, NotificationIdUtils.uuidToInternalId(NotificationIdUtils.internalIdToUuid(id)));
        }
        // Every id the clock can give in the next seconds is taken, so the new notification's id collides.
        controller.pause();
        // The cast truncates milliseconds to an int, which may be negative. The loop then occupies
        // the 5000 ids from now to now + 4999 with placeholders.
        int now = (int) System.currentTimeMillis();
        Notification placeholder = new Notification();
        for (int id = now; id < now + 5000; id++) {
            manager.notify(id, placeholder);
        }
        NotificationUtils.createNotification(controller.get(), null, "A", "a", "{}", false);
        int posted = 0;
        for (android.service.notification.StatusBarNotification active : manager.getActiveNotifications()) {
            // A colliding id is posted with its sign flipped, so it lands in (-now - 5000, -now].
            // For example, with now = 1000 that is -1000 down to -5999, and exactly one such
            // notification must exist.
            if (active.getId() <= -now && active.getId() > -now - 5000) {
                posted++;
            }
        }
        assertEquals(1, posted);
    }
}
