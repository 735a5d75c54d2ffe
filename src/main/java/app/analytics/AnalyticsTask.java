package app.analytics;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.scheduler.SingleThreadCachedScheduler;
import com.helpshift.analytics.HSAnalyticsEventDM;
import com.helpshift.log.HSLogger;
import com.helpshift.network.exception.HSRootApiException;

import org.json.JSONArray;

public final class AnalyticsTask implements Runnable {

    /**
     * The fields.
     */
    public final long delayMillis;
    public final int mode;
    public final Object owner;
    public final Object payload;

    /**
     * The entry point.
     *
     * We have different behaviors based on the value of {@link #mode}.
     *
     * Which one is run is based on the object's construction.
     */
    @Override
    public final void run() {
        // Mode 0 delays and then resubmits. Any other mode syncs app launch events, and there the
        // casts depend on which constructor ran.
        switch (mode) {
            case 0:
                try {
                    // This blocks the running thread for the whole delay. An interrupt only logs a
                    // warning, and the payload is still submitted, just earlier than asked.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    Object[] objects = new Object[]{e.getMessage()};
                    AdjustFactory.getLogger()
                            .warn("Sleep delay exception: %s", objects);
                }
                ((SingleThreadCachedScheduler) owner).submit((Runnable) payload);
                break;
            default:
                // Sync app launch event.
                HSAnalyticsEventDM dm = (HSAnalyticsEventDM) owner;
                try {
                    int responseCode = HSAnalyticsEventDM.a(dm, (JSONArray) payload, false);
                    // Only a 2xx code records the sync time. Other codes and HSRootApiException
                    // leave the stored time unchanged.
                    if (responseCode >= 200 && responseCode < 300) {
                        // In this mode delayMillis holds the launch timestamp, not a delay.
                        dm.b.setLastAppLaunchEventSyncTime(delayMillis);
                    }
                } catch (HSRootApiException e) {
                    HSLogger.e("analyticsMngr", "Failed to send the app launch events", e);
                }
                break;
        }
    }

    /**
     * Constructor for delay mode.
     *
     * @param owner The object which will do the actual submission of {@code runnable}.
     * @param millis The delay, in millis.
     * @param runnable  The task.
     */
    public AnalyticsTask(SingleThreadCachedScheduler owner, long millis, Runnable runnable) {
        mode = 0;
        this.owner = owner;
        delayMillis = millis;
        payload = runnable;
    }

    /**
     * Constructs a new instance of this task, for app launch events.
     *
     * @param owner The analytics event manager.
     * @param eventData The event data.
     * @param timestamp The timestamp we want to set if we successfully send the event.
     */
    public AnalyticsTask(HSAnalyticsEventDM owner, JSONArray eventData, long timestamp) {
        mode = 1;
        this.owner = owner;
        payload = eventData;
        // The delayMillis field is reused to carry the timestamp that is stored after a successful
        // send.
        delayMillis = timestamp;
    }
}
