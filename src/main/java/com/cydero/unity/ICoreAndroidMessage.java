package com.cydero.unity;

/**
 * Implemented by Unity: receives the core messages of CoreMessageBridge besides the generic ones.
 */
public interface ICoreAndroidMessage extends IAndroidMessage {
    void AndroidTrimMessage(int trimLevel);

    void HandleNativeOpenUrl(String url);

    void OnPermissionDenied(String permission);

    void OnPermissionDeniedShowRationale(String permission);

    void OnPermissionGranted(String permission);

    void OnEmulatorCheckNative(boolean isEmulator);
}
