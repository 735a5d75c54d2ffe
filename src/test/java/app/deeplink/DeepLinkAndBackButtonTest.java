/*
 * Runs under Robolectric and checks, through TestHost.sentToUnity, which UnitySendMessage calls
 * reach Unity: deferred deep links from DeepLinkHandler and the back button of
 * CyderoUnityActivity; it also checks how DeepLinkHandler.formatMessage builds its text.
 */
package app.deeplink;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import app.deferredlink.MessageConsumerAdapter;
import app.util.Helpers;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAndBackButtonTest {
    @Test
    public void aDeferredLinkOrTheStoredOneReachesUnity() {
        DeepLinkHandler handler = new DeepLinkHandler("cydero://stored", 7);
        MessageConsumerAdapter link = new MessageConsumerAdapter();
        link.value = Uri.parse("cydero://deferred?c=1");
        handler.handle(link);
        // A null link falls back to the stored URL given to the constructor; the handler built
        // without one sends nothing for null, since the expected list holds only two messages.
        handler.handle(null);
        new DeepLinkHandler(3).handle(null);
        assertEquals(List.of("UnitySendMessage deeplinking_plugin_android.OnDeferredDeepLink(cydero://deferred?c=1)",
                "UnitySendMessage deeplinking_plugin_android.OnDeferredDeepLink(cydero://stored)"), TestHost.sentToUnity());
        // toString wraps the stored URL in angle brackets.
        assertEquals("<cydero://stored>", handler.toString());
    }

    @Test
    public void formatMessageFormatsOnlyWithArguments() {
        assertEquals("Review : id 5", DeepLinkHandler.formatMessage("Review", "id %d", 5));
        // An argument that doesn't fit the pattern leaves the pattern as it is and appends the
        // arguments in brackets; with no arguments, a lone % is kept and is not treated as a
        // format.
        assertEquals("Review : id %d [a]", DeepLinkHandler.formatMessage("Review", "id %d", "a"));
        assertEquals("Review : 100%", DeepLinkHandler.formatMessage("Review", "100%"));
        assertEquals("com.cydero.acme.push.AcmeFirebaseMessagingService",
                Helpers.newBuilderFive("com.cydero.", "acme", ".push.", "Acme", "FirebaseMessagingService").toString());
    }

    @Test
    public void theBackButtonReachesUnity() {
        CyderoUnityActivity activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(List.of("UnitySendMessage HardwareBackButtonManager.BackButtonPushed()"), TestHost.sentToUnity());
    }
}
