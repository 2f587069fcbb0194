package com.dalnorix.aaa.app;

public final class R {
    public static final class anim {
        public static final int fade_in           = 0x7f010000;
        public static final int fade_out          = 0x7f010001;
    }
    public static final class drawable {
        public static final int cursor_style      = 0x7f020000;
        public static final int cursor_style_input_password = 0x7f020001;
        public static final int ic_launcher       = 0x7f020002;
        public static final int progress_bg       = 0x7f020003;
    }
    public static final class id {
        public static final int iv_progress       = 0x7f030000;
        public static final int tv_message        = 0x7f030001;
        public static final int web_root          = 0x7f030002;
    }
    public static final class layout {
        public static final int activity_web_new  = 0x7f040000;
        public static final int progress_dialog   = 0x7f040001;
        public static final int splash_progress_dialog = 0x7f040002;
    }
    public static final class raw {
        public static final int click             = 0x7f050000;
        public static final int focus_shift       = 0x7f050001;
        public static final int operational_failture = 0x7f050002;
        public static final int video_splash    =    0x7f050003;
    }
    public static final class string {
        public static final int app_name          = 0x7f060000;
    }
    public static final class style {
        public static final int FadeInOut         = 0x7f070000;
        public static final int NoAnimation       = 0x7f070001;
        public static final int Theme_FadeInOut   = 0x7f070002;
        public static final int Theme_NoAnimation = 0x7f070003;
        public static final int dialogNoTitle     = 0x7f070004;
    }
}
