/*
 * Feeds Firebase RemoteMessage objects to FirebaseMessagingServiceProxy and checks the outcome. A
 * plain push is sent to Unity as a remote-received event and posted with its deep link. A null
 * message or empty data produces nothing. A message whose origin names another handler is passed
 * to that handler and not posted by this service. Each test starts the activity and recording
 * Unity host before creating the service.
 */
package com.cydero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cydero.acme.push.AcmeFirebaseMessagingService;
import com.cydero.notification.push.FirebaseMessagingServiceProxy;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@Config(shadows = PlatformNotificationManager.class)
@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
    private FirebaseMessagingServiceProxy service;
    private NotificationManager manager;
    private TestHost.RecordingUnity unity;

    @Before
    public void startApp() {
        CyderoUnityActivity activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        unity = TestHost.playUnity();
        // Building the service through Robolectric runs its onCreate before messages arrive.
        service = Robolectric.buildService(FirebaseMessagingServiceProxy.class).create().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RemoteMessage message(Map<String, String> data) {
        // The message carries only a data map, which is where the title, body and deep link are
        // read from.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void aPushReachesUnityAndIsPosted() throws Exception {
        service.onMessageReceived(message(Map.of("title", "Raid", "body", "Boss is up", "uriDeepLink", "cydero://raid")));

        assertEquals(1, unity.messages.size());
        String event = unity.messages.get(0);
        assertTrue(event.startsWith("AndroidMessage NotificationNativeBridge.HandleNativeRemoteNotificationReceived "));
        JSONObject payload = new JSONObject(event.substring(event.indexOf('{')));
        assertEquals("remote", payload.getString("notification_type"));
        // The Unity payload is marked as remote and flagged as launched from a notification.
        assertTrue(payload.getBoolean("SPLaunchedFromNotification"));

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Raid", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Boss is up", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("cydero://raid", shadowOf(posted.get(0).contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void emptyMessagesAreIgnored() {
        // Neither a null message nor a message with empty data may reach Unity or post anything.
        service.onMessageReceived(null);
        service.onMessageReceived(message(Map.of()));
        assertEquals(0, unity.messages.size());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void otherOriginsGoToTheirHandlerByName() {
        // Origin "acme" routes the message to AcmeFirebaseMessagingService, whose static payloads
        // list records it. Unity still gets one message, but nothing is posted here.
        service.onMessageReceived(message(Map.of("origin", "acme", "title", "Hi", "body", "There")));
        assertEquals(1, AcmeFirebaseMessagingService.payloads.size());
        assertEquals(1, unity.messages.size());
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // An origin with no matching handler resolves to false.
        assertFalse(service.resolveUnknownOrigin("nobody", Map.of(), "{}", message(Map.of("a", "b")), service));
    }
}
