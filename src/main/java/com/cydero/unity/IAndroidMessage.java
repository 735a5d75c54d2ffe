package com.cydero.unity;

/**
 * Implemented by Unity: receives the generic messages of AndroidMessageBridge.
 */
public interface IAndroidMessage {
    void AndroidMessage(String gameObject, String method, String message);
}
