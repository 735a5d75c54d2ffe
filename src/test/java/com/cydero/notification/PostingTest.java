/*
 * Posts notifications through NotificationUtils.createNotification using images served by a local
 * ImageServer. It checks the resulting Notification: text, ticker, icons, big picture, content
 * intent, rich push layouts and the image cache on disk. Each test gets a fresh activity and
 * server, and the @After method closes the server. The bitmap helpers are also called directly to
 * check scaling. Native graphics mode is set so PNG decoding and cached files use real image data.
 */
package com.cydero.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydero.notification.utils.NotificationBitmapUtils;
import com.cydero.sdk.notification.R;
import com.cydero.unity.CyderoUnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/** Real image encoding and decoding (native graphics), since rich push images go through cached files. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    private CyderoUnityActivity activity;
    private NotificationManager manager;
    private ImageServer images;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new server per test keeps its request list empty at the start and its port fresh.
        images = new ImageServer();
    }

    @After
    public void stopServer() {
        images.close();
    }

    /**
     * Fails unless exactly one notification was posted, then returns it.
     */
    private Notification onlyNotification() {
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void plainNotificationWithDownloadedImagesAndDeepLink() throws Exception {
        String payload = "{\"uriDeepLink\":\"cydero://promo/9\"}";
        NotificationUtils.createNotification(activity, null, "Sale", "Half price today", payload, false,
                images.url("/300x300.png"), images.url("/800x400.png"), true);

        Notification notification = onlyNotification();
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The ticker joins title and text with a single space.
        assertEquals("Sale Half price today", notification.tickerText.toString());
        assertNotNull(notification.getLargeIcon());
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // Expected dimensions come from the same helper on the same URL, so the test follows its
        // scaling rather than fixed numbers.
        Bitmap expected = NotificationBitmapUtils.getBigPictureFromUrl(activity, images.url("/800x400.png"));
        assertEquals(expected.getWidth(), picture.getWidth());
        assertEquals(expected.getHeight(), picture.getHeight());
        // The small icon must be the app drawable named notifications_icon, looked up by name.
        assertEquals(activity.getResources().getIdentifier("notifications_icon", "drawable", activity.getPackageName()),
                notification.getSmallIcon().getResId());

        // A uriDeepLink in the payload makes the content intent an ACTION_VIEW on that URI. The
        // intent still carries the payload and the launch flag.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("cydero://promo/9", opened.getDataString());
        assertEquals(payload, opened.getStringExtra("payload"));
        assertTrue(opened.getBooleanExtra("NotificationLaunch", false));
    }

    @Test
    public void aFailedDownloadStillPostsWithBigText() {
        // /missing.png returns 404 and no big picture URL is given. The post must still happen,
        // with no large icon and the body in big text style.
        NotificationUtils.createNotification(activity, null, "Sale", "Half price today", "{}", false,
                images.url("/missing.png"), null, true);

        Notification notification = onlyNotification();
        assertNull(notification.getLargeIcon());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // Without a deep link, the content intent targets the activity class directly.
        assertEquals(CyderoUnityActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void imagesAreScaledToTheRequestedSize() {
        // Expected side for the stretched bitmap: 100 dp times density plus 0.5, rounded. At
        // density 1 that is round(100.5) = 101 pixels.
        int side = Math.round(100 * activity.getResources().getDisplayMetrics().density + 0.5f);
        Bitmap fitted = NotificationBitmapUtils.getBitmapFromUrlWithMaxDp(activity, images.url("/400x100.png"), 100, 100, false);
        // Without stretching, a 400x100 source in a 100x100 dp box is expected at 100x25, a
        // quarter of each side, keeping the 4:1 ratio.
        assertEquals(400 >> 2, fitted.getWidth());
        assertEquals(100 >> 2, fitted.getHeight());
        // With stretching both sides become the computed side, so the ratio is not kept.
        Bitmap stretched = NotificationBitmapUtils.getBitmapFromUrlWithMaxDp(activity, images.url("/400x100.png"), 100, 100, true);
        assertEquals(side, stretched.getWidth());
        assertEquals(side, stretched.getHeight());
        // A 404 yields null instead of a bitmap.
        assertNull(NotificationBitmapUtils.getBitmapFromUrlWithMaxDp(activity, images.url("/none.png"), 100, 100, true));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void largeIconsTakeThePlatformsIconSize() {
        Bitmap icon = NotificationBitmapUtils.getLargeIconFromUrl(activity, images.url("/300x300.png"));
        assertEquals(activity.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width), icon.getWidth());
        assertEquals(activity.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), icon.getHeight());
    }

    @Test
    public void richPushFillsBothLayoutsAndCachesItsImages() {
        // The rich push settings are their own JSON document. JSONObject.quote embeds them as an
        // escaped string value inside the payload.
        String richPush = "{\"BackgroundColor\":\"#112233\",\"TextColor\":\"#FF0000\",\"TitleImageBottom\":true,"
                + "\"TitleUrl\":\"" + images.url("/200x20.png") + "\"}";
        String payload = "{\"title\":\"Event\",\"body\":\"Starts now\",\"RichPush\":" + org.json.JSONObject.quote(richPush) + "}";
        NotificationUtils.createNotification(activity, null, "Event", "Starts now", payload, false,
                images.url("/96x96.png"), images.url("/768x384.png"), true);

        Notification notification = onlyNotification();
        // The collapsed and expanded layouts must both carry the same colors, text and visibility.
        for (android.widget.RemoteViews views : new android.widget.RemoteViews[]{notification.contentView, notification.bigContentView}) {
            View root = views.apply(activity, new FrameLayout(activity));
            // "#112233" is read as an opaque ARGB color, 0xFF112233.
            assertEquals(0xFF112233, ((ColorDrawable) root.findViewById(R.id.solrolorNotificationRootLayout).getBackground()).getColor());
            TextView body = root.findViewById(R.id.solrolorNotificationBodyText);
            assertEquals("Starts now", body.getText().toString());
            assertEquals(0xFFFF0000, body.getCurrentTextColor());
            // With TitleImageBottom true, the bottom title image shows while the top image and the
            // text title are hidden.
            assertEquals(View.GONE, root.findViewById(R.id.solrolorNotificationTitleText).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.solrolorNotificationBotTitleImage).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.solrolorNotificationTopTitleImage).getVisibility());
            assertEquals(View.VISIBLE, root.findViewById(R.id.solrolorNotificationLargeIcon).getVisibility());
            assertEquals(View.GONE, root.findViewById(R.id.solrolorNotificationBackground).getVisibility());
        }
        View expanded = notification.bigContentView.apply(activity, new FrameLayout(activity));
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.solrolorNotificationBigPicture).getVisibility());

        // Three images are cached: the large icon, the big picture and the title image.
        File[] cached = new File(activity.getCacheDir(), "solrolor_notification_cache").listFiles();
        assertEquals(3, cached.length);
        int requests = images.requests.size();
        // An identical second post must be served from the cache, leaving the server's request
        // count unchanged.
        NotificationUtils.createNotification(activity, null, "Event", "Starts now", payload, false,
                images.url("/96x96.png"), images.url("/768x384.png"), true);
        assertEquals("cached images are not fetched again", requests, images.requests.size());
    }
}
