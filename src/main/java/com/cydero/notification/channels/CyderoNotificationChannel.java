/*
 * Holds the settings for one Android notification channel as a mutable object, starting from
 * platform defaults until the setters change them. Importance and lockscreen visibility are
 * range-checked on the way in, and an out-of-range value falls back to its default instead of
 * being stored. The other setters store their arguments exactly as given.
 */
package com.cydero.notification.channels;

import android.app.Notification;
import android.app.NotificationManager;

public class CyderoNotificationChannel {

    private String id;
    private String name;

    private String groupId;
    private String description;
    /**
     * Starts at IMPORTANCE_DEFAULT (3), which is the same value setImportance falls back to.
     */
    private int importance = NotificationManager.IMPORTANCE_DEFAULT;

    /**
     * Starts at VISIBILITY_PUBLIC, which is the same value setLockscreenVisibility falls back to.
     */
    private int lockscreenVisibility = Notification.VISIBILITY_PUBLIC;

    private int lightColor = 0;

    private boolean enableLights = false;
    private boolean showBadge = true;
    private boolean bypassDnd = false;

    private boolean enableVibration = true;
    /**
     * Stays null until setVibrationPattern is called.
     */
    private long[] vibrationPattern;

    /**
     * Leaves id and name null, so they must be set through setId and setName.
     */
    public CyderoNotificationChannel() {
    }

    public CyderoNotificationChannel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getId() {
        return id;
    }

    public int getImportance() {
        return importance;
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getLockscreenVisibility() {
        return lockscreenVisibility;
    }

    public String getName() {
        return name;
    }

    public long[] getVibrationPattern() {
        return vibrationPattern;
    }

    public boolean isBypassDnd() {
        return bypassDnd;
    }

    public boolean isEnableLights() {
        return enableLights;
    }

    public boolean isEnableVibration() {
        return enableVibration;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public void setBypassDnd(boolean bypassDnd) {
        this.bypassDnd = bypassDnd;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnableLights(boolean enableLights) {
        this.enableLights = enableLights;
    }

    public void setEnableVibration(boolean enableVibration) {
        this.enableVibration = enableVibration;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Accepts only values from IMPORTANCE_NONE (0) to IMPORTANCE_MAX (5). For example, 4 is kept,
     * while 7 or -1 becomes IMPORTANCE_DEFAULT (3).
     */
    public void setImportance(int importance) {
        this.importance = (importance < NotificationManager.IMPORTANCE_NONE || importance > NotificationManager.IMPORTANCE_MAX) ?
                NotificationManager.IMPORTANCE_DEFAULT : importance;
    }

    public void setLightColor(int lightColor) {
        this.lightColor = lightColor;
    }

    public void setLockscreenVisibility(int lockscreenVisibility) {
        // Accepts only values from VISIBILITY_SECRET (-1) to VISIBILITY_PUBLIC (1). For example, 0
        // is kept, while 2 or -5 becomes VISIBILITY_PUBLIC.
        this.lockscreenVisibility = (lockscreenVisibility < Notification.VISIBILITY_SECRET || lockscreenVisibility > Notification.VISIBILITY_PUBLIC) ?
                Notification.VISIBILITY_PUBLIC : lockscreenVisibility;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    public void setVibrationPattern(long[] vibrationPattern) {
        // Keeps the caller's array reference, so later edits to that array change the pattern that
        // getVibrationPattern returns.
        this.vibrationPattern = vibrationPattern;
    }
}
