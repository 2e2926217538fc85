package com.veldatro.plugins.util;

public final class R {
    private R() {
    }

    public static final class string {
        public static int build_piracy_popup_msg = 2131951729;
        public static int rg_iap_verification_dialog_msg = 2131952168;
        public static int rg_iap_verification_dialog_title = 2131952169;
        public static int rg_retry = 2131952187;

        private string() {
        }
    }

    public static final class style {
        public static int RGPluginsTheme_Transparent = 2132017569;

        private style() {
        }
    }

    public static final class xml {
        public static int provider_paths = 2132148234;

        private xml() {
        }
    }
}
