package com.melteno.iap.googleplay;

public final class R {
    private R() {
    }

    public static final class string {

        public static int dlg_iab_error_title = 2131952016;
        public static int dlg_iab_error_tips = 2131952015;
        public static int dlg_iab_bt_ok = 2131952014;


        private string() {
        }
    }
}
