package com.pelvilio.phone;

/**
 * Resource ids for the app's resources.
 */
public final class R {
    public static final class color {
        public static final int ink = 0x7F010007;
        public static final int dim = 0x7F010003;
        public static final int faint = 0x7F010004;
        public static final int line = 0x7F010008;
        public static final int bg = 0x7F010001;
        public static final int accent = 0x7F010000;
        public static final int hot = 0x7F010005;
        public static final int console_bg = 0x7F010002;
        public static final int ic_launcher_background = 0x7F010006;
    }

    public static final class drawable {
        public static final int ic_launcher_fg = 0x7F020000;
        public static final int ic_notify = 0x7F020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7F030000;
        public static final int ic_launcher_round = 0x7F030003;
        public static final int ic_launcher_foreground = 0x7F030001;
        public static final int ic_launcher_monochrome = 0x7F030002;
    }

    public static final class string {
        public static final int app_name = 0x7F040000;
        public static final int phone_link_name = 0x7F040003;
        public static final int screen_desc = 0x7F040004;
        public static final int asset_statements = 0x7F040001;
        public static final int shortcut_phone_link = 0x7F040006;
        public static final int shortcut_settings = 0x7F040007;
        public static final int settings_name = 0x7F040005;
        public static final int models_name = 0x7F040002;
    }

    public static final class style {
        public static final int AppTheme = 0x7F050000;
        public static final int Theme_AssistSheet = 0x7F050001;
        public static final int Theme_Launch = 0x7F050002;
    }

    public static final class xml {
        public static final int voice_interaction_service = 0x7F060004;
        public static final int accessibility = 0x7F060000;
        public static final int shortcuts = 0x7F060003;
        public static final int data_extraction_rules = 0x7F060001;
        public static final int network_security_config = 0x7F060002;
    }
}
