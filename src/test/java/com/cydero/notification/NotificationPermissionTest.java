/*
 * Covers the POST_NOTIFICATIONS flow through the Unity proxy once the notification fragment is
 * started. At first the permission is not granted, the rationale reads 0 and no request is
 * recorded. Requests go out through the activity, and denial results are fed back by hand. The
 * "requested" flag is set only for a denial while the system would show a rationale. Granting
 * through the shadow application then makes the proxy report the permission as granted.
 */
package com.cydero.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.cydero.notification.unity.NotificationUnityProxy;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@Config(shadows = PlatformNotificationManager.class)
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    @Test
    public void thePermissionRequestAndItsBookkeeping() {
        CyderoUnityActivity activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        NotificationFragment.start();
        // Flushes the fragment transaction so the proxy calls below run with the fragment
        // attached.
        TestHost.idleMain();
        String permission = Manifest.permission.POST_NOTIFICATIONS;

        assertFalse(NotificationUnityProxy.isPushNotificationPermissionGranted());
        // The rationale answer is an int: 0 here and 1 once the shadow package manager is told to
        // show one.
        assertEquals(0, NotificationUnityProxy.shouldShowRequestPermissionRationale());
        assertFalse(NotificationUnityProxy.wasNotificationPermissionRequested());

        NotificationUnityProxy.tryToApproveNotifications();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{permission}, request.requestedPermissions);

        // A denial is booked only while the system would show a rationale.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling runs the result handling posted to the main thread before the flag is read.
        TestHost.idleMain();
        assertFalse(NotificationUnityProxy.wasNotificationPermissionRequested());

        // Makes the system report that a rationale should be shown. The denial after the next
        // request is therefore the one that gets recorded.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        assertEquals(1, NotificationUnityProxy.shouldShowRequestPermissionRationale());
        NotificationUnityProxy.tryToApproveNotifications();
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestHost.idleMain();
        assertTrue(NotificationUnityProxy.wasNotificationPermissionRequested());

        // Grants directly on the shadow application, with no request round trip.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertTrue(NotificationUnityProxy.isPushNotificationPermissionGranted());
    }
}
