/*
 * Holds the rich-push styling fields that PayloadDataReader parses from the string under the
 * payload's "RichPush" key, each bound by Gson to the capitalized key in its annotation.
 */
package com.cydero.notification.models;

import com.google.gson.annotations.SerializedName;

public class RichPushData {
    @SerializedName("BackgroundUrl")
    private String backgroundUrl;

    /**
     * Kept as raw text; nothing here checks the color format.
     */
    @SerializedName("BackgroundColor")
    private String backgroundColor;

    @SerializedName("TextColor")
    private String textColor;

    @SerializedName("TitleUrl")
    private String titleUrl;

    /**
     * Stays false when the key is absent, since Gson leaves the primitive default.
     */
    @SerializedName("TitleImageBottom")
    private boolean titleImageBottom;

    //<editor-fold desc="Getters">
    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTitleUrl() {
        return titleUrl;
    }

    public boolean isTitleImageBottom() {
        return titleImageBottom;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setTitleImageBottom(boolean titleImageBottom) {
        this.titleImageBottom = titleImageBottom;
    }
    //</editor-fold>
}
