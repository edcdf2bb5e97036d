package com.galvedex;

public final class R {
    private R() {}

    public static final class dimen {
        public static final int close_btn_margin = 2131165316;
        public static final int close_btn_width = 2131165317;
        public static final int fab_margin = 2131165376;
        public static final int pre_load_close_btn_id = 2131165672;

        private dimen() {}
    }

    public static final class drawable {
        public static final int close = 2131230956;

        private drawable() {}
    }

    public static final class id {
        public static final int close_btn = 2131361982;
        public static final int pre_load_close_btn = 2131362364;
        public static final int webview = 2131362797;

        private id() {}
    }

    public static final class layout {
        public static final int activity_app_luck_pre_load_web_view = 2131558428;
        public static final int activity_app_luck_web_view = 2131558429;

        private layout() {}
    }

    public static final class style {
        public static final int Theme_Appluckintergrationguideuniwebviewandroid_AppBarOverlay = 2131952073;
        public static final int Theme_Appluckintergrationguideuniwebviewandroid_PopupOverlay = 2131952074;

        private style() {}
    }
}
