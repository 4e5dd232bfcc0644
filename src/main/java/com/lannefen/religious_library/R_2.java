package com.lannefen.religious_library;

/**
 * Resource ids referenced from code; each value must match the id assigned to the named resource
 * in the packaged app.
 */
public final class R_2 {
    private R_2() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165313;
        public static int ic_launcher_monochrome = 2131165314;
        public static int ic_stat_tahseen = 2131165315;
        public static int launch_background = 2131165316;
        public static int launch_image = 2131165317;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class raw {
        /**
         * Three adhan notification sounds are available as raw resources.
         */
        public static int adhan_notification = 2131558400;
        public static int adhan_notification_2 = 2131558401;
        public static int adhan_notification_3 = 2131558402;

        private raw() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int launch_background = 2131034180;

        private color() {}
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {}
    }
}
