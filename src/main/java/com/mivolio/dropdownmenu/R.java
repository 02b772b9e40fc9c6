package com.mivolio.dropdownmenu;

public final class R {

    public static final class color {
        public static final int default_menu_back = 2131099648;
        public static final int default_menu_press_back = 2131099649;
        public static final int default_menu_text = 2131099650;
        public static final int divider = 2131099651;
    }

    public static final class drawable {
        public static final int arrow_down = 2130837594;
        public static final int arrow_up = 2130837596;
        public static final int ic_launcher = 2130837734;
        public static final int ico_make = 2130837767;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165184;
        public static final int activity_vertical_margin = 2131165185;
    }

    public static final class string {
        public static final int action_settings = 2131230722;
        public static final int app_name = 2131230720;
        public static final int hello_world = 2131230721;
    }

    public static final class layout {
        public static final int menu_item = 2130903215;
        public static final int menu_list_item = 2130903216;
        public static final int popupwindow_menu = 2130903219;
    }

    public static final class id {
        public static final int iv_divider = 2131296787;
        public static final int iv_menu_arrow = 2131296786;
        public static final int iv_menu_select = 2131296789;
        public static final int lv_menu = 2131296794;
        public static final int rl_menu_head = 2131296784;
        public static final int rl_menu_shadow = 2131296795;
        public static final int tv_menu_item = 2131296788;
        public static final int tv_menu_title = 2131296785;
    }
}
