/*
 * Registers the app's Android notification channels and decides which channel id a notification
 * should use. createNotificationChannels runs only on O and later. It removes the "cydero_local"
 * channel if present, creates the general "cydero_remote" channel with a localized name, then
 * reads a JSON array from the raw resource notification_channels and creates one channel per entry
 * through createNotificationChannel. The getChannelId overloads take an id from a payload and pass
 * it to getValidChannelId, which falls back to the general id when no such channel is registered.
 * All parsing shares one Gson instance that is built on first use.
 */
package com.cydero.notification.channels;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.cydero.notification.NotificationUtils;
import com.cydero.notification.models.PayloadData;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class NotificationChannelsUtils {
    /**
     * Built on first use by getGson and reused afterwards; the lazy check is not synchronized.
     */
    private static Gson gson;
    /**
     * Id of the fallback channel: getChannelId and getValidChannelId return it whenever the
     * requested id is empty or not registered.
     */
    private static final String GENERAL_NOTIFICATION_CHANNEL = "cydero_remote";
    /**
     * Name of the string resource that gives the general channel its display name; when the app
     * has no such resource, "General notifications" is used.
     */
    private static final String DEFAULT_NOTIFICATIONS_RESOURCE_GENERAL_CHANNEL_NAME = "sp_notification_remote_channel_name";
    /**
     * JSON key read by the JSONObject overload of getChannelId.
     */
    public static final String PAYLOAD_CHANNEL_ID = "channelId";

    /**
     * Treats key as the name of a string resource in the app package and returns that resource's
     * text. When key is null or empty, or no such resource exists, key itself comes back, so the
     * JSON file may hold either resource names or literal text. For example, "promo_name" with a
     * matching resource gives its localized text, while "Promotions" with no resource stays
     * "Promotions".
     */
    private static String GetLocalizedString(String key, Context context)
    {
        String localizedString = key;
        if (!TextUtils.isEmpty(key))
        {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when nothing matches, which the check below turns into the
            // pass-through case.
            int id = resources.getIdentifier(key, "string", context.getApplicationInfo().packageName);
            if (id != 0)
            {
                localizedString = resources.getString(id);
            }
        }
        return localizedString;
    }

    /**
     * Parses the raw channel file as a list of CyderoNotificationChannel and creates each entry
     * with the same manager. A missing file gives an empty string, which Gson parses to null, so
     * nothing is created. A parse error is logged and skips the whole list, and null array entries
     * are skipped one by one.
     */
    private static void configureNotificationChannels(final Context context, NotificationManagerCompat notificationManager){
        if (context == null){
            return;
        }

        List<CyderoNotificationChannel> notifChannels = null;
        try{
            String channelResource = getChannelsResource(context);
            // The anonymous subclass keeps the generic element type at runtime, so Gson builds
            // CyderoNotificationChannel objects rather than maps.
            TypeToken<List<CyderoNotificationChannel>> channelListToken = new TypeToken<List<CyderoNotificationChannel>>(){};
            notifChannels = getGson().fromJson(channelResource, channelListToken.getType());
        }
        catch (Exception e){
            Log.e("[NOTIFICATION-SDK]", "Error parsing the Notification Channels", e);
        }

        if (notifChannels != null){
            for (CyderoNotificationChannel notificationChannel : notifChannels){
                if(notificationChannel == null) {
                    continue;
                }

                createNotificationChannel(context, notificationChannel, notificationManager);
            }
        }
    }

    /**
     * Returns the channel id on success. Returns null when the context or model is null, the
     * notification manager is missing, the id or name is empty, or any step throws.
     */
    public static String createNotificationChannel(Context context, CyderoNotificationChannel cyderoNotificationChannel, NotificationManagerCompat notificationManager) {
		// channelId stays null until every check has passed, so each early return reports failure
		// to the caller.
		String channelId = null;
		if (context == null || cyderoNotificationChannel == null)
		{
			return channelId;
		}

		try {
			if (notificationManager == null)
			{
				Log.w("[NOTIFICATION-SDK]", "Notification manager is null");
				return channelId;
			}

            if (TextUtils.isEmpty(cyderoNotificationChannel.getId())
                    || TextUtils.isEmpty(cyderoNotificationChannel.getName())) {
                Log.w("[NOTIFICATION-SDK]", "Invalid Notification Channel. Name and Id are mandatory to create a Notification Channel.");
                return channelId;
            }

            // Name and description are both localized; a null description stays null and the
            // channel is left without one.
            String channelName = GetLocalizedString(cyderoNotificationChannel.getName(), context);
            String channelDescription = GetLocalizedString(cyderoNotificationChannel.getDescription(), context);
            channelId = cyderoNotificationChannel.getId();
            // The model's importance is passed straight to the framework constructor; a value it
            // rejects throws and is turned into a null result by the catch below.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, cyderoNotificationChannel.getImportance());
            if (!TextUtils.isEmpty(channelDescription)) {
                channel.setDescription(channelDescription);
            }
            if (cyderoNotificationChannel.isEnableLights()) {
                channel.enableLights(true);
                // The light color is applied only when lights are enabled, so a color given
                // without the enable flag has no effect.
                channel.setLightColor(cyderoNotificationChannel.getLightColor());
            }
            if (cyderoNotificationChannel.isEnableVibration()) {
                channel.enableVibration(true);
                // A null or zero-length pattern still enables vibration but leaves the system
                // default pattern.
                if (cyderoNotificationChannel.getVibrationPattern() != null
                        && cyderoNotificationChannel.getVibrationPattern().length != 0) {
                    channel.setVibrationPattern(cyderoNotificationChannel.getVibrationPattern());
                }

            }
            if (!TextUtils.isEmpty(cyderoNotificationChannel.getGroupId())) {
                // The group is labelled with this channel's name, so when several channels share a
                // group id, the group shows the name passed in the most recent call.
                NotificationChannelGroup group = new NotificationChannelGroup(cyderoNotificationChannel.getGroupId(), cyderoNotificationChannel.getName());
                // The group is registered before the channel that refers to it is created further
                // down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannelGroup(group);
                channel.setGroup(cyderoNotificationChannel.getGroupId());
            }
            channel.setLockscreenVisibility(cyderoNotificationChannel.getLockscreenVisibility());
            channel.setBypassDnd(cyderoNotificationChannel.isBypassDnd());
            channel.setShowBadge(cyderoNotificationChannel.isShowBadge());

			// The sound comes from NotificationUtils for every channel rather than from the model;
			// a null result leaves the system default sound.
			Uri actualDefaultRingtone = NotificationUtils.getNotificationSoundUri(context);
			if(actualDefaultRingtone != null)
			{
				channel.setSound(actualDefaultRingtone, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			}

            // Re-creating an id that already exists only updates its name and description (and a
            // group not yet set), so changed light, vibration, sound or importance settings do not
            // reach channels already on the device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannel(channel);
			channelId = cyderoNotificationChannel.getId();
		}
		catch (Throwable e)
		{
			// Catching Throwable turns errors as well as exceptions from building or registering
			// the channel into a null result.
			Log.w("[NOTIFICATION-SDK]", "Failed to create notification channel.");
			channelId = null;
		}

		return channelId;
	}

    /**
     * Sets up every channel, in a fixed order: the legacy local channel is deleted, the general
     * channel is created, then the file's channels. A file entry that reuses the general id comes
     * second and, under the update rule above, can change only its name and description.
     */
    public static void createNotificationChannels(Context context){

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        Resources resources = context.getResources();

        // Delete the old local notifications channel if it exists
        boolean localNotificationChannelExists = existsNotificationChannel(context,"cydero_local", notificationManager);
        if (localNotificationChannelExists && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationManager.deleteNotificationChannel("cydero_local");
        }

        // Default display name used when the app defines no resource with that name.
        String channelName = "General notifications";
        int resId = resources.getIdentifier(DEFAULT_NOTIFICATIONS_RESOURCE_GENERAL_CHANNEL_NAME, "string", context.getPackageName());
        if (resId != 0) {
            channelName = resources.getString(resId);
        }
        // Only id and name are set here; every other setting keeps the default values of
        // CyderoNotificationChannel.
        CyderoNotificationChannel remoteChannel = new CyderoNotificationChannel(GENERAL_NOTIFICATION_CHANNEL, channelName);
        createNotificationChannel(context, remoteChannel, notificationManager);

        configureNotificationChannels(context, notificationManager);
    }

    /**
     * Takes the payload's channel id, or the general id when payloadData is null or its id is
     * empty, and then checks that the channel is registered.
     */
    public static String getChannelId(NotificationManagerCompat notificationManager, PayloadData payloadData) {
        String channelId = null;

        if (payloadData != null) {
            channelId = payloadData.getChannelId();
        }

        if (TextUtils.isEmpty(channelId)) {
            channelId = GENERAL_NOTIFICATION_CHANNEL;
        }

        return getValidChannelId(notificationManager, channelId);
    }

    /**
     * A missing key leaves channelId null, which getValidChannelId replaces with the general id. A
     * null payload makes has() throw inside the try, so it is logged and falls back the same way.
     */
    public static String getChannelId(NotificationManagerCompat notificationManager, JSONObject payload) {
        String channelId = null;
        try {
            if (payload.has(PAYLOAD_CHANNEL_ID)) {
                channelId = payload.getString(PAYLOAD_CHANNEL_ID);
            }
        }
        catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "Problem retrieving the channel id fom the payload. Using default channel.", e);
        }

        return getValidChannelId(notificationManager, channelId);
    }

    /**
     * Returns the requested id only if a channel with that id is registered, otherwise the general
     * channel id. Below Android O no lookup happens, so the general id is always returned. The
     * notification manager must be non-null on O and later.
     */
    private static String getValidChannelId(NotificationManagerCompat notificationManager, String channelId) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channel = notificationManager.getNotificationChannel(channelId);

        if (channel == null) {
            Log.w("[NOTIFICATION-SDK]",  "Invalid Notification Channel ID: " + channelId);
            channelId = GENERAL_NOTIFICATION_CHANNEL;
        }

        return channelId;
    }

    /**
     * IMPORTANCE_NONE means the channel is blocked. Unknown
     * channels and versions before O count as enabled.
     */
    public static boolean isChannelEnabled(NotificationManagerCompat notificationManager, String channelId) {
        boolean channelEnabled = true;
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channel = notificationManager.getNotificationChannel(channelId);

        // Only an explicit IMPORTANCE_NONE counts as disabled; for example, a channel the user
        // lowered to IMPORTANCE_LOW is still reported as enabled.
        if (channel != null && channel.getImportance() == NotificationManagerCompat.IMPORTANCE_NONE) {
            channelEnabled = false;
        }

        return channelEnabled;
    }

    /**
     * Looks the channel up by id, even though the parameter is called channelName; below O it
     * always returns false.
     */
    private static boolean existsNotificationChannel(Context context, String channelName, NotificationManagerCompat notificationManager) {
        NotificationChannel channel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channel = notificationManager.getNotificationChannel(channelName);

        return channel != null;
    }

    /**
     * Returns the whole raw resource notification_channels as one string, or an empty string when
     * the resource does not exist or reading fails.
     */
    private static String getChannelsResource(Context context)
    {
        String channelResource = "";

        InputStream stream = null;
        Scanner scanner = null;
        try
        {
            int res = context.getResources().getIdentifier("notification_channels", "raw", context.getPackageName());

            // getIdentifier gives 0 when the resource is missing, so the file is optional.
            if (res > 0)
            {
                stream = context.getResources().openRawResource(res);

                scanner = new Scanner(stream);
                // "\\A" matches only the start of input, so the first next() returns the entire
                // stream as one token and the loop ends after one pass; an empty file never enters
                // the loop and leaves "".
                scanner = scanner.useDelimiter("\\A");

                while(scanner.hasNext())
                {
                    channelResource = scanner.next();
                }
            }
        }
        catch (Exception e)
        {
            Log.e("[NOTIFICATION-SDK]", "Error reading the Notification Channels file", e);
        }
        finally
        {
            // Both are closed in one try, and close failures are ignored so they cannot replace
            // the already-read result.
            try
            {
                if(stream != null)
                    stream.close();

                if(scanner != null)
                    scanner.close();
            }
            catch (Throwable t) { }
        }

        return channelResource;
    }

    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().create();
        }
        return gson;
    }
}
