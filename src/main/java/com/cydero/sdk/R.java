package com.cydero.sdk;

@SuppressWarnings("unused")
public final class R
{
    private R() {}

    @SuppressWarnings("unused")
    public static final class layout
    {
        private layout() {}

        public static int banner_ad_layout = 2131427356;
    }

    @SuppressWarnings("unused")
    public static final class raw
    {
        private raw() {}

        public static int cydero_notification = 2131623940;
    }

    @SuppressWarnings("unused")
    public static final class string
    {
        private string() {}

        public static int notification_you_have_unread_messages = 2131689659;
    }
}
