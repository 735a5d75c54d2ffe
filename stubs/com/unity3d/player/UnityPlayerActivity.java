// Stand-in for the Unity engine's host activity. It renders nothing; it only makes itself the current activity,
// as the engine does, so the plug-in's code finds it through UnityPlayer.currentActivity, and keeps the newest
// intent as the activity's intent.
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public class UnityPlayerActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
