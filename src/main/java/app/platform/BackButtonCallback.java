package app.platform;

import androidx.activity.h_2;

import com.unity3d.player.UnityPlayer;

/**
 * Each call of a() forwards one back press to Unity and keeps no state.
 */
public final class BackButtonCallback extends h_2 {
    // Android hardware "Back button"
    public BackButtonCallback() {}

    // androidx.activity.h_2
    @Override
    public final void a() {
        // Send message to Unity
        UnityPlayer.UnitySendMessage("HardwareBackButtonManager", "BackButtonPushed", "");
    }
}
