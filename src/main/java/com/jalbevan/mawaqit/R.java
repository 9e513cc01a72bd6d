package com.jalbevan.mawaqit;

public final class R {
    public static final class id {
        public static final int w_root = 2130903071;
        public static final int w_city = 2130903049, w_date = 2130903058, w_hijri = 2130903063;
        public static final int w_btn_azkar = 2130903040, w_btn_wird = 2130903041;
        public static final int w_countdown = 2130903050;
        public static final int w_c0 = 2130903042, w_c1 = 2130903043, w_c2 = 2130903044, w_c3 = 2130903045,
                w_c4 = 2130903046, w_c5 = 2130903047, w_c6 = 2130903048;
        public static final int w_ct0 = 2130903051, w_ct1 = 2130903052, w_ct2 = 2130903053, w_ct3 = 2130903054,
                w_ct4 = 2130903055, w_ct5 = 2130903056, w_ct6 = 2130903057;
        public static final int w_r0 = 2130903064, w_r1 = 2130903065, w_r2 = 2130903066, w_r3 = 2130903067,
                w_r4 = 2130903068, w_r5 = 2130903069, w_r6 = 2130903070;
        public static final int w_rt0 = 2130903072, w_rt1 = 2130903073, w_rt2 = 2130903074, w_rt3 = 2130903075,
                w_rt4 = 2130903076, w_rt5 = 2130903077, w_rt6 = 2130903078;
        public static final int w_fb_root = 2130903061, w_fb_title = 2130903062, w_fb_next = 2130903060,
                w_fb_all = 2130903059;
    }

    public static final class layout {
        public static final int widget = 2130968576;
        public static final int widget_fallback = 2130968577;
        public static final int widget_list = 2130968578;
    }

    public static final class xml {
        public static final int widget_info = 2131230720;
    }

    public static final class drawable {
        public static final int pill_next = 2130837506;
        public static final int pill_none = 2130837507;
        public static final int btn_bg = 2130837504;
        public static final int ic_launcher_foreground = 2130837505;
        public static final int widget_bg = 2130837508;
        public static final int widget_preview = 2130837509;
        public static final int widget_progress = 2130837510;
    }

    public static final class color {
        public static final int bg = 2130771968;
        public static final int card = 2130771969;
        public static final int line = 2130771971;
        public static final int text = 2130771974;
        public static final int muted = 2130771972;
        public static final int muted2 = 2130771973;
        public static final int gold = 2130771970;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131034112;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
    }

    public static final class string {
        public static final int app_name = 2131099648;
        public static final int widget_name = 2131099650;
        public static final int widget_desc = 2131099649;
    }
}
