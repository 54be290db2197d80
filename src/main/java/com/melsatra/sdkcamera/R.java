package com.melsatra.sdkcamera;

public final class R {

    public static final class xml {
        public static int device_filter = 0x7f150003;

        private xml() {
        }
    }

    private R() {
    }
}
