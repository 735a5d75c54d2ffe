/*
 * Holds the tag whose hash ReinstallReceiver uses as the job id.
 */
package com.dalmevo.notifications;

public class ReinstallTask {
    public static final String TASK_TAG_DOWNLOAD_WADS = "TASK_TAG_DOWNLOAD_WADS";
}
