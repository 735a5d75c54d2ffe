package com.cydero.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cydero.core.AndroidProvidersNativeLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private CyderoUnityActivity activity;

    @Before
    public void startApp() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        shadowOf(activity.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
    }

    private void setAndroidId(String id) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void networkTypeNeedsThePhoneStatePermission() {
        assertEquals("Unknown", CyderoUnityActivity.getCurrentNetworkType());
        assertNull(AndroidProvidersNativeLayer.getNetworkType());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_BASIC_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("13", CyderoUnityActivity.getCurrentNetworkType());
        assertEquals("13", AndroidProvidersNativeLayer.getNetworkType());
    }

    @Test
    public void nativePropertiesAreFifteenPairsFromTheDevice() {
        setAndroidId("a1b2c3");
        String[] properties = AndroidNativeInfo.getNativeProperties(activity);
        assertEquals(Arrays.asList("deviceCarrier", "Carrier", "deviceBrand", "robolectric", "deviceModel", "robolectric",
                "deviceManufacturer", "robolectric", "androidId", "a1b2c3", "deviceId", "a1b2c3", "appBuildNumber", "1",
                "locale", "en_US", "adId", "", "adTrackingEnabled", "false", "idForVendor", "", "macAddress", "UNAVAILABLE",
                "openGLVersion", "0.0", "isRooted", "false", "timeZoneOffset", "19800"), Arrays.asList(properties));
    }

    @Test
    public void emulatorCheckIsCachedPerActivity() {
        assertTrue("no Android id counts as an emulator", AndroidNativeInfo.checkIsEmulator(activity));
        setAndroidId("a1b2c3");
        assertTrue("same activity, cached", AndroidNativeInfo.checkIsEmulator(activity));
        Activity other = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        assertNotSame(activity, other);
        assertFalse(AndroidNativeInfo.checkIsEmulator(other));
    }

    @Test
    public void pushEnabledFollowsTheNotificationSettings() {
        assertTrue(AndroidNativeInfo.getPushEnabled(activity));
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(AndroidNativeInfo.getPushEnabled(activity));
    }

    @Test
    public void deviceQueriesReadTheCurrentActivity() {
        setAndroidId("a1b2c3");
        assertEquals("Carrier", AndroidProvidersNativeLayer.getDeviceCarrier());
        assertEquals("en_US", AndroidProvidersNativeLayer.getDeviceLocale());
        assertEquals("robolectric", AndroidProvidersNativeLayer.getDeviceManufacturer());
        assertEquals(19800, AndroidProvidersNativeLayer.getTimeZoneOffset());
        assertEquals("a1b2c3", AndroidProvidersNativeLayer.getAndroidId());
    }

    @Test
    public void emulatorCheckRunsOffTheCallersThread() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Object[] result = new Object[3];
        AndroidProvidersNativeLayer.getIsEmulator((isEmulator, error) -> {
            result[0] = isEmulator;
            result[1] = error;
            result[2] = Thread.currentThread();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(true, result[0]);
        assertNull(result[1]);
        assertNotSame(Thread.currentThread(), result[2]);
    }

    @Test
    public void sendMessageReachesUnityThroughThePlayer() {
        assertTrue(UnitySupport.isUnity());
        UnitySupport.invokeSendMessage("Shop", "OnOffer", "7");
        assertEquals(List.of("UnitySendMessage Shop.OnOffer(7)"), TestHost.sentToUnity());
    }
}
