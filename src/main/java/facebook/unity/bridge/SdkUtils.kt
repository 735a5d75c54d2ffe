/*
 * Static companion helpers for argument checks, value clamping, character comparison, reflective
 * Unity messaging, game request JSON parsing, code verifier validation with SHA-256 challenge
 * derivation, half-open ranges and coroutine start. createCodeChallenge validates through
 * isValidCodeVerifier before hashing anything. sendUnityMessage caches the Unity player class in a
 * companion field and reuses it on later calls. The class's own overrides have empty bodies.
 */
package facebook.unity.bridge

import android.util.Base64
import android.util.Log
import android.view.View

import androidx.core.view.m0_2

import com.facebook.FacebookException
import com.unity3d.player.UnityPlayer

import dispatch.CancellableResume

import java.security.MessageDigest
import java.util.HashMap

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.InternalCoroutinesApi

import org.json.JSONException
import org.json.JSONObject

abstract class SdkUtils : m0_2 {
    companion object {

        @JvmStatic
        fun checkRadix(radix: Int) {
            // Bounds are inclusive, so radix 2 and 36 pass while 1 or 37 throws.
            if (!(IntRange(2, 36).contains(radix))) {
                throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(2, 36))
            }
        }

        @JvmStatic
        fun clampLong(value: Long): Long {
            // Limits the value to plus or minus 2^62 - 1, so Long.MAX_VALUE becomes
            // 4611686018427387903 while 10 stays 10.
            return if (value < -4611686018427387903L) {
                -4611686018427387903L
            } else if (value > 4611686018427387903L) {
                4611686018427387903L
            } else {
                value
            }
        }

        @JvmStatic
        fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }

            if (!ignoreCase) return false

            // The uppercase forms are compared first, then their lowercase forms, so pairs whose
            // uppercase mappings differ can still match.
            val uppercaseFirst = Character.toUpperCase(first)
            val uppercaseSecond = Character.toUpperCase(second)
            return uppercaseFirst == uppercaseSecond || Character.toLowerCase(uppercaseFirst) == Character.toLowerCase(
                uppercaseSecond
            )

        }

        @JvmField
        var unityPlayerClass: Class<*>? = null

        @JvmStatic
        fun sendUnityMessage(methodName: String, message: String) {

            try {
                unityPlayerClass ?: run {
                    UnityPlayer.currentActivity
                    unityPlayerClass = UnityPlayer::class.java
                }

                // The method is looked up again on each call, and the class object is passed as
                // the receiver; the target object name is always UnityFacebookSDKPlugin.
                val m = unityPlayerClass!!.getMethod(
                    "UnitySendMessage",
                    String::class.java,
                    String::class.java,
                    String::class.java
                )
                m.invoke(unityPlayerClass, "UnityFacebookSDKPlugin", methodName, message)
            } catch (e: Exception) {
                // Any failure, including a missing method, is logged and swallowed, so callers get
                // no signal that the message was dropped.
                Log.e("V1.a", "Failed to send message to Unity", e)
            }
        }

        @JvmStatic
        fun parseGameRequestParams(param: String) {
            val params = HashMap<String, String>()

            try {
                val json = JSONObject(param)
                // Absent keys do not throw here; only malformed JSON reaches the catch below.
                params["game_request_id"] = json.optString("game_request_id")
                params["payload"] = json.optString("payload")
                params["tournament_id"] = json.optString("tournament_id")
            } catch (e: JSONException) {
                Log.e("a", e.toString(), e)
            }
        }

        @JvmStatic
        fun isValidCodeVerifier(codeVerifier: String?): Boolean {
            val regex = Regex("^[-._~A-Za-z0-9]+$")
            // Accepts only 43 to 128 characters drawn from letters, digits and - . _ ~, so null
            // fails and a 42-character string is rejected.
            return !(codeVerifier == null || codeVerifier.isEmpty() || codeVerifier.length < 43 || codeVerifier.length > 128 || !codeVerifier.matches(
                regex
            ))
        }

        @JvmStatic
        fun createCodeChallenge(codeVerifier: String): String {
            if (!isValidCodeVerifier(codeVerifier)) {
                throw FacebookException("Invalid Code Verifier.")
            }
            return try {
                // The ASCII bytes hash to a 32-byte SHA-256 digest, which URL-safe base64 without
                // padding or wrapping renders as 43 characters.
                val bytes = codeVerifier.toByteArray(Charsets.US_ASCII)
                val messageDigest = MessageDigest.getInstance("SHA-256")
                messageDigest.update(bytes, 0, bytes.size)
                return Base64.encodeToString(
                    messageDigest.digest(),
                    Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
                )
            } catch (e: Exception) {
                // Wraps digest or encoding failures; an invalid verifier has already thrown before
                // this try.
                throw FacebookException(e)
            }
        }


        @JvmStatic
        fun isWhitespaceOrSpace(ch: Char): Boolean {
            // Either test suffices, so a no-break space counts because it is a space char, though
            // it is not Java whitespace.
            return Character.isWhitespace(ch) || Character.isSpaceChar(ch)
        }

        // Half-open range; empty when the upper bound cannot be decremented.
        @JvmStatic
        fun until(from: Int, to: Int): IntRange {
            // This guards to - 1 against overflow; until(0, 5) gives 0..4 and until(5, 5) gives
            // the empty range 5..4.
            if (to <= Int.MIN_VALUE) return IntRange.EMPTY
            return from..(to  -1)
        }

        // Starts the block as a cancellable coroutine; a failure at start is reported to the completion and rethrown.
        @OptIn(InternalCoroutinesApi::class)
        @JvmStatic
        fun startCoroutine(
            block: suspend AbstractCoroutine<Unit>.() -> Unit,
            receiver: AbstractCoroutine<Unit>,
            completion: AbstractCoroutine<Unit>
        ) {
            try {
                // The coroutine is built from block, receiver and completion, then wrapped with
                // the context's interceptor before its first resume.
                val continuation = block.createCoroutineUnintercepted(receiver, completion).intercepted()
                CancellableResume.resumeCancellable(Unit, continuation)
            } catch (e: Throwable) {
                // The completion sees the start failure before it propagates to the caller.
                completion.resumeWith(Result.failure(e))
                throw e
            }
        }

    }

    override fun a(view: View) {
    }

    override fun b() {
    }
}
