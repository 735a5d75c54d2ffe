// Stand-in for the Unity engine's host activity. It renders nothing; it only makes itself the current activity,
// as the engine does, so the plug-in's code finds it through UnityPlayer.currentActivity.
package com.unity3d.player;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class UnityPlayerActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
