package app.lifecycle;

import com.helpshift.core.HSContext;

public final class AppLifecycleTask implements Runnable {

    /**
     * The action and the context.
     */
    public final int action;
    public final HSContext context;

    /**
     * Runs the work selected by the action.
     */
    @Override
    public final void run() {
        // Only 0 and 1 are named actions; any other value, including a negative or unknown one,
        // falls through to logout.
        switch (action) {
            case 0:
                context.getConversationPoller().stopPoller();
                // The conversation poller is stopped before the identity data sync poller, and
                // both stop in one task.
                context.getUserManager().stopIdentityDataSyncPoller("app_background");
                break;
            case 1:
                context.getConfigManager().clearBreadCrumbs();
                break;
            default:
                // Log out.
                context.getUserManager().logout(true);
                break;
        }
    }

    /**
     * Constructs a new instance of this class.
     *
     * @param context The context.
     * @param action The action to perform.
     */
    public AppLifecycleTask(HSContext context, int action) {
        this.action = action;
        this.context = context;
    }
}
