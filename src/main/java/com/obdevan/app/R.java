package com.obdevan.app;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background = 0x7f05001d;
        public static int copper = 0x7f050035;
        public static int copper_dark = 0x7f050036;
        public static int edge = 0x7f05003b;
        public static int edge_hi = 0x7f05003c;
        public static int error = 0x7f05003d;
        public static int glass = 0x7f050042;
        public static int glass_hi = 0x7f050043;
        public static int ic_launcher_bg = 0x7f050046;
        public static int ink = 0x7f050047;
        public static int ok = 0x7f050056;
        public static int steel_hi = 0x7f050065;
        public static int steel_lo = 0x7f050066;
        public static int text_primary = 0x7f05006d;
        public static int text_secondary = 0x7f05006e;
        public static int warn = 0x7f050071;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_main = 0x7f07004f;
        public static int brand_logo = 0x7f070050;
        public static int ic_edit = 0x7f07006e;
        public static int ic_image = 0x7f07006f;
        public static int ic_paste = 0x7f070070;
        public static int ic_power = 0x7f070071;
        public static int ic_qr = 0x7f070072;
        public static int ic_sync = 0x7f070073;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f0e0005;
    }

}
