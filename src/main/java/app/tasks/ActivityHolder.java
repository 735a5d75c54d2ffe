package app.tasks;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Holds the platform NotificationManager of a context.
 */
public class ActivityHolder {
    public final NotificationManager notificationManager;

    public ActivityHolder(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
