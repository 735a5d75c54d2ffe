package com.cydero.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydero.utils.BackgroundStatusController;
import com.cydero.utils.UnityEventDispatcher;
import com.cydero.utils.UnityEventDispatcherController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundStatusTest {
    @Test
    public void listenersAndDispatchersFollowTheProcessLifecycle() {
        TestHost.startProviders();
        UnitySupport.setCyderoPlatformReady();
        BackgroundStatusController status = BackgroundStatusController.getSharedController();
        List<Boolean> heard = new ArrayList<>();
        BackgroundStatusController.OnBackgroundStatusChangedListener listener = heard::add;
        status.addOnBackgroundStatusChangedListener(listener);

        ActivityController<CyderoUnityActivity> controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        controller.pause().stop();
        TestHost.idleMain();
        assertEquals(List.of(false, true), heard);
        assertTrue(status.isAppInBackground());

        UnityEventDispatcherController dispatchers = UnityEventDispatcherController.getSharedController();
        List<String> delivered = new ArrayList<>();
        List<String> disposedDelivered = new ArrayList<>();
        UnityEventDispatcher<String> kept = dispatchers.createDispatcher(delivered::add, null, null);
        UnityEventDispatcher<String> disposed = dispatchers.createDispatcher(disposedDelivered::add, () -> true, "Disposed");
        kept.dispatch("a");
        disposed.dispatch("b");
        assertEquals("the condition is false in the background", List.of(), delivered);
        dispatchers.disposeDispatcher(disposed);

        controller.restart().resume();
        TestHost.idleMain();
        assertEquals(List.of(false, true, false), heard);
        assertEquals(List.of("a"), delivered);
        assertEquals("a disposed dispatcher is no longer flushed", List.of(), disposedDelivered);
        disposed.tryDispatchPendingEvents();
        assertEquals(List.of("b"), disposedDelivered);

        status.removeOnBackgroundStatusChangedListener(listener);
        controller.pause().stop();
        TestHost.idleMain();
        assertEquals(3, heard.size());
    }
}
