/*
 * Checks two pieces of storage and parsing without an activity. StackingNotifications appends
 * title and message pairs to a cache and reads them back as a JSONArray in insertion order.
 * PayloadDataReader turns a payload JSON string into PayloadData, parsing a nested RichPush string
 * as its own document. Invalid input gives null rather than an exception.
 */
package com.cydero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cydero.notification.models.PayloadData;
import com.cydero.notification.utils.PayloadDataReader;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StackingAndPayloadTest {
    @Test
    public void cachedNotificationsAreReadBackInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh application yields an empty array, not null. Only a null context yields null, as
        // the last assertion shows.
        assertEquals(0, StackingNotifications.getCachedNotifications(context).length());
        StackingNotifications.cacheNotification(context, "One", "first");
        StackingNotifications.cacheNotification(context, "Two", "second");
        // Entries come back in insertion order, each with "title" and "message" fields.
        JSONArray cached = StackingNotifications.getCachedNotifications(context);
        assertEquals(2, cached.length());
        assertEquals("One", cached.getJSONObject(0).getString("title"));
        assertEquals("second", cached.getJSONObject(1).getString("message"));
        assertNull(StackingNotifications.getCachedNotifications(null));
    }

    @Test
    public void payloadJsonWithItsNestedRichPushDocument() {
        // RichPush is a JSON document stored as a string value, so its quotes are escaped once for
        // JSON and again for Java.
        PayloadData payload = PayloadDataReader.getPayloadData("{\"title\":\"T\",\"body\":\"B\",\"channelId\":\"offers\","
                + "\"uriDeepLink\":\"cydero://x\",\"LargeIconUrl\":\"http://icon\",\"BigPicture\":true,"
                + "\"RichPush\":\"{\\\"BackgroundColor\\\":\\\"#000000\\\",\\\"TitleImageBottom\\\":true}\"}");
        assertEquals("T", payload.getTitle());
        assertEquals("offers", payload.getChannelId());
        assertEquals("cydero://x", payload.getUriDeepLink());
        assertEquals("http://icon", payload.getLargeIconUrl());
        assertTrue(payload.isShowBigPicture());
        assertEquals("#000000", payload.getRichPushData().getBackgroundColor());
        assertTrue(payload.getRichPushData().isTitleImageBottom());

        // Without a RichPush field the other fields still parse, but the rich data is null.
        assertNull(PayloadDataReader.getPayloadData("{\"title\":\"T\"}").getRichPushData());
        // Text that is not JSON and an empty string both give a null payload.
        assertNull(PayloadDataReader.getPayloadData("not json"));
        assertNull(PayloadDataReader.getPayloadData(""));
    }
}
