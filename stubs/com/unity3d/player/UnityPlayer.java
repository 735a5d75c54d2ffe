// Stand-in for the Unity engine's UnityPlayer, which the game's host program supplies. The engine would deliver
// each message to a game object; this stand-in only logs it, so a run shows what reached Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
