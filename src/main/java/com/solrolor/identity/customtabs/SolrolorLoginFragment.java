/*
 * Opens a login URL in a Custom Tab from Unity. When the user returns and the activity still has
 * the intent it had at launch, it opens a fallback URL instead. start adds a headless fragment and
 * registers a launcher on the UI thread. launchUrlWithFallback saves the fallback and the
 * activity's current intent, then launches. The contract marks the status STARTED while building
 * the intent, and the result callback marks it FINISHED. onResume then compares the intents and
 * resets all three fields.
 */
package com.solrolor.identity.customtabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.viewmodel.CreationExtras;

/**
 * Opens a login URL in a Chrome Custom Tab and tracks the login status.
 * <p>
 * When the custom tab returns and the activity is resumed with the same intent it had before
 * the login was launched, the fallback URL is opened instead.
 * </p>
 */
public class SolrolorLoginFragment extends Fragment {

    private static final String SOLROLOR_LOGIN_FRAGMENT_TAG = "SolrolorLoginFragment";

    private static  SolrolorLoginFragment instance = null;

    /**
     * Set before the activity check, so a call made with no current activity still uses up the
     * single start.
     */
    private static volatile boolean startExecuted = false;

    /**
     * Built inside start's UI-thread task. launchUrlWithFallback needs that task to have run,
     * because instance and launcher are null before then.
     */
    private static ActivityResultLauncher launcher;

    private String fallback;

    private LoginStatus loginStatus = LoginStatus.NOT_STARTED;

    /**
     * Activity intent captured at launch. Finding it unchanged on resume means no new intent
     * replaced it.
     */
    private Intent previousIntent;

    public static void launchUrlWithFallback(String url, String fallback) {
        Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "launchUrlWithFallback: Url = "+url+", Fallback = "+fallback);
        SolrolorLoginFragment.instance.fallback = fallback;
        SolrolorLoginFragment.instance.previousIntent = com.unity3d.player.UnityPlayer.currentActivity.getIntent();
        launcher.launch(url);
    }
        public static void start() {
        if (startExecuted) {
            Log.w(SOLROLOR_LOGIN_FRAGMENT_TAG, "start: start was already executed");
            return;
        }
        startExecuted = true;
        Activity activity = com.unity3d.player.UnityPlayer.currentActivity;

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance = new SolrolorLoginFragment();
                    // Registered before the fragment is added, while it is still in its initial
                    // state.
                    launcher = instance.registerForActivityResult(new ActivityResultContract<String, Integer>() {
                        @Override
                        public Intent createIntent(android.content.Context context, String url) {
                            instance.loginStatus = LoginStatus.STARTED;
                            Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "createIntent: LoginStatus = "+instance.loginStatus);
                            // Builds the Custom Tabs intent with the URL as its data.
                            return new CustomTabsIntent.Builder().build().intent.setData(Uri.parse(url));
                        }

                        @Override
                        public Integer parseResult(int resultCode, Intent intent) {
                            // The result code is passed through unchanged, and the callback
                            // ignores it.
                            return resultCode;
                        }
                    }, new ActivityResultCallback<Integer>() {
                        @Override
                        public void onActivityResult(Integer result) {
                            instance.loginStatus = LoginStatus.FINISHED;
                            Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "onActivityResult: LoginStatus = "+instance.loginStatus);
                        }
                    });
                    FragmentManager fm = ((FragmentActivity) com.unity3d.player.UnityPlayer.currentActivity).getSupportFragmentManager();

                    FragmentTransaction ft = fm.beginTransaction();
                    ft.add(instance, SOLROLOR_LOGIN_FRAGMENT_TAG);
                    ft.commitAllowingStateLoss();
                }

            });
        } else {
            Log.e(SOLROLOR_LOGIN_FRAGMENT_TAG, "start: UnityPlayer current activity is null");
        }
    }

    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.loginStatus == LoginStatus.FINISHED) {
            // Intent does not override equals, so this matches only when the activity still holds
            // the very same Intent instance.
            if (this.previousIntent != null && this.previousIntent.equals(com.unity3d.player.UnityPlayer.currentActivity.getIntent())) {
                Log.i(SOLROLOR_LOGIN_FRAGMENT_TAG, "onResume: Fallback = "+this.fallback);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.fallback)));
            }

            // The reset happens whether or not the fallback opened, so one login triggers at most
            // one fallback.
            this.loginStatus = LoginStatus.NOT_STARTED;
            this.fallback = null;
            this.previousIntent = null;
        }
    }

    /**
     * Moves from NOT_STARTED to STARTED when the tab intent is built, to FINISHED on the result,
     * and back to NOT_STARTED on the next resume.
     */
    public enum LoginStatus {
        NOT_STARTED,
        STARTED,
        FINISHED
    }
}
