/*
 * Reports, for the bridge operation selected by kind, whether that operation is currently
 * available. Kinds 0 to 5 each map to one check, and any other value, including negatives, falls
 * through to the permission-denied check. Because it implements Supplier<Boolean>, it can serve as
 * a dispatch condition for UnityEventDispatcherController.createDispatcher.
 */
package com.cydero.unity;

import androidx.core.util.Supplier;

/**
 * Supplies the dispatch condition of the message bridge selected by {@code kind}.
 */
public final class BridgeConditionSupplier implements Supplier<Boolean> {
    public final int kind;

    @Override
    public final Boolean get() {
        switch (kind) {
            case 0:
                return AndroidMessageBridge.isInterfaceAvailable();
            case 1:
                return CoreMessageBridge.isEmulatorCheckAvailable();
            case 2:
                return CoreMessageBridge.isPermissionRationaleAvailable();
            case 3:
                return CoreMessageBridge.isOpenUrlAvailable();
            case 4:
                return CoreMessageBridge.isTrimMessageAvailable();
            case 5:
                return CoreMessageBridge.isPermissionGrantedAvailable();
            default:
                return CoreMessageBridge.isPermissionDeniedAvailable();
        }
    }

    public BridgeConditionSupplier(int kind) {
        this.kind = kind;
    }
}
