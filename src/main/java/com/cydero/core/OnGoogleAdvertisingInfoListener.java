package com.cydero.core;

/**
 * Implemented by Unity: the advertising id, whether tracking is allowed, and the error text when the lookup failed.
 */
public interface OnGoogleAdvertisingInfoListener {
    void onGoogleAdvertisingInfo(String advertisingId, boolean trackingEnabled, String error);
}
