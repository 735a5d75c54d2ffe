package app.notification;

import com.helpshift.activities.HSDebugActivity;
import com.helpshift.notification.HSNotificationManager;
import com.helpshift.notification.NotificationReceivedCallback;

import java.lang.ref.Reference;

/**
 * Task associated with the notification manager.
 */
public final class NotificationTask implements Runnable {

    /**
     * The important objects.
     */
    public final int mode;
    public final HSNotificationManager manager;

    /**
     * Runs the task. The mode determines what to do.
     */
    @Override
    public final void run() {
        // Mode 0 notifies the callback. Any other mode posts the debug-log notification.
        switch (mode) {
            case 0:
                // The callback is held through a Reference. A missing reference and a cleared one
                // both skip the callback silently.
                Reference weakRef = this.manager.d;
                if (weakRef != null) {
                    NotificationReceivedCallback callback =
                            (NotificationReceivedCallback) weakRef.get();
                    if (callback != null) {
                        callback.onNotificationReceived();
                    }
                }
                break;
            default:
                // The notification text and HSDebugActivity target are fixed here; the manager
                // decides how it is shown.
                HSNotificationManager.a(this.manager,
                        "Helpshift Debugger: Tap to share debug logs", HSDebugActivity.class);
                break;
        }
    }

    /**
     * Constructs this class.
     *
     * @param manager The notification manager.
     * @param mode The mode which will be checked when we run the task.
     */
    public NotificationTask(HSNotificationManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }
}
