/*
 * Holds one push payload as Gson reads it from JSON, each annotated field bound to the exact,
 * case-sensitive key in its annotation. PayloadDataReader fills it in two steps: first the payload
 * itself, then the JSON string under "RichPush", stored through setRichPushData.
 */
package com.cydero.notification.models;

import com.google.gson.annotations.SerializedName;

public class PayloadData {
    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("uriDeepLink")
    private String uriDeepLink;

    /**
     * Keys from here on start with a capital letter, unlike the four above, so a payload key
     * spelled "largeIconUrl" would leave this field null.
     */
    @SerializedName("LargeIconUrl")
    private String largeIconUrl;

    @SerializedName("BigPictureUrl")
    private String bigPictureUrl;

    /**
     * A missing "BigPicture" key leaves this false.
     */
    @SerializedName("BigPicture")
    private boolean showBigPicture;

    @SerializedName("RichPush")
    private String richPush;

    /**
     * Has no annotation, so Gson binds it only to a key literally named richPushData; it stays
     * null when "RichPush" is empty or absent.
     */
    private RichPushData richPushData;

    //<editor-fold desc="Getters">
    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getUriDeepLink() {
        return uriDeepLink;
    }

    public String getLargeIconUrl() {
        return largeIconUrl;
    }

    public String getBigPictureUrl() {
        return bigPictureUrl;
    }

    public boolean isShowBigPicture() {
        return showBigPicture;
    }

    public String getRichPush() {
        return richPush;
    }

    public RichPushData getRichPushData() {
        return richPushData;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setUriDeepLink(String uriDeepLink) {
        this.uriDeepLink = uriDeepLink;
    }

    public void setLargeIconUrl(String largeIconUrl) {
        this.largeIconUrl = largeIconUrl;
    }

    public void setBigPictureUrl(String bigPictureUrl) {
        this.bigPictureUrl = bigPictureUrl;
    }

    public void setShowBigPicture(boolean showBigPicture) {
        this.showBigPicture = showBigPicture;
    }

    public void setRichPush(String richPush) {
        this.richPush = richPush;
    }

    public void setRichPushData(RichPushData richPushData) {
        this.richPushData = richPushData;
    }
    //</editor-fold>
}
