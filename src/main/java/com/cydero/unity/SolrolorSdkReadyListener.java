package com.cydero.unity;

import java.beans.PropertyChangeListener;

/**
 * Hears CyderoUnityActivity's SolrolorSdkReadyPropertyName change once setUnityReady runs.
 */
public interface SolrolorSdkReadyListener extends PropertyChangeListener {
}
