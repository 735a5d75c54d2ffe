/*
 * Builds and posts Android notifications from a title, body and JSON payload, and answers
 * questions about notification permission, rationale and delivery state. The createNotification
 * overloads parse the payload JSON into a PayloadData, overwrite its text and image settings with
 * their own arguments, and converge on the PayloadData overload. That overload settles an id,
 * picks a custom-layout or plain builder, and posts the result. Both builders share the helpers
 * below for the tap PendingIntent, icons, sound and style. Two lazily filled resource-id caches
 * are static state shared by every call, and wrap converts arbitrary Java values into values
 * org.json accepts.
 */
package com.cydero.notification;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.cydero.ActivityManagerFactory;
import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.models.PayloadData;
import com.cydero.notification.utils.NotificationBitmapUtils;
import com.cydero.notification.utils.NotificationIdUtils;
import com.cydero.notification.utils.PayloadDataReader;
import com.cydero.notification.utils.RichPushNotificationUtils;
import com.cydero.unity.CyderoUnityActivity;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members and is used without creating instances.
 */
public class NotificationUtils {

    // region Constants

    public static final String LARGE_ICON_URL_KEY = "LargeIconUrl";
    public static final String INTENT_NOTIFICATION_ID_KEY = "NotificationId";
    /**
     * Extra set to true on the tap intent only for local notifications; for remote ones the extra
     * is absent rather than false.
     */
    public static final String INTENT_LOCAL_NOTIF_KEY = "IsLocalNotif";
    public static final String INTENT_MESSAGE_KEY = "Message";
    public static final String INTENT_TITLE_KEY = "Title";

    public static final String INTENT_EXTRA_DATA_PREFIX = "APP_EXTRA:";

    public static final String NOTIFICATIONS_PREFS_NAME = "notification_prefs";
    /**
     * Written by setWasNotificationPermissionRequested and checked by
     * wasNotificationPermissionRequested, both in the preferences file named above.
     */
    public static final String PLAYER_PREFS_WAS_PERMISSION_REQUESTED = "was_notification_permission_requested";

    /**
     * Null until the first lookup, then cached for the process; 0 is cached too when the drawable
     * does not exist, so the lookup is never repeated.
     */
    private static Integer cyderoNotificationIconResId;
    /**
     * Same caching rule as the icon id, for the raw sound resource.
     */
    private static Integer cyderoNotificationSoundResId;

    // endregion

    // region Enums

    @SuppressWarnings({"CharsetObjectCanBeUsed", "WeakerAccess"})
    public enum NotificationStatus {
        // Returned when notifications cannot be received at all, or when the id is neither in the
        // scheduled nor the delivered set.
        UNKNOWN,
        SCHEDULED,
        DELIVERED
    }

    // endregion

    // region Public methods

    public static boolean canReceiveNotification(final Context context, JSONObject payload) {
        // From Android 8 a notification is shown only if both the app-level switch and its channel
        // are on, so both are checked; earlier versions have no channels. Any exception makes the
        // answer false.
        try {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The payload may be null, as getNotificationStatus passes it; the channel lookup
                // then works without payload data.
                final String id = NotificationChannelsUtils.getChannelId(notificationManager, payload);
                return notificationManager.areNotificationsEnabled() && NotificationChannelsUtils.isChannelEnabled(notificationManager, id);
            } else {
                return notificationManager.areNotificationsEnabled();
            }
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error determining if the notification channel is enabled", e);
        }

        return false;
    }

    public static void createNotification(
            final Context appContext,
            @Nullable final String token,
            final String title,
            final String message,
            final String payloadJson,
            final boolean isLocalNotification,
            @Nullable final String largeIconUrl,
            final boolean showBigPicture) {
        // Delegates with no big picture URL, so setNotificationBigPicture falls back to the large
        // icon URL when showBigPicture is true.
        createNotification(appContext, token, title, message, payloadJson, isLocalNotification, largeIconUrl, null, showBigPicture);
    }

    public static void createNotification(
            final Context appContext,
            @Nullable final String token,
            final String title,
            final String message,
            final String payloadJson,
            final boolean isLocalNotification,
            @Nullable final String largeIconUrl,
            @Nullable final String bigPictureUrl,
            final boolean showBigPicture) {

        // The explicit arguments below overwrite whatever PayloadDataReader read from the JSON,
        // including setting image URLs to null when null is passed.
        final PayloadData payload = PayloadDataReader.getPayloadData(payloadJson);

        payload.setTitle(title);
        payload.setBody(message);

        payload.setLargeIconUrl(largeIconUrl);
        payload.setBigPictureUrl(bigPictureUrl);
        payload.setShowBigPicture(showBigPicture);

        // The raw payload JSON travels on as the message argument and ends up in the tap intent's
        // payload extra.
        createNotification(appContext, token, payloadJson, payload, isLocalNotification);
    }

    public static void createNotification(
            final Context appContext,
            @Nullable final String token,
            final String title,
            final String message,
            final String payloadJson,
            final boolean isLocalNotification) {

        // Unlike the overload above, image fields stay as parsed from the JSON; only title and
        // body are overwritten.
        final PayloadData payload = PayloadDataReader.getPayloadData(payloadJson);

        payload.setTitle(title);
        payload.setBody(message);

        createNotification(appContext, token, payloadJson, payload, isLocalNotification);
    }

    /**
     * The message string is not shown to the user; it is only stored in the tap intent. Title and
     * body come from payloadData.
     */
    public static void createNotification(Context context, @Nullable String token, final String message, PayloadData payloadData, final boolean isLocalNotification) {

        if (token == null) {
            // The cast keeps the low 32 bits of the millisecond clock, so the id can be negative
            // and repeats roughly every 49.7 days.
            int newNotificationId = (int) System.currentTimeMillis();
            if (NotificationIdUtils.isInternalIdOnUse(context, newNotificationId)) {
                // Flipping the sign gives a second candidate; the flipped value is used without
                // another check. For example 12345 already in use becomes -12345.
                newNotificationId *= -1;
            }

            // Turning the generated int into a UUID keeps both paths on a token string;
            // uuidToInternalId below maps it back to an int.
            token = NotificationIdUtils.internalIdToUuid(newNotificationId);
        }

        if (isLocalNotification) {
            // The local notification is firing now, so it leaves the scheduled set first; this
            // happens even when the foreground check below returns without posting.
            NotificationIdUtils.removeScheduledNotificationIdFromPrefs(context, token);

            // While the app is in the foreground a local notification is dropped, not shown.
            if (ActivityManagerFactory.isInForeground()) {
                return;
            }

            // Clearing rich data and both image URLs sends local notifications down the plain
            // builder with no image downloads.
            payloadData.setRichPushData(null);
            payloadData.setBigPictureUrl(null);
            payloadData.setLargeIconUrl(null);
        }

        NotificationCompat.Builder notificationBuilder = null;

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Rich data selects the custom layout; that builder falls back to the plain one on any
        // failure, so the else branch also runs indirectly.
        if (payloadData.getRichPushData() != null) {
            notificationBuilder = individualRichNotification(context, message, payloadData, isLocalNotification);
        } else {
            notificationBuilder = individualNotification(context, message, payloadData, isLocalNotification);
        }

        // Null only when both builders failed; nothing is posted then and no error reaches the
        // caller.
        if (notificationBuilder != null) {
            // The same token always yields the same int, and posting with an existing tag and id
            // pair replaces the earlier notification.
            final int intNotificationId = NotificationIdUtils.uuidToInternalId(token);

            final Notification notification = notificationBuilder.build();
            // NotificationManagerCompat hands a notification marked for the side channel to its
            // shared handler and posts any other directly.
            notificationManager.notify(null, intNotificationId, notification);
        }
    }

    /**
     * If notifications cannot be received the answer is UNKNOWN even for a scheduled id. Scheduled
     * is checked first, so an id in both sets reports SCHEDULED.
     */
    public static NotificationUtils.NotificationStatus getNotificationStatus(final Context context, final String notificationId) {
        if (NotificationUtils.canReceiveNotification(context, null)) {
            final int internalId = NotificationIdUtils.uuidToInternalId(notificationId);

            if (NotificationIdUtils.isInternalIdScheduled(context, internalId)) {
                return NotificationUtils.NotificationStatus.SCHEDULED;
            }

            if (NotificationIdUtils.isInternalIdDelivered(context, internalId)) {
                return NotificationUtils.NotificationStatus.DELIVERED;
            }
        }

        return NotificationUtils.NotificationStatus.UNKNOWN;
    }

    /**
     * From Android 13 posting needs the POST_NOTIFICATIONS runtime permission; earlier versions
     * have no such permission, so the app-level enabled switch stands in for it. Exceptions give
     * false.
     */
    public static boolean isPushNotificationPermissionGranted(final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                return notificationManager.areNotificationsEnabled();
            }
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error determining if push notifications are enabled", e);
        }

        return false;
    }

    public static String resolveNotificationTitle(final Context context, @Nullable final String title) {
        // A null, empty or whitespace-only title such as "   " is replaced by the app label, which
        // can itself be null if getAppName fails.
        if (title == null || title.trim().isEmpty()) {
            return getAppName(context);
        }

        return title;
    }

    public static boolean wasNotificationPermissionRequested() {
        // Uses the Unity activity singleton as the Context instead of a caller-supplied one,
        // matching setWasNotificationPermissionRequested.
        final CyderoUnityActivity context = CyderoUnityActivity.getInstance();
        final SharedPreferences settings = context.getSharedPreferences(NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE);
        // Only the key's presence matters; the stored value 1 is never read. This requires
        // CyderoUnityActivity.getInstance() to be non-null.
        return settings.contains(PLAYER_PREFS_WAS_PERMISSION_REQUESTED);
    }

    public static void setWasNotificationPermissionRequested() {
        final CyderoUnityActivity context = CyderoUnityActivity.getInstance();
        final SharedPreferences sharedPref = context.getSharedPreferences(NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following wasNotificationPermissionRequested call already sees the key.
        sharedPref.edit().putInt(PLAYER_PREFS_WAS_PERMISSION_REQUESTED, 1).apply();
    }

    /**
     * Returns 1 to show a rationale, 0 not to, and -1 below Android 13 or on any error, such as a
     * ClassCastException when the context is not an Activity.
     */
    @SuppressWarnings("JavadocReference")
    public static int shouldShowRequestPermissionRationale(final Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.POST_NOTIFICATIONS) ? 1 : 0;
            }
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Error determining if should show rationale", e);
        }

        return -1;
    }

    // endregion

    // region Helper methods

    private static String getAppName(Context context) {
        try {
            final int stringId = context.getApplicationInfo().labelRes;
            // A labelRes of 0 means the label is a literal string in nonLocalizedLabel; a label
            // that is not a String makes the cast throw, which yields null.
            return stringId == 0 ? (String) context.getApplicationInfo().nonLocalizedLabel : context.getString(stringId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Throws if the app has no launch intent or the class cannot be loaded; both builders catch
     * this and return null or fall back.
     */
    @SuppressWarnings({"SameParameterValue", "UnspecifiedImmutableFlag"})
    private static PendingIntent getIntent(Context context, final String message, final String uriDeepLink, final boolean isLocalNotification) throws Exception {
        String openURL = uriDeepLink;

        // An empty deep link becomes null so only the launcher branch below handles it.
        if (TextUtils.isEmpty(openURL)) {
            openURL = null;
        }

        final Intent intent;

        if (!TextUtils.isEmpty(openURL)) {
            // A deep link opens through a generic view intent, so any app registered for that URI
            // can handle it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));
        } else {
            final String packageName = context.getPackageName();
            final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // Starts the launcher activity by explicit class name instead of reusing launchIntent
            // itself.
            final String className = launchIntent.getComponent().getClassName();
            intent = new Intent(context, Class.forName(className));
        }

        // The same time-based value is the extra and the request code, so notifications posted in
        // different milliseconds get distinct PendingIntents and FLAG_UPDATE_CURRENT does not
        // overwrite an earlier one's extras.
        final int id = Long.valueOf(System.currentTimeMillis()).intValue();
        intent.putExtra("id", id);
        intent.putExtra("NotificationLaunch", true);
        intent.putExtra("payload", message);

        if (isLocalNotification) {
            intent.putExtra(INTENT_LOCAL_NOTIF_KEY, true);
        }

        // FLAG_IMMUTABLE is required because Android 12 and later reject PendingIntents created
        // without a mutability flag.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int getNotificationIconResId(Context context) {
        if (cyderoNotificationIconResId == null) {
            // getIdentifier returns 0 when no drawable named notifications_icon exists in the app
            // package.
            cyderoNotificationIconResId = context.getResources().getIdentifier("notifications_icon", "drawable", context.getPackageName());
        }

        return cyderoNotificationIconResId;
    }

    public static Uri getNotificationSoundUri(Context context) {
        if (cyderoNotificationSoundResId == null) {
            cyderoNotificationSoundResId = context.getResources().getIdentifier("cydero_notification", "raw", context.getPackageName());
        }

        if (cyderoNotificationSoundResId > 0) {
            return Uri.parse("android.resource://" + context.getPackageName() + "/" + cyderoNotificationSoundResId);
        }

        return null;
    }

    /**
     * Any exception, including one from getIntent or an image download, is logged and turns into
     * null, leaving the caller with nothing to post.
     */
    private static NotificationCompat.Builder individualNotification(Context context, final String message, final PayloadData payloadData, final boolean isLocalNotification) {
        try {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            final PendingIntent contentIntent = getIntent(context, message, payloadData.getUriDeepLink(), isLocalNotification);

            final String title = payloadData.getTitle();
            final String body = payloadData.getBody();
            final String largeIconUrl = payloadData.getLargeIconUrl();
            final String bigPictureUrl = payloadData.getBigPictureUrl();
            final boolean hasBigPicture = payloadData.isShowBigPicture();

            final String channelId = NotificationChannelsUtils.getChannelId(notificationManager, payloadData);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

            // String concatenation turns a null title or body into the text "null" in the ticker.
            final String tickerText = title + " " + body;

            notificationBuilder.setTicker(tickerText);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(body);
            notificationBuilder.setContentIntent(contentIntent);
            // BigTextStyle is set first so long bodies expand; setNotificationBigPicture replaces
            // it only when a bitmap is obtained.
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            notificationBuilder.setStyle(bigTextStyle);
            // A null group keeps each notification standalone instead of bundled.
            notificationBuilder.setGroup(null);
            notificationBuilder.setAutoCancel(true);

            setNotificationLargeIcon(context, notificationBuilder, largeIconUrl);

            if (hasBigPicture) {
                // The big picture falls back to the large icon URL when no big picture URL is set.
                setNotificationBigPicture(context, notificationBuilder, bigPictureUrl, largeIconUrl);
            }

            setNotificationSound(context, notificationBuilder);
            // The small icon is set last and only when the drawable exists.
            setNotificationIcon(context, notificationBuilder);

            return notificationBuilder;
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", String.format("Error while creating the notification: %s", e));
            return null;
        }
    }

    /**
     * Builds collapsed and expanded custom views from the rich data; any failure falls back to
     * individualNotification, which can still return null.
     */
    private static NotificationCompat.Builder individualRichNotification(Context context, final String message, final PayloadData payloadData, final boolean isLocalNotification) {
        try {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            final PendingIntent contentIntent = getIntent(context, message, payloadData.getUriDeepLink(), isLocalNotification);

            final String channelId = NotificationChannelsUtils.getChannelId(notificationManager, payloadData);

            final String packageName = context.getPackageName();
            final String title = payloadData.getTitle();
            final String body = payloadData.getBody();

            @SuppressWarnings("WeakerAccess")
            final Pair<RemoteViews, RemoteViews> customLayoutViews =
                    RichPushNotificationUtils.createCustomLayoutViews(context, packageName, payloadData);
            // first is the collapsed view and second the expanded one, matching the two setters
            // below.
            final RemoteViews smallViews = customLayoutViews.first;
            final RemoteViews bigViews = customLayoutViews.second;

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

            final String tickerText = title + " " + body;

            notificationBuilder.setTicker(tickerText);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(body);
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setCustomBigContentView(bigViews);
            notificationBuilder.setCustomContentView(smallViews);
            notificationBuilder.setGroup(null);
            notificationBuilder.setAutoCancel(true);
            // DecoratedCustomViewStyle keeps the system header and actions around the custom
            // views.
            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

            setNotificationSound(context, notificationBuilder);
            setNotificationIcon(context, notificationBuilder);

            return notificationBuilder;
        } catch (Exception e) {
            Log.e("[NOTIFICATION-SDK]", String.format("Error while creating the rich notification. Creating default notification instead. Error: %s", e));
            return individualNotification(context, message, payloadData, isLocalNotification);
        }
    }

    private static void setNotificationBigPicture(Context context, NotificationCompat.Builder notificationBuilder, final String bigPictureUrl, final String largeIconUrl) {
        final String pictureUrl;

        // With bigPictureUrl "" and a large icon URL set, the large icon image is used as the big
        // picture.
        if (!TextUtils.isEmpty(bigPictureUrl)) {
            pictureUrl = bigPictureUrl;
        } else {
            pictureUrl = largeIconUrl;
        }

        final Bitmap bitMap = NotificationBitmapUtils.getBigPictureFromUrl(context, pictureUrl);

        if (bitMap != null) {
            final NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle();
            bigPicture.bigPicture(bitMap);
            notificationBuilder.setStyle(bigPicture);
        } else {
            // On failure the BigTextStyle set earlier stays in place.
            Log.w("[NOTIFICATION-SDK]", "Big image download failed for URL: " + pictureUrl);
        }
    }

    private static void setNotificationIcon(Context context, NotificationCompat.Builder notificationBuilder) {
        final int resId = getNotificationIconResId(context);

        // Without the drawable no small icon is set on the builder.
        if (resId != 0) {
            notificationBuilder.setSmallIcon(resId);
        }
    }

    private static void setNotificationLargeIcon(Context context, NotificationCompat.Builder notificationBuilder, final String url) {
        // Empty or null URLs skip the download entirely.
        if (!TextUtils.isEmpty(url)) {
            final Bitmap largeIconBitmap = NotificationBitmapUtils.getLargeIconFromUrl(context, url);

            if (largeIconBitmap != null) {
                notificationBuilder.setLargeIcon(largeIconBitmap);
            } else {
                Log.w("[NOTIFICATION-SDK]", "Large icon download failed for URL: " + url);
            }
        }
    }

    private static void setNotificationSound(Context context, NotificationCompat.Builder notificationBuilder) {
        // From Android 8 the sound comes from the notification channel, so the builder sound is
        // set only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final Uri soundUri = getNotificationSoundUri(context);

            if (soundUri != null) {
                try {
                    notificationBuilder.setSound(soundUri);
                } catch (Exception e) {
                    Log.e("[NOTIFICATION-SDK]", "Error while setting the sound for the notification");
                }
            }
        }
    }

    /**
     * Converts any value into what JSONObject and JSONArray accept: null becomes JSONObject.NULL,
     * collections, arrays and maps become JSON containers, boxed primitives and strings pass
     * through, other java.* objects become their toString, and anything else becomes null.
     */
    public static Object wrap(final Object object) {
        if (object == null) {
            return JSONObject.NULL;
        }

        if (object instanceof JSONArray || object instanceof JSONObject) {
            return object;
        }

        // Catches JSONObject.NULL itself, which is neither a JSONArray nor a JSONObject.
        if (object.equals(JSONObject.NULL)) {
            return object;
        }

        try {
            if (object instanceof Collection) {
                return new JSONArray((Collection) object);
            } else if (object.getClass().isArray()) {
                // Arrays, including primitive ones, are wrapped element by element through
                // recursion, so an int array {1, 2} becomes [1,2].
                final JSONArray jsonArray = new JSONArray();
                final int length = Array.getLength(object);

                for (int i = 0; i < length; ++i) {
                    final Object wrappedObject = wrap(Array.get(object, i));
                    jsonArray.put(wrappedObject);
                }

                return jsonArray;
            }

            if (object instanceof Map) {
                return new JSONObject((Map) object);
            }

            if (object instanceof Boolean ||
                    object instanceof Byte ||
                    object instanceof Character ||
                    object instanceof Double ||
                    object instanceof Float ||
                    object instanceof Integer ||
                    object instanceof Long ||
                    object instanceof Short ||
                    object instanceof String) {
                return object;
            }

            // Other standard-library types are stringified, for example a java.util.Date becomes
            // its toString text; a class with no package throws here and is caught, giving null.
            if (object.getClass().getPackage().getName().startsWith("java.")) {
                return object.toString();
            }
        } catch (Exception e) {
            // Any conversion failure, such as a map with keys JSONObject rejects, yields null
            // instead of propagating.
            return null;
        }

        return null;
    }

    // endregion

}
