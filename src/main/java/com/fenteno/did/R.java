package com.fenteno.did;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2130903051;
        private color() {}
    }

    public static final class drawable {
        public static int guroomdid_icon = 2131034194;
        public static int roadrock_default_ad = 2131034214;
        public static int roadrock_logo = 2131034215;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }

    public static final class layout {
        public static int ad_video_player = 2131296256;
        private layout() {}
    }

    public static final class raw {
        public static int call_dingdong = 2131492864;
        private raw() {}
    }

    public static final class string {
        public static int support_accessibility_description = 2131558533;
        public static int support_accessibility_label = 2131558534;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623936;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int support_accessibility = 2131755010;
        private xml() {}
    }
}
