package com.xm.backcarmonitor;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int black_alpha_0 = 0x7f050022;
        public static int dialog_btn_cancel_bg = 0x7f05005a;
        public static int dialog_btn_cancel_bg_checked = 0x7f05005b;
        public static int dialog_btn_cancel_stroke = 0x7f05005c;
        public static int dialog_btn_cancel_stroke_checked = 0x7f05005d;
        public static int dialog_btn_cancel_text = 0x7f05005e;
        public static int dialog_btn_confirm_bg = 0x7f05005f;
        public static int dialog_btn_confirm_bg_checked = 0x7f050060;
        public static int dialog_btn_confirm_bg_enable = 0x7f050061;
        public static int dialog_btn_confirm_stroke = 0x7f050062;
        public static int dialog_btn_confirm_stroke_checked = 0x7f050063;
        public static int dialog_btn_confirm_text = 0x7f050064;
        public static int dialog_btn_confirm_text_enable = 0x7f050065;
        public static int dialog_content_text = 0x7f050066;
        public static int dialog_title_bg = 0x7f050067;
        public static int dialog_title_text = 0x7f050068;
        public static int purple_200 = 0x7f0502ee;
        public static int purple_500 = 0x7f0502ef;
        public static int purple_700 = 0x7f0502f0;
        public static int teal_200 = 0x7f0502fd;
        public static int teal_700 = 0x7f0502fe;
        public static int white = 0x7f050301;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 0x7f070077;
        public static int app_start = 0x7f070078;
        public static int ic_back_img = 0x7f070089;
        public static int launch_background = 0x7f0700a1;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_bar_show = 0x7f080052;
        public static int bake_key = 0x7f08005a;
        public static int imageView2 = 0x7f0800e1;
        public static int surface_view = 0x7f0801b8;
        public static int video_play_show = 0x7f0801f1;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_share_file = 0x7f0b001d;
        public static int main_activity_layout = 0x7f0b0033;
        public static int surface_view = 0x7f0b0075;
        public static int video_play_activity = 0x7f0b0077;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int appicon = 0x7f0d0000;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int fragment_shader = 0x7f0f0000;
        public static int vertex_shader = 0x7f0f0001;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int foreground_service_notification_content = 0x7f10003e;
        public static int foreground_service_notification_title = 0x7f10003f;

        private string() {
        }
    }

    public static final class style {
        public static int DialogTheme = 0x7f110124;
        public static int LaunchTheme = 0x7f110125;
        public static int NormalTheme = 0x7f11013a;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 0x7f130001;

        private xml() {
        }
    }
}
