package com.cydero.notification.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.cydero.notification.models.PayloadData;
import com.cydero.notification.models.RichPushData;
import com.cydero.sdk.notification.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Builds the collapsed and expanded rich-notification RemoteViews from a PayloadData. Images are
 * cached on disk as webp under the app cache and handed to the views as FileProvider URIs, with an
 * in-memory bitmap as the fallback.
 */
@SuppressWarnings("WeakerAccess")
public class RichPushNotificationUtils {
    private static final String RICH_PUSH_CACHE_FOLDER = "solrolor_notification_cache";
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".notification.fileprovider";

    /**
     * Size limits in dp passed to the image loader. They are also part of the cache file name, so
     * changing one leaves older cached files unused.
     */
    private static final int MAX_LARGE_ICON_SIDE_DP = 40;
    private static final int MAX_TITLE_IMAGE_HEIGHT_DP = 18;
    private static final int MAX_BACKGROUND_SIDE_DP = 300;

    /**
     * Create a String representing the Filename for an URL
     * the filename will be unique for the combination of URL and size configurations
     *
     * @param stringUrl       full HTTP URL
     * @param expectedHeight  Expected height of the bitmap content
     * @param expectedWidth   Expected with of the bitmap content
     * @param shouldBeCropped If the bitmap will be cropped
     * @return Unique filename per parameters
     */
    public static String getFilenameForUrl(@NonNull String stringUrl, int expectedHeight, int expectedWidth, boolean shouldBeCropped, @NonNull String imageExtension) {
        String urlWithoutProtocol;
        try {
            // Transform the url into a hex MD5 hash so it can be used as a file name
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(stringUrl.getBytes(StandardCharsets.UTF_8));

            // Signum 1 makes the 16 digest bytes read as a positive number. Otherwise a digest
            // with its top bit set would print with a leading minus sign.
            BigInteger number = new BigInteger(1, messageDigest);
            StringBuilder hexString = new StringBuilder(number.toString(16));

            // BigInteger drops leading zeros, so a digest starting with 0x0a prints 31 hex digits.
            // Padding back to 32 keeps every hash name the same length.
            while (hexString.length() < 32) {
                hexString.insert(0, '0');
            }
            urlWithoutProtocol = hexString.toString();

        } catch (Throwable e) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to get filename for %s. Falling back to standard solution | %s", stringUrl, e));
            urlWithoutProtocol = stringUrl.replaceAll("[^a-zA-Z0-9]", "_");
        }

        // Width comes before height here, although the parameters are height then width.
        // Locale.ROOT keeps the digits ASCII. Example: a 40x40 cropped icon gives
        // "<hash>_40w_40h_A.webp".
        return String.format(Locale.ROOT, "%s_%sw_%sh_%s.%s", urlWithoutProtocol, expectedWidth, expectedHeight, shouldBeCropped ? "A" : "N", imageExtension);
    }


    /**
     * Create the RemoteViews for the NotificationCompat Builder. Map requested Rich Push configurations to the proper Layouts.
     *
     * @param context          - Any application context.
     * @param packageName      - Application package name
     * @param pushMessage      - Payload data from the RichPush
     * @return {@link Pair} containing the CollapsedRemoteView and the ExpandedRemoteView representing the BigPictureStyle
     */
    public static Pair<RemoteViews, RemoteViews> createCustomLayoutViews(@NonNull Context context, @NonNull String packageName, @NonNull PayloadData pushMessage) {
        final RemoteViews customViews = new RemoteViews(packageName, R.layout.rich_notification_collapsed);
        final RemoteViews expandedViews = new RemoteViews(packageName, R.layout.rich_notification_expanded);
        // Both layouts get the same common configuration. Only the expanded one gets the big
        // picture afterwards.
        final RemoteViews[] viewsToRender = {customViews, expandedViews};

        configureCommonLayouts(context, viewsToRender,
                pushMessage,
                R.id.solrolorNotificationTitleText,
                R.id.solrolorNotificationBodyText,
                R.id.solrolorNotificationTopTitleImage,
                R.id.solrolorNotificationBotTitleImage,
                R.id.solrolorNotificationRootLayout,
                R.id.solrolorNotificationBackground,
                R.id.solrolorNotificationLargeIcon
        );

        configureExpandedLayout(context, expandedViews, pushMessage, R.id.solrolorNotificationBigPicture);

        return Pair.create(customViews, expandedViews);
    }

    private static void configureCommonLayouts(@NonNull Context context, @NonNull RemoteViews[] remoteViewToConfigure, @NonNull PayloadData pushMessage,
                                               @IdRes int titleId,
                                               @IdRes int bodyId,
                                               @IdRes int topImageId,
                                               @IdRes int botImageId,
                                               @IdRes int rootLayoutId,
                                               @IdRes int backgroundImageId,
                                               @IdRes int largeIconImageId
    ) {
        // Any exception stops the remaining steps, and the views keep whatever was already
        // applied. This includes a null getRichPushData(), which throws on first use.
        try {
            setTextOnLayout(remoteViewToConfigure, titleId, pushMessage.getTitle());
            setTextOnLayout(remoteViewToConfigure, bodyId, pushMessage.getBody());

            final RichPushData richPushData = pushMessage.getRichPushData();

            setTextsColor(remoteViewToConfigure, titleId, bodyId, richPushData.getTextColor());

            setTitleImage(context, remoteViewToConfigure, topImageId, botImageId, titleId, richPushData.getTitleUrl(), richPushData.isTitleImageBottom());

            // The background image goes on its own view. The background color is applied to the
            // root layout whether or not the image loaded.
            setBitmapOnLayout(context, remoteViewToConfigure, backgroundImageId, richPushData.getBackgroundUrl(), MAX_BACKGROUND_SIDE_DP, MAX_BACKGROUND_SIDE_DP, false);
            setBackgroundColor(remoteViewToConfigure, rootLayoutId, richPushData.getBackgroundColor());
            setBitmapOnLayout(context, remoteViewToConfigure, largeIconImageId, pushMessage.getLargeIconUrl(), MAX_LARGE_ICON_SIDE_DP, MAX_LARGE_ICON_SIDE_DP, true);


        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "Exception creating rich push notification: %s", e);
        }
    }

    private static void configureExpandedLayout(@NonNull Context context, @NonNull RemoteViews expandedRemoteViews, @NonNull PayloadData pushMessage, int bigPictureImageId) {
        // Big picture is requested at 192dp high by 384dp wide, cropped. Nothing here catches an
        // exception from it.
        setBitmapOnLayout(context, new RemoteViews[]{expandedRemoteViews}, bigPictureImageId, pushMessage.getBigPictureUrl(), NotificationBitmapUtils.BIG_PICTURE_MAX_HEIGHT_DP, 384, true);
    }

    /**
     * Set background Color on a RemoteView, it will fail silently if the color is missing or invalid
     *
     * @param remoteViews LIST of remoteViews to change the color of passed resource ID
     */
    private static void setBackgroundColor(@NonNull RemoteViews[] remoteViews, @IdRes int resId, @Nullable String colorHex) {
        try {
            // A null or empty color leaves the view unchanged. An unparseable one makes parseColor
            // throw, which is logged and ignored.
            if (!TextUtils.isEmpty(colorHex)) {
                final int parsedColor = Color.parseColor(colorHex);
                for (RemoteViews remoteView : remoteViews) {
                    remoteView.setInt(resId, "setBackgroundColor", parsedColor);
                }
            }
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to configure rich notification background color: %s", e));
        }
    }

    /**
     * Prioritize and fill the rich push layout with following priority:
     * 1. If present, read the downloaded and decoded image from disk.
     * 2. If missing, try to download and decode the bitmap and store it on disk.
     * 3. If storing fails, set the downloaded bitmap directly in memory.
     * 4. If all fallbacks fails, mark the bitmap to be hidden from UI
     *
     * @param context            Context
     * @param remoteViews        LIST of remoteViews to change the content of passed resource ID
     * @param imageViewId        Resource ID of the image view within the layout
     * @param urlString          URL of the bitmap to be set into the Layout
     * @param expectedHeightInDP Expected height of the bitmap content
     * @param expectedWidthInDP  Expected with of the bitmap content
     * @return If the image was set in the provided image view or not
     */
    private static boolean setBitmapOnLayout(@NonNull Context context, @NonNull RemoteViews[] remoteViews,
                                             @IdRes int imageViewId, @Nullable String urlString,
                                             int expectedHeightInDP, int expectedWidthInDP, boolean shouldCrop) {

        boolean couldSetImage = false;

        if (!TextUtils.isEmpty(urlString)) {
            final String fileExtension = "webp";
            final String fileName = getFilenameForUrl(urlString, expectedHeightInDP, expectedWidthInDP, shouldCrop, fileExtension); //Generate the file name

            // Short-circuits, so the URL is downloaded only when no cached file with this exact
            // name exists.
            couldSetImage = setBitmapOnLayoutWithExistingFile(context, remoteViews, imageViewId, fileName)
                    || setBitmapOnLayoutWithDownloadedBitmap(context, remoteViews, imageViewId, fileName, urlString, expectedHeightInDP, expectedWidthInDP, shouldCrop);
        }

        // Runs even for an empty URL, so a missing URL always leaves the view GONE.
        setViewVisibleInRemoteViews(remoteViews, imageViewId, couldSetImage);

        return couldSetImage;
    }

    private static boolean setBitmapOnLayoutWithExistingFile(Context context, @NonNull RemoteViews[] remoteViews, @IdRes int imageViewId, @NonNull String fileName) {
        final Uri existingUri = getExistingBitmapInCache(context, fileName);
        if (existingUri != null) {
            for (RemoteViews remoteView : remoteViews) {
                remoteView.setImageViewUri(imageViewId, existingUri);
            }
            return true;
        }
        return false;
    }

    private static boolean setBitmapOnLayoutWithDownloadedBitmap(Context context, @NonNull RemoteViews[] remoteViews, @IdRes int imageViewId, @NonNull String fileName, @NonNull String urlString, int expectedHeightInDP, int expectedWidthInDP, boolean shouldCrop) {
        // This helper takes width before height, the reverse of this method's parameter order.
        final Bitmap bitmap = NotificationBitmapUtils.getBitmapFromUrlWithMaxDp(context, urlString, expectedWidthInDP, expectedHeightInDP, shouldCrop);
        if (bitmap == null)
        {
            return false;
        }
        // Storing first lets the views carry a small content URI. The in-memory fallback parcels
        // the whole bitmap into the RemoteViews.
        return setBitmapOnLayoutWithStoredBitmap(context, remoteViews, imageViewId, fileName, urlString, bitmap) // prioritize Store the downloaded bitmap
                || setBitmapOnLayoutWithInMemoryBitmap(remoteViews, imageViewId, bitmap); // fallback to Setting in-memory bitmap
    }

    private static boolean setBitmapOnLayoutWithInMemoryBitmap(RemoteViews[] remoteViews, @IdRes int imageViewId, Bitmap bitmap) {
        for (RemoteViews remoteView : remoteViews) {
            // The bitmap itself is parceled into the RemoteViews
            remoteView.setImageViewBitmap(imageViewId, bitmap);
        }
        return true; // setting an in-memory bitmap always succeeds

    }

    private static boolean setBitmapOnLayoutWithStoredBitmap(@NonNull Context context, @NonNull RemoteViews[] remoteViews, @IdRes int imageViewId, @NonNull String fileName, @NonNull String urlString, Bitmap bitmap) {
        final Uri updatedUri = storeBitmapInCache(context, fileName, urlString, bitmap);
        if (updatedUri != null) {
            for (RemoteViews remoteView : remoteViews) {
                remoteView.setImageViewUri(imageViewId, updatedUri);
            }
            return true;
        }
        return false;
    }

    /**
     * @param context Any application context.
     * @return The package path for RichPush {@link FileProvider}
     */
    private static String getAuthorityForContext(@NonNull Context context) {
        // FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
        // authority exists and its paths cover the cache folder.
        return context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX;
    }

    /**
     * Get the URI for existing decoded image file in disk.
     *
     * @param context  Any application context.
     * @param filename Name generated from {@link #getFilenameForUrl(String, int, int, boolean, String)}
     * @return the existing file URI, or <code>null</code> if the file doesn't exists
     */
    @Nullable
    private static Uri getExistingBitmapInCache(@NonNull Context context, @NonNull String filename) {
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            Log.d("[NOTIFICATION-SDK]", "Cache directory is null.");
            return null;
        }

        final File richPushCacheDir = new File(cacheDir, RICH_PUSH_CACHE_FOLDER);
        // A missing folder means nothing was cached yet. The folder is created only by
        // storeBitmapInCache.
        if (!richPushCacheDir.exists()) {
            return null;
        }

        final File imageFile = new File(richPushCacheDir, filename);
        if (!imageFile.exists()) {
            return null;
        }

        final String authority = getAuthorityForContext(context);
        // Unlike storeBitmapInCache, this does not catch a throw from getUriForFile; it reaches
        // the caller.
        return FileProvider.getUriForFile(context, authority, imageFile);
    }


    /**
     * Store a bitmap into the cache directory with given name
     *
     * @param context   Any application context.
     * @param filename  Name generated from {@link #getFilenameForUrl(String, int, int, boolean, String)}
     * @param stringUrl The original source URL for the image, used for logging only
     * @param image     The image to be saved
     * @return Uri for saved file, or null
     */
    @Nullable
    private static Uri storeBitmapInCache(Context context, @NonNull String filename, @NonNull String stringUrl, @NonNull Bitmap image) {
        Uri storedPathUri = null;
        try {
            final File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                Log.d("[NOTIFICATION-SDK]", "Cache directory is null.");
                return null;
            }

            final File richPushSubfolder = new File(cacheDir, RICH_PUSH_CACHE_FOLDER);

            // The exists() check comes first because mkdirs() also returns false when the folder
            // is already there.
            if (!richPushSubfolder.exists() && !richPushSubfolder.mkdirs()) {
                throw new IOException("Failed to create cache directory: " + RICH_PUSH_CACHE_FOLDER);
            }

            // WEBP is deprecated from API 30, where WEBP_LOSSY replaces it. Either way the bytes
            // match the "webp" extension chosen in setBitmapOnLayout.
            @SuppressLint("ObsoleteSdk")
            final Bitmap.CompressFormat format = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;

            final File imageFile = new File(richPushSubfolder, filename);

            // try-with-resources closes the stream even when compress or flush throws.
            // A file that was not fully written is removed, so it is not taken as cached later.
            try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                if (!image.compress(format, 100, fileOutputStream)) {
                    throw new IOException("Failed to compress bitmap: " + filename);
                }
                fileOutputStream.flush();
            } catch (IOException e) {
                imageFile.delete();
                throw e;
            }

            final String authority = getAuthorityForContext(context);
            storedPathUri = FileProvider.getUriForFile(context, authority, imageFile);
        } catch (Throwable t) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to store bitmap in cache: %s | %s", stringUrl, t));
        }
        return storedPathUri;
    }

    /**
     * Set the text color on a remote view, it will fail silently if the color is missing or invalid
     *
     * @param remoteViews LIST of remoteViews to change the color of passed resource ID
     * @param titleId     ID for the title text view
     * @param bodyId      ID for the body text view
     * @param color       - Color string as accepted by {@link Color#parseColor(String)}
     */
    private static void setTextsColor(@NonNull RemoteViews[] remoteViews, @IdRes int titleId, @IdRes int bodyId, @Nullable String color) {
        // White doubles as the "no color" marker. A color that parses to exactly white, such as
        // "#FFFFFF", is treated like a missing one and leaves the theme colors in place.
        int parsedColor = Color.WHITE;
        try {
            if (!TextUtils.isEmpty(color)) {
                parsedColor = Color.parseColor(color);
            }
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "Unable to parse Text Color field, using theme colors " + e);
        }
        if (parsedColor != Color.WHITE) {
            for (RemoteViews remoteView : remoteViews) {
                remoteView.setTextColor(titleId, parsedColor);
                remoteView.setTextColor(bodyId, parsedColor);
            }
        }
    }

    /**
     * Set the text on a remote view, it will hide the view if text is missing or empty
     *
     * @param remoteViews LIST of remoteViews to set the text on Layout
     * @param viewId      Resource ID for layout TextView to receive the text
     * @param text        Text to be set
     */
    private static void setTextOnLayout(@NonNull RemoteViews[] remoteViews, @IdRes int viewId, @Nullable String text) {
        final boolean textEmpty = TextUtils.isEmpty(text);

        // Null or empty text makes the view GONE. Text is written only when present.
        setViewVisibleInRemoteViews(remoteViews, viewId, !textEmpty);

        if (!textEmpty) {
            for (RemoteViews remoteView : remoteViews) {
                remoteView.setTextViewText(viewId, text);
            }
        }
    }

    /**
     * Set title image on top or bottom position, all other remote view position will be set as GONE
     *
     * @param remoteViews  LIST of remoteViews to set the text on Layout
     * @param topImageId   Resource ID for top image layout
     * @param titleId      Resource ID for title text view
     * @param botImageId   Resource ID for bottom image layout
     * @param titleImage   URL for the image to be used as title
     * @param setAsBottomItem If image should be placed at bottom, else it will be set on top
     */
    private static void setTitleImage(@NonNull Context context, @NonNull RemoteViews[] remoteViews,
                                      @IdRes int topImageId, @IdRes int botImageId, @IdRes int titleId,
                                      @Nullable String titleImage, boolean setAsBottomItem) {

        boolean madeTopVisible = false;
        boolean madeBotVisible = false;
        boolean showTitleAsText = false;
        @IdRes int targetImageId = setAsBottomItem ? botImageId : topImageId;
        try {
            // Title image is limited to 18dp high by 300dp wide, uncropped. This call already sets
            // the target slot's visibility; the lines below then set both slots and the title.
            boolean couldShowAnyImage = setBitmapOnLayout(context, remoteViews, targetImageId, titleImage, MAX_TITLE_IMAGE_HEIGHT_DP, 300, false);

            // If the image could not be set, the title is shown as text
            showTitleAsText = !couldShowAnyImage;

            madeBotVisible = setAsBottomItem && couldShowAnyImage;

            madeTopVisible = !setAsBottomItem && couldShowAnyImage;

        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to configure rich notification images: %s", e));
        }

        // All flags start false, so if loading throws, both image slots and the title text end up
        // GONE.
        setViewVisibleInRemoteViews(remoteViews, botImageId, madeBotVisible);
        setViewVisibleInRemoteViews(remoteViews, topImageId, madeTopVisible);
        // Runs after setTextOnLayout and overrides it: the title text shows only when no title
        // image was set, even if the title text was empty.
        setViewVisibleInRemoteViews(remoteViews, titleId, showTitleAsText);
    }

    /**
     * Shared visibility helper: true means VISIBLE, false means GONE.
     */
    private static void setViewVisibleInRemoteViews(@NonNull RemoteViews[] remoteViews, @IdRes int viewId, boolean visible) {
        for (RemoteViews remoteView : remoteViews) {
            remoteView.setViewVisibility(viewId, visible ? View.VISIBLE : View.GONE);
        }
    }
}
