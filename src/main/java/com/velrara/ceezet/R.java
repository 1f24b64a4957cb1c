package com.velrara.ceezet;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131035057;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165330;
        public static int ic_wifi_off = 2131165340;

        private drawable() {}
    }

    public static final class id {
        public static int btnRetry = 2131230825;
        public static int imgOffline = 2131230952;
        public static int myWebView = 2131231032;
        public static int offlineLayout = 2131231055;
        public static int txtTitle = 2131231221;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_CeezetApp = 2131755096;
        public static int Theme_CeezetApp = 2131755622;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int provider_paths = 2131886086;

        private xml() {}
    }
}
