package com.cydero.core;

/**
 * Implemented by Unity: whether the device is an emulator, and the error text when the check failed.
 */
public interface OnIsEmulatorListener {
    void onIsEmulator(boolean isEmulator, String error);
}
