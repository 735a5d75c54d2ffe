/*
 * Receives the outcome of an App Set ID lookup and reports it to the Unity object and method given
 * at construction. Each success or failure callback sends exactly one message.
 */
package app.platform;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.UnityPlayer;

public final class AppSetIdListener implements OnSuccessListener, OnFailureListener {
    public final String gameObjectName;
    public final String callbackMethod;

    public AppSetIdListener(String gameObjectName, String callbackMethod) {
        this.gameObjectName = gameObjectName;
        this.callbackMethod = callbackMethod;
    }

    @Override
    public void onSuccess(Object result) {
        // A null id is sent as "", the same string failure sends, so Unity cannot tell a missing
        // id from a failed lookup.
        AppSetIdInfo appSetIdInfo = (AppSetIdInfo) result;
        String id = appSetIdInfo.getId();
        if (id == null) {
            id = "";
        }
        UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, id);
    }

    @Override
    public void onFailure(Exception ignored) {
        UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, "");
    }
}
