package com.melsatra.graphicpath;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int useTextureView = 0x7f04055b;

        private attr() {
        }
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 0x7f0a0216;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f12003c;

        private string() {
        }
    }

    public static final class styleable {
        public static int GraphicView_useTextureView = 0x00000000;
        public static int[] GraphicView = new int[]{
                0x7f04055b
        };

        private styleable() {
        }
    }
}
