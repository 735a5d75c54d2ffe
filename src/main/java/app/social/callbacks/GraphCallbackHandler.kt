/*
 * Handles a completed Graph request by acting on the target chosen by kind. Kind 0 copies token
 * fields from response.f onto a RefreshResult whether or not the request failed. The other kinds
 * check that response.e is null and that response.f has success set to true. They then pass one
 * AuthHandler's future, or every GraphBatchItem's future, to kotlin.collections.s_2.i.
 */
package app.social.callbacks

import auth.AuthHandler
import batch.GraphBatchItem
import com.facebook.GraphResponse
import org.json.JSONException

/**
 * Graph request callback that picks its behaviour from [kind]:
 * 0 fills a [RefreshResult], 1 handles a single [AuthHandler],
 * anything else handles a list of [GraphBatchItem]s.
 */
class GraphCallbackHandler(
    val kind: Int,
    val target: Any,
) : GraphRequestCallback {
    override fun onCompleted(response: GraphResponse) {
        when (kind) {
            0 -> {
                val result = target as RefreshResult
                // When response.f is null, the RefreshResult keeps whatever values it already had.
                val json = response.f
                if (json != null) {
                    // The org.json opt getters do not throw when a key is missing. Strings become
                    // empty, and ints and longs become zero.
                    result.accessToken = json.optString("access_token")
                    result.expiresAt = json.optInt("expires_at")
                    result.expiresIn = json.optInt("expires_in")
                    result.dataAccessExpirationTime = json.optLong("data_access_expiration_time")
                    // The explicit null fallback leaves graphDomain null when the key is missing,
                    // where accessToken would become an empty string.
                    result.graphDomain = json.optString("graph_domain", null)
                }
            }
            1 -> {
                val handler = target as AuthHandler
                try {
                    if (response.e == null) {
                        val body = response.f
                        // Comparing with true skips both a null body and a false flag. getBoolean
                        // throws when the key is missing or not a boolean, and the catch below
                        // swallows that.
                        if (body?.getBoolean("success") == true) {
                            kotlin.collections.s_2.i(handler.future)
                        }
                    }
                } catch (_: JSONException) {
                }
            }
            else -> {
                // Every element must be a GraphBatchItem. The cast inside the loop is not covered
                // by the JSONException catch.
                val requests = target as ArrayList<*>
                try {
                    if (response.e == null) {
                        val body = response.f
                        if (body?.getBoolean("success") == true) {
                            for (req in requests) {
                                kotlin.collections.s_2.i((req as GraphBatchItem).future)
                            }
                        }
                    }
                } catch (_: JSONException) {
                }
            }
        }
    }
}
