package com.melsatra.minicamera;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131886140;
        public static int cancel = 2131886250;
        public static int gpsNotifyMsg = 2131886761;
        public static int notifyTitle = 2131888860;
        public static int setting = 2131889882;
        private string() {
        }
    }
}
