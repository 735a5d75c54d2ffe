package com.cydero.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The platform answers a lookup of a null channel id with no channel; Robolectric's shadow throws instead.
 * Notification tests use this shadow so the host behaves as a device does.
 */
@Implements(NotificationManager.class)
public class PlatformNotificationManager extends ShadowNotificationManager {
    @Implementation
    @Override
    protected NotificationChannel getNotificationChannel(String channelId) {
        return channelId == null ? null : super.getNotificationChannel(channelId);
    }
}
