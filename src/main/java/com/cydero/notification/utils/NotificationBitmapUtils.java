/*
 * Downloads images for notifications and scales them to pixel sizes taken from dp values or from
 * the platform's large-icon dimensions. Every public method goes through getBitmapFromUrl, which
 * fetches the URL twice: once decoding only the bounds to learn the original size, then decoding
 * pixels at a power-of-two sample size, before a final createScaledBitmap. Failures are logged and
 * give a null result instead of an exception.
 */
package com.cydero.notification.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationBitmapUtils {
    /**
     * Big-picture height in dp; getBigPictureFromUrl makes the width twice this in pixels, capped
     * at the screen width.
     */
    public static final int BIG_PICTURE_MAX_HEIGHT_DP = 192;

    private static int calculateInSampleSize(int originalWidth, int originalHeight, int requestedWidth, int requestedHeight) {
        // Returns 0 for missing or bad bounds, which getBitmapInSampleSize treats as failure.
        if (originalHeight <= 0 || originalWidth <= 0) {
            Log.e("[NOTIFICATION-SDK]", "Original dimensions are incorrect - height: " + originalHeight + " width " + originalWidth);
            return 0;
        }

        int inSampleSize = 1;

        if (originalHeight > requestedHeight || originalWidth > requestedWidth) {

            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps width and height
            // larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= requestedHeight
                    && (halfWidth / inSampleSize) >= requestedWidth) {
                // For a 2000x1000 image and a 400x200 request the halves are 1000x500; the size
                // goes 1, 2, 4 and stops because 500/4 = 125 is under 200, so decoding yields
                // 500x250.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static Pair<Integer, Integer> calculateMaxSizeThatFitsInside(Pair<Integer, Integer> originalDimens, Pair<Integer, Integer> maxDimens) {
        Pair<Integer, Integer> result = originalDimens;
        // Halves both sides together until both fit, keeping the aspect ratio roughly, so the
        // result can drop to half the allowed size: 1000x600 in 400x400 goes to 500x300, then
        // 250x150.
        while (result.first > maxDimens.first || result.second > maxDimens.second) {
            result = Pair.create(result.first / 2, result.second / 2);
        }
        return result;
    }

    private static void closeStream(Closeable stream) throws Exception {
        if (stream != null) stream.close();
    }

    private static Bitmap downloadAndDecodeBitmapWithOptions(String url, Options decodeOptions) throws Exception {
        Bitmap result = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        String errorStreamOutput = "";
        // Saved so System.err, which is process-wide, is put back in finally even when the
        // download throws.
        PrintStream originalErr = System.err;

        try {
            // Capture stderr to detect decoding problems reported only there
            System.setErr(new PrintStream(err));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            // An error status usually makes getInputStream throw, so it reaches the catch rather
            // than the response-code log below.
            input = connection.getInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("[NOTIFICATION-SDK]", "Connection response code different from HTTP_OK: " + responseCode + " downloading the image " + url);
            } else {
                // With inJustDecodeBounds set this returns null and only fills outWidth and
                // outHeight in the options.
                result = BitmapFactory.decodeStream(input, null, decodeOptions);
                errorStreamOutput = err.toString();
                // A truncated transfer may still decode into a partial image; this stderr message
                // marks that case, and the result is dropped.
                if (errorStreamOutput.contains("java.net.ProtocolException: unexpected end of stream")) result = null;
            }
        } catch (Exception e) {
            result = null;
            Log.e("[NOTIFICATION-SDK]", "Error decoding downloaded image the image " + url, e);
        } finally {
            closeStream(input);
            closeStream(err);
            if (connection != null) connection.disconnect();
            System.setErr(originalErr);
            if (!TextUtils.isEmpty(errorStreamOutput)) Log.e("[NOTIFICATION-SDK]", errorStreamOutput);
        }

        return result;
    }

    private static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Math.round already rounds, so the extra 0.5 adds a pixel at exact halves: 192 dp at
        // density 2.0 gives round(384.5) = 385.
        return Math.round(dp * density + 0.5f);
    }

    public static Bitmap getBigPictureFromUrl(Context context, String url) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int height = dpToPx(context, BIG_PICTURE_MAX_HEIGHT_DP);
        // At density 3.0 on a 1080 px wide screen, height is 577 and width is min(1154, 1080) =
        // 1080.
        int width = Math.min(height * 2, displayMetrics.widthPixels);
        return getBitmapFromUrl(url, width, height, true);
    }

    private static Pair<Integer, Integer> getBitmapDimensionsFromUrl(String url) throws Exception {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        // The returned bitmap is discarded; only the bounds written into options matter, and they
        // are not positive when the fetch or decode fails.
        downloadAndDecodeBitmapWithOptions(url, options);
        return Pair.create(options.outWidth, options.outHeight);
    }

    private static Bitmap getBitmapFromUrl(String url, int requestedWidth, int requestedHeight, boolean scaleToRequestedDimens) {
        try {
            Pair<Integer, Integer> originalDimens = getBitmapDimensionsFromUrl(url);

            Pair<Integer, Integer> requestedDimens = Pair.create(requestedWidth, requestedHeight);

            // Second download of the same URL, now decoding pixels at the chosen sample size.
            Bitmap bitmap = getBitmapInSampleSize(url, originalDimens, requestedDimens);
            if(bitmap == null) {
                Log.e("[NOTIFICATION-SDK]", "Failed downloading bitmap: " + url);
                return null;
            }

            if(scaleToRequestedDimens) {
                return Bitmap.createScaledBitmap(bitmap, requestedWidth, requestedHeight, true);
            } else {
                // Fits the original size, not the decoded one, into the request by halving.
                Pair<Integer, Integer> aspectDimen = calculateMaxSizeThatFitsInside(originalDimens, requestedDimens);
                return Bitmap.createScaledBitmap(bitmap, aspectDimen.first, aspectDimen.second, true);
            }
        } catch(Exception e) {
            Log.e("[NOTIFICATION-SDK]", "Failed processing bitmap from: " + url, e);
            return null;
        }
    }

    public static Bitmap getBitmapFromUrlWithMaxDp(Context context, String url, int widthInDp, int heightInDp, boolean scaleToRequestedDimens) {
        int width = dpToPx(context, widthInDp);
        int height = dpToPx(context, heightInDp);
        return getBitmapFromUrl(url, width, height, scaleToRequestedDimens);
    }

    private static Bitmap getBitmapInSampleSize(String url, Pair<Integer, Integer> originalDimens, Pair<Integer, Integer> requestedDimens) throws Exception {
        Options decodeOptions = new Options();
        decodeOptions.inSampleSize = calculateInSampleSize(originalDimens.first, originalDimens.second, requestedDimens.first, requestedDimens.second);
        if(decodeOptions.inSampleSize <= 0) {
            Log.e("[NOTIFICATION-SDK]", "Incorrect Sample size to download: " + url);
            return null;
        }
        decodeOptions.inJustDecodeBounds = false;
        return downloadAndDecodeBitmapWithOptions(url, decodeOptions);
    }

    public static Bitmap getLargeIconFromUrl(Context context, String url) {
        // These are already pixel sizes, so no dp conversion is applied.
        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        return getBitmapFromUrl(url, width, height, true);
    }
}
