/*
 * Routes each received broadcast to a target object according to kind. Kinds 0 and 1 first check
 * the intent action. They then read the old and new parcelable extras and hand them to an
 * AccessTokenTracker or to a profile picture view's delegate. Kind 2 calls its target regardless
 * of the intent. Every higher kind passes any non-null intent to a DialogHandler.
 */
package app.social.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.Profile
import com.facebook.internal.Utility
import com.facebook.login.widget.`ProfilePictureView$initialize$1`
import dialog.DialogHandler

/**
 * Broadcast receiver that picks its behaviour from [kind]:
 * 0 tracks access token changes, 1 tracks profile changes for a picture view,
 * 2 and above forward to their target.
 */
class ProfileTokenReceiver(
    val kind: Int,
    val target: Any,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // The constant comes first so that a null intent or action compares as false and
                // the broadcast is ignored.
                if ("com.facebook.sdk.ACTION_CURRENT_ACCESS_TOKEN_CHANGED" == intent?.action) {
                    Utility.logd(AccessTokenTracker.TAG, "AccessTokenChanged")
                    val oldToken = intent?.getParcelableExtra<AccessToken>("com.facebook.sdk.EXTRA_OLD_ACCESS_TOKEN")
                    // Either extra may be absent. The tracker then receives null for that token.
                    val newToken = intent?.getParcelableExtra<AccessToken>("com.facebook.sdk.EXTRA_NEW_ACCESS_TOKEN")
                    (target as AccessTokenTracker).onTokenChanged(oldToken, newToken)
                }
            }
            1 -> {
                if ("com.facebook.sdk.ACTION_CURRENT_PROFILE_CHANGED" == intent?.action) {
                    val oldProfile = intent?.getParcelableExtra<Profile>("com.facebook.sdk.EXTRA_OLD_PROFILE")
                    val newProfile = intent?.getParcelableExtra<Profile>("com.facebook.sdk.EXTRA_NEW_PROFILE")
                    val picView = target as `ProfilePictureView$initialize$1`
                    // Without a new profile extra, profileId is null, and null is what gets passed
                    // to setProfileId.
                    val profileId = newProfile?.a
                    val delegate = picView.d
                    delegate.setProfileId(profileId)
                    delegate.f(true)
                }
            }
            // The context and intent are ignored here, so this branch runs for any broadcast that
            // reaches the receiver.
            2 -> {
                (target as androidx.appcompat.app.u_2).g()
            }
            else -> {
                // A null intent is dropped silently instead of being forwarded.
                if (intent != null) {
                    (target as DialogHandler).handleIntent(intent)
                }
            }
        }
    }
}
