package bg.studio24.studio24_pro;

public final class R {

    public static final class attr {
        public static final int fullscreenBackgroundColor = 2130903566;
        public static final int fullscreenTextColor = 2130903567;
        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int black_overlay = 2131034146;
        public static final int gray = 2131034222;
        public static final int light_blue_600 = 2131034225;
        public static final int light_blue_900 = 2131034226;
        public static final int light_blue_A200 = 2131034227;
        public static final int light_blue_A400 = 2131034228;
        public static final int purple_200 = 2131034894;
        public static final int purple_500 = 2131034895;
        public static final int purple_700 = 2131034896;
        public static final int teal_200 = 2131034909;
        public static final int teal_700 = 2131034910;
        public static final int turquoise_500 = 2131034913;
        public static final int white = 2131034914;
        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165350;
        public static final int ic_launcher_foreground = 2131165351;
        public static final int ic_logo_background = 2131165352;
        public static final int ic_onesignal_large_icon_default = 2131165360;
        public static final int ic_stat_onesignal_default = 2131165363;
        private drawable() {
        }
    }

    public static final class id {
        public static final int container = 2131230853;
        public static final int guideline = 2131230939;
        public static final int imageView2 = 2131230954;
        public static final int main = 2131230977;
        public static final int textView = 2131231192;
        public static final int webview = 2131231235;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_splash = 2131427356;
        public static final int main_activity = 2131427382;
        public static final int main_fragment = 2131427383;
        public static final int splash_fragment = 2131427449;
        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_round = 2131558401;
        public static final int ic_logo = 2131558402;
        public static final int ic_logo_foreground = 2131558403;
        public static final int ic_logo_round = 2131558404;
        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int file_provider_name = 2131755083;
        private string() {
        }
    }

    public static final class style {
        public static final int ThemeOverlay_Studio24ProNative_FullscreenContainer = 2131821293;
        public static final int Theme_Studio24ProNative = 2131821177;
        public static final int Theme_Studio24ProNative_Fullscreen = 2131821178;
        public static final int Widget_Theme_Studio24ProNative_ActionBar_Fullscreen = 2131821678;
        public static final int Widget_Theme_Studio24ProNative_ButtonBar_Fullscreen = 2131821679;
        private style() {
        }
    }

    public static final class styleable {
        public static final int FullscreenAttrs_fullscreenBackgroundColor = 0;
        public static final int FullscreenAttrs_fullscreenTextColor = 1;
        public static final int[] FullscreenAttrs = {2130903566, 2130903567};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2131951618;
        private xml() {
        }
    }

    private R() {
    }
}
