package com.cydero.unity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The Unity host activity that CyderoUnityActivity builds on.
 */
public class CyderoUnityPlayerActivity extends UnityPlayerActivity {
}
