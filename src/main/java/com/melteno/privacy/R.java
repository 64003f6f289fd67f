package com.melteno.privacy;

public final class R {
    private R() {
    }

    public static final class array {

                public static int autosize_text = 2130903044;

        private array() {
        }
    }

    public static final class drawable {
                public static int alertdialog_single_selector = 2131230996;
                public static int consent_background = 2131231385;
                public static int consent_background_gray = 2131231386;
                public static int consent_background_white = 2131231387;

        private drawable() {
        }
    }

    public static final class id {
                public static int content_text = 2131362456;
                public static int content_title = 2131362457;
                public static int ppWebView = 2131363407;
                public static int pp_close_button = 2131363408;
                public static int pp_main_bg = 2131363409;
                public static int pp_title_textview = 2131363410;
                public static int topbar = 2131363652;

        private id() {
        }
    }

    public static final class layout {
                public static int consent = 2131558783;
                public static int dg_spread_privacy_policy = 2131558812;

        private layout() {
        }
    }

    public static final class string {
                public static int app_name = 2131951835;
                public static int consent_ok = 2131951987;
                public static int consent_pp = 2131951988;
                public static int consent_terms = 2131951989;
                public static int consent_text = 2131951990;
                public static int consent_title = 2131951991;
                public static int des_img = 2131952007;
                public static int privacy_policy = 2131952348;
                public static int terms_of_service = 2131952396;

        private string() {
        }
    }

    public static final class style {
                public static int consent_dialog = 2132018423;
                public static int spread_dialog = 2132018451;

        private style() {
        }
    }
}
