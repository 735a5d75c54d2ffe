package app.platform;

import androidx.activity.OnBackPressedCallback;

import com.unity3d.player.UnityPlayer;

/**
 * Each call of handleOnBackPressed() forwards one back press to Unity and keeps no state.
 */
public final class BackButtonCallback extends OnBackPressedCallback {
    // Android hardware "Back button"
    public BackButtonCallback() {
        super(true);
    }

    @Override
    public final void handleOnBackPressed() {
        // Send message to Unity
        UnityPlayer.UnitySendMessage("HardwareBackButtonManager", "BackButtonPushed", "");
    }
}
