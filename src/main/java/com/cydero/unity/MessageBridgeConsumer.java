/*
 * Passes each accepted value to the bridge send method selected by kind, casting it to the type
 * that method expects, so a value of the wrong type fails with ClassCastException. Kinds are
 * numbered differently from BridgeConditionSupplier. Matching pairs are 0 with 0, 2 with 2, 4 with
 * 4, 5 with 5 and default with default, but open URL is consumer 1 with supplier 3, and emulator
 * check is consumer 3 with supplier 1.
 */
package com.cydero.unity;

import androidx.core.util.Consumer;

/**
 * Forwards a consumed value to the message bridge method selected by {@code kind}.
 */
public final class MessageBridgeConsumer implements Consumer {
    public final int kind;

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0:
                AndroidMessageBridge.deliverMessage((AndroidMessageBridge.AndroidMessage) obj);
                return;
            case 1:
                CoreMessageBridge.sendOpenUrl((String) obj);
                return;
            case 2:
                CoreMessageBridge.sendPermissionDeniedShowRationale((String) obj);
                return;
            case 3:
                CoreMessageBridge.sendEmulatorCheck((Boolean) obj);
                return;
            case 4:
                CoreMessageBridge.sendTrimMessage((Integer) obj);
                return;
            case 5:
                CoreMessageBridge.sendPermissionGranted((String) obj);
                return;
            default:
                CoreMessageBridge.sendPermissionDenied((String) obj);
                return;
        }
    }

    public MessageBridgeConsumer(int kind) {
        this.kind = kind;
    }
}
