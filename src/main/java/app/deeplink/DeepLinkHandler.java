/*
 * Forwards a deferred deep link to Unity and offers small logging helpers for a prefix string.
 * handle takes the Uri carried in the consumer's value. When there is none, it parses logPrefix as
 * a link, and it sends any resulting link to the Unity object "deeplinking_plugin_android".
 * formatMessage and logInfo build and log "prefix : message" lines under the "PlayCore" tag. type
 * only changes toString, and handleEvent ignores every event.
 */
package app.deeplink;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.deferredlink.MessageConsumerAdapter;
import app.deferredlink.MessageHandlerAdapter;

import com.unity3d.player.UnityPlayer;

import java.util.IllegalFormatException;
import java.util.Locale;

import app.events.Event;
import app.handlers.EventHandler;

public final class DeepLinkHandler implements MessageHandlerAdapter, EventHandler {
    // Selects which of the merged behaviours this instance has
    public final int type;
    public String logPrefix;

    public DeepLinkHandler(int type) {
        this.type = type;
    }

    public DeepLinkHandler(String tag) {
        this.type = 1;
        // The prefix becomes "UID: [uid]  PID: [pid] " followed by the tag, and type is fixed at
        // 1.
        this.logPrefix = ("UID: [" + android.os.Process.myUid() + "]  PID: [" + android.os.Process.myPid() + "] ").concat(tag);
    }

    public DeepLinkHandler(String prefix, int type) {
        this.type = type;
        this.logPrefix = prefix;
    }

    @Override
    public String getName() {
        return logPrefix;
    }

    @Override
    public String toString() {
        switch(type) {
            case 7:
                // Only type 7 brackets the prefix, so prefix "abc" gives "<abc>"; every other type
                // uses Object.toString.
                return "<" + logPrefix + ">";
            default:
                return super.toString();
        }
    }

    @Override
    public void handle(MessageConsumerAdapter link) {
        // The value is cast to Uri, so a consumer holding any other non-null type throws
        // ClassCastException here.
        Uri uri = link != null ? (Uri) link.value : null;

        if ( uri == null ) {
            // Fall back to the stored link string
            if ( logPrefix != null && logPrefix.length() > 0 ) {
                // When no Uri was passed, logPrefix is read as the link string; a null or empty
                // string leaves uri null, and nothing is sent.
                uri = Uri.parse(logPrefix);
            }
        }

        if (uri != null) {
            Log.d("DeepLinkingManager", "Sending Deferred Deep Link: " + uri.toString());
            UnityPlayer.UnitySendMessage("deeplinking_plugin_android", "OnDeferredDeepLink", uri.toString());
        }
    }

    @Override
    public void handleEvent(Event event) {}

    public static String formatMessage(String prefix, String pattern, Object... args) {
        if (args.length > 0) {
            try {
                // Locale.US keeps digits and separators the same on every device; with no args the
                // pattern is used verbatim, so a stray "%" is never read as a format specifier.
                pattern = String.format(Locale.US, pattern, args);
            } catch (IllegalFormatException e) {
                Log.e("PlayCore", "Unable to format ".concat(pattern), e);
                // On a bad pattern such as "%d" with arg "x", the raw pattern is kept and the args
                // are appended, giving "%d [x]".
                pattern = pattern + " [" + TextUtils.join(", ", args) + "]";
            }
        }
        return prefix + " : " + pattern;
    }

    public void logInfo(String pattern, Object... args) {
        // Nothing is formatted unless INFO is loggable for the tag.
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", formatMessage(logPrefix, pattern, args));
        }
    }
}
