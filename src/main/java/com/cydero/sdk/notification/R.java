package com.cydero.sdk.notification;

@SuppressWarnings("unused")
public final class R
{
    private R() {}

    @SuppressWarnings("unused")
    public static final class id
    {
        private id() {}

        public static int solrolorNotificationBackground = 2131231124;
        public static int solrolorNotificationBigPicture = 2131231125;
        public static int solrolorNotificationBodyText = 2131231126;
        public static int solrolorNotificationBotTitleImage = 2131231127;
        public static int solrolorNotificationLargeIcon = 2131231128;
        public static int solrolorNotificationMainLinearLayout = 2131231129;
        public static int solrolorNotificationRootLayout = 2131231130;
        public static int solrolorNotificationTitleText = 2131231131;
        public static int solrolorNotificationTopTitleImage = 2131231132;
    }

    @SuppressWarnings("unused")
    public static final class layout
    {
        private layout() {}

        public static int rich_notification_collapsed = 2131427452;
        public static int rich_notification_expanded = 2131427453;
    }

    @SuppressWarnings("unused")
    public static final class xml
    {
        private xml() {}

        public static int file_paths = 2131886082;
    }
}
