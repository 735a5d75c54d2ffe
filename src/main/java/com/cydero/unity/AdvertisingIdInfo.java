/*
 * Holds the outcome of one advertising id lookup in final fields: the success constructor fills
 * the id and tracking flag and leaves the error null, while the failure constructor fills only the
 * error.
 */
package com.cydero.unity;

/**
 * The result of one advertising id lookup: the id and tracking flag, or the error that stopped it.
 */
public class AdvertisingIdInfo {
    private final String googleAdvertisingId;
    private final boolean adTrackingEnabled;
    private final String advertisingIdInfoError;

    public AdvertisingIdInfo(String googleAdvertisingId, boolean adTrackingEnabled) {
        this.googleAdvertisingId = googleAdvertisingId;
        this.adTrackingEnabled = adTrackingEnabled;
        this.advertisingIdInfoError = null;
    }

    /**
     * On failure the id is null and tracking reads false, whatever the error text is.
     */
    public AdvertisingIdInfo(String advertisingIdInfoError) {
        this.googleAdvertisingId = null;
        this.adTrackingEnabled = false;
        this.advertisingIdInfoError = advertisingIdInfoError;
    }

    public String getGoogleAdvertisingId() {
        return googleAdvertisingId;
    }

    public boolean isAdTrackingEnabled() {
        return adTrackingEnabled;
    }

    public String getAdvertisingIdInfoError() {
        return advertisingIdInfoError;
    }
}
