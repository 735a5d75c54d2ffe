package com.cydero.core;

/**
 * Implemented by Unity: the app set id, or null with the error text.
 */
public interface OnAppSetIdListener {
    void onAppSetId(String appSetId, String error);
}
