/*
 * Runs one identity login request on whichever thread executes it. run copies the fields into
 * locals, posts requestData through the network, and parses the response body as JSON. A
 * successful call hands that JSON, the device id map, the second identities map, both flags and
 * the listener to the user manager. An unsuccessful call passes the HTTP status, the JSON and the
 * listener to the static error handler. Any exception along the way is logged and reported to the
 * listener as "unknownError".
 */
package app.helpshift;

import com.helpshift.log.HSLogger;
import com.helpshift.network.HSNetwork;
import com.helpshift.network.HSRequestData;
import com.helpshift.network.HSResponse;
import com.helpshift.network.POSTNetwork;
import com.helpshift.user.InternalUserLoginEventListener;
import com.helpshift.user.UserManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the identity login request and passes the response to the {@link UserManager}.
 */
public final class LoginRequestTask implements Runnable {
    public final UserManager userManager;
    public final HSRequestData requestData;
    public final POSTNetwork network;
    public final HashMap identities;
    public final HashMap deviceId;
    public final HashMap identities2;
    public final boolean ignoreCache;
    public final boolean notifyOnly;
    public final InternalUserLoginEventListener loginListener;

    /**
     * Stores each argument as given without checking it; the work only happens when run is called.
     */
    public LoginRequestTask(
            final UserManager userManager,
            final HSRequestData requestData,
            final POSTNetwork network,
            final HashMap identities,
            final HashMap deviceId,
            final HashMap identities2,
            final boolean ignoreCache,
            final boolean notifyOnly,
            final InternalUserLoginEventListener loginListener) {
        super();
        this.userManager = userManager;
        this.requestData = requestData;
        this.network = network;
        this.identities = identities;
        this.deviceId = deviceId;
        this.identities2 = identities2;
        this.ignoreCache = ignoreCache;
        this.notifyOnly = notifyOnly;
        this.loginListener = loginListener;
    }

    @Override
    public final void run() {
        final HSRequestData requestData = this.requestData;
        final HSNetwork network__ = this.network;
        final HashMap identities__ = this.identities;
        final HashMap deviceId_ = this.deviceId;
        final HashMap identities_ = this.identities2;
        final boolean ignoreCache = this.ignoreCache;
        final boolean notifyOnly = this.notifyOnly;
        InternalUserLoginEventListener loginListener = this.loginListener;
        final String headers = UserManager.APP_ATTRIBUTES;
        final UserManager userManager_ = this.userManager;
        try {
            // The identities map is logged through its toString.
            HSLogger.d("UsrMngr", "Triggering network call to login identity user: " + identities__);
            final HSResponse responseAwakeTask = network__.makeRequest(requestData);
            // The body is parsed before the success check, so an error reply whose body is not
            // JSON throws here and reaches the catch as "unknownError", not the status-based error
            // handler.
            final JSONObject jsonObject = new JSONObject(responseAwakeTask.getResponseString());
            // The status is only passed on when the call did not succeed.
            final int status = responseAwakeTask.getStatus();
            if (responseAwakeTask.isNetworkCallSuccess()) {
                userManager_.h(jsonObject, deviceId_, identities_, ignoreCache, notifyOnly, loginListener);
            } else {
                UserManager.g(status, jsonObject, loginListener);
            }
        } catch (Exception e) {
            HSLogger.e("UsrMngr", "Requesting identity login failed", e);
            // Every failure, whether network, parsing or thrown by the result handlers, reaches
            // the listener with the same code and a null second argument.
            loginListener.onLoginFailure("unknownError", null);
        }
    }
}
