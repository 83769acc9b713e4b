package com.dordenix.angelica;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 0x7f040000;
    }
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        public static int ic_launcher_round = 0x7f030002;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_stat_update = 0x7f020000;
    }
}
