/*
 * Tests SolrolorLoginFragment on a live host activity. start() is expected to attach the fragment
 * under its class name, and launchUrlWithFallback opens the login URL as a view intent for result.
 * When the activity resumes, the fragment should open the fallback URL only if no redirect intent
 * arrived while the tab was open.
 */
package com.solrolor.identity.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    /**
     * Draining the whole queue also empties it, so the second count sees only activities started
     * after the first.
     */
    private static int fallbacksOpened(ShadowActivity shadow) {
        int opened = 0;
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            if ("https://login.example/fallback".equals(started.getDataString())) {
                opened++;
            }
        }
        return opened;
    }

    @Test
    public void theLoginTabOpensAndTheFallbackFollowsWhenNoRedirectCame() {
        ActivityController<CyderoUnityActivity> controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        CyderoUnityActivity activity = controller.get();
        SolrolorLoginFragment.start();
        // Runs queued main-thread work, such as the fragment commit, before the lookup by tag.
        TestHost.idleMain();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("SolrolorLoginFragment"));
        ShadowActivity shadow = shadowOf(activity);

        // The tab comes back without a redirect: the fallback page opens on resume.
        SolrolorLoginFragment.launchUrlWithFallback("https://login.example/start", "https://login.example/fallback");
        ShadowActivity.IntentForResult tab = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, tab.intent.getAction());
        assertEquals("https://login.example/start", tab.intent.getDataString());
        // Pausing, delivering the result and then resuming mirrors leaving for the tab and coming
        // back; the fragment decides on the fallback at resume.
        controller.pause();
        shadow.receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(1, fallbacksOpened(shadow));

        // The redirect arrives as a new intent: no fallback.
        SolrolorLoginFragment.launchUrlWithFallback("https://login.example/start", "https://login.example/fallback");
        tab = shadow.getNextStartedActivityForResult();
        controller.pause();
        // The redirect arrives before the result and the resume, which is the order in which a
        // real return from the browser delivers it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cydero://login?code=1")));
        shadow.receiveResult(tab.intent, Activity.RESULT_OK, null);
        controller.resume();
        assertEquals(0, fallbacksOpened(shadow));
    }
}
