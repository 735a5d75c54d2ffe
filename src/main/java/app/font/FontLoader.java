/*
 * Resolves a typeface for a font request by checking a shared cache, fetching the font family on a
 * miss, turning its status into a result code and building the typeface. FontLoadCallable calls
 * loadTypeface, while FontResultConsumer uses the static lock and pendingCallbacks to hand one
 * finished result to every consumer waiting on a key.
 */
package app.font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.SimpleArrayMap;

import app.cache.PendingResult;
import app.prefs.PrefsWriteState;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Utility class to help with loading a font.
 */
public abstract class FontLoader {
    public static final ThreadPoolExecutor executor;
    public static final PendingResult typefaceCache;
    /**
     * Monitor that FontResultConsumer holds while it reads and removes entries of
     * pendingCallbacks.
     */
    public static final Object lock;
    public static final SimpleArrayMap pendingCallbacks;

    public static TypefaceResult loadTypeface(String id, Context context,
            PrefsWriteState request, int weight) {
        FontFamilyResult fontInfo;
        PendingResult cache = FontLoader.typefaceCache;
        Typeface typeface = (Typeface) cache.get(id);
        if (typeface != null) {
            return new TypefaceResult(typeface);
        }
        try {
            fontInfo = FutureCallback.fetchFonts(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceResult(-1);
        }
        int result = -3;
        int statusCode = fontInfo.statusCode;
        if (statusCode == 0) {
            FontEntry[] entries = (FontEntry[]) fontInfo.fonts;
            if (entries != null && entries.length != 0) {
                result = 0;
                for (FontEntry entry : entries) {
                    int entryResult = entry.resultCode;
                    // The first nonzero entry code decides: with codes [0, 2, -1] the loop skips 0
                    // and stops at 2, returning 2, while a negative code such as -5 becomes -3.
                    if (entryResult == 0) continue;
                    if (entryResult < 0) {
                        result = -3;
                    } else {
                        result = entryResult;
                    }
                    break;
                }
            } else {
                result = 1;
            }
        } else if (statusCode == 1) {
            // Any fetch status other than 0 or 1 keeps the initial -3.
            result = -2;
        }
        if (result != 0) {
            return new TypefaceResult(result);
        }
        Typeface created = androidx.core.graphics.g_2.a.g(context, (FontEntry[]) fontInfo.fonts, weight);
        if (created != null) {
            // Cached under id, so the next call with the same id returns at the lookup above
            // without fetching.
            cache.put(id, created);
            return new TypefaceResult(created);
        }
        return new TypefaceResult(-3);
    }

    static {
        PendingResult cache;
        cache = new PendingResult(16);
        typefaceCache = cache;

        // There is at most one worker and the queue is unbounded, so tasks run one at a time in
        // submission order, and an idle worker ends after 10 seconds.
        ThreadPoolExecutor pool =
                new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS,
                        new LinkedBlockingDeque(), new FontThreadFactory());
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
        lock = new Object();
        pendingCallbacks = new SimpleArrayMap();
    }
}
