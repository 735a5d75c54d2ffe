package com.cydero.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;

import android.content.Context;

import app.platform.AppSetIdListener;

import com.cydero.core.AndroidProvidersNativeLayer;
import com.dalmevo.AdvertisingIdent.AdvertIdAsyncTask;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    @Before
    public void startApp() {
        Robolectric.buildActivity(CyderoUnityActivity.class).setup();
    }

    @Test
    public void withoutPlayServicesTheAdIdIsEmptyWithTrackingOff() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        UnitySupport.AdvertisingIdInfoCallback callback = (id, tracking, error) -> results.add(id + "|" + tracking + "|" + error);
        UnitySupport.updateAdvertisingIdInfo(callback);
        UnitySupport.updateAdvertisingIdInfo(callback);
        TestHost.await(() -> results.size() == 2);
        assertEquals(List.of("|false|null", "|false|null"), results);
        assertEquals("", UnitySupport.getAdvertisingIdInfo().getGoogleAdvertisingId());

        AndroidProvidersNativeLayer.getGoogleAdvertisingInfo((id, tracking, error) -> results.add(id + "|" + tracking + "|" + error));
        TestHost.await(() -> results.size() == 3);
        assertEquals("|false|null", results.get(2));
    }

    @Test
    public void onlyConnectionFailuresAreRetried() {
        List<String> results = new ArrayList<>();
        try (MockedStatic<AdvertisingIdClient> client = mockStatic(AdvertisingIdClient.class)) {
            client.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any(Context.class))).thenThrow(new IOException("down"));
            AndroidProvidersNativeLayer.invokeGoogleAdvertisingInfo((id, tracking, error) -> results.add(id + "|" + tracking + "|" + error));
            client.verify(() -> AdvertisingIdClient.getAdvertisingIdInfo(any(Context.class)), times(3));
        }
        try (MockedStatic<AdvertisingIdClient> client = mockStatic(AdvertisingIdClient.class)) {
            client.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any(Context.class))).thenThrow(new IllegalStateException("bad"));
            AndroidProvidersNativeLayer.invokeGoogleAdvertisingInfo((id, tracking, error) -> results.add(id + "|" + tracking + "|" + error));
            client.verify(() -> AdvertisingIdClient.getAdvertisingIdInfo(any(Context.class)), times(1));
        }
        assertEquals(List.of("|false|null",
                "null|false|Failed to retrieve GoogleAdId from AdvertisingIdClient, java.lang.IllegalStateException: bad"), results);
    }

    @Test
    public void advertIdTaskSendsJsonToUnity() throws Exception {
        AdvertIdAsyncTask task = new AdvertIdAsyncTask("Ads", "OnAdvertId");
        task.execute();
        TestHost.await(() -> !TestHost.sentToUnity().isEmpty());
        assertEquals(List.of("UnitySendMessage Ads.OnAdvertId({\"advertAllowTrack\":false,\"err\":\"Advert ID lookup failure\"})"),
                TestHost.sentToUnity());
    }

    @Test
    public void appSetIdReachesUnitySupportTheNativeLayerAndTheListener() throws Exception {
        UnitySupport.retrieveAppSetId();
        AppSetResult result = TestHost.await(UnitySupport::getAppSetResult);
        assertNotNull(result.getId());
        assertNull(result.getError());

        List<String> answers = new ArrayList<>();
        AndroidProvidersNativeLayer.getAppSetId((id, error) -> answers.add(id + "|" + error));
        TestHost.await(() -> !answers.isEmpty());
        assertEquals(List.of(result.getId() + "|null"), answers);

        AppSetIdListener listener = new AppSetIdListener("Ids", "OnAppSetId");
        AppSet.getClient(CyderoUnityApplication.getContext()).getAppSetIdInfo().addOnSuccessListener(listener);
        Tasks.forException(new IllegalStateException("no store")).addOnFailureListener(listener);
        TestHost.await(() -> TestHost.sentToUnity().size() == 2);
        assertTrue(TestHost.sentToUnity().contains("UnitySendMessage Ids.OnAppSetId(" + result.getId() + ")"));
        assertTrue(TestHost.sentToUnity().contains("UnitySendMessage Ids.OnAppSetId()"));
    }
}
