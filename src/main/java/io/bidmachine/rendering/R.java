package io.bidmachine.rendering;

public final class R {
    private R() {
    }

    public final static class anim {
        private anim() {
        }

        public static int bm_bottom_sheet_slide_in = 0x7f01000e;
        public static int bm_bottom_sheet_slide_out = 0x7f01000f;
    }

    public final static class color {
        private color() {
        }

        public static int bm_privacy_button_bg_color = 0x7f06003e;
        public static int bm_privacy_button_icon_color = 0x7f06003f;
        public static int bm_privacy_button_ripple_color = 0x7f060040;
        public static int bm_privacy_button_text_color = 0x7f060041;
        public static int bm_privacy_footer_text_color = 0x7f060042;
        public static int bm_privacy_footer_title_color = 0x7f060043;
        public static int bm_privacy_icon_ripple_color = 0x7f060044;
        public static int bm_privacy_sheet_bg_color = 0x7f060045;
        public static int bm_privacy_subtitle_color = 0x7f060046;
        public static int bm_privacy_title_color = 0x7f060047;
    }

    public final static class dimen {
        private dimen() {
        }

        public static int bm_bottom_sheet_round_radius = 0x7f070070;
    }

    public final static class drawable {
        private drawable() {
        }

        public static int bm_bg_privacy_button = 0x7f080149;
        public static int bm_bg_privacy_divider = 0x7f08014a;
        public static int bm_bg_privacy_divider_small = 0x7f08014b;
        public static int bm_bg_privacy_sheet = 0x7f08014c;
        public static int bm_bg_ripple_circle = 0x7f08014d;
        public static int bm_ic_close = 0x7f08014e;
    }

    public final static class id {
        private id() {
        }

        public static int bmPrivacySheetActionButtonsContainer = 0x7f0a00db;
        public static int bmPrivacySheetClose = 0x7f0a00dc;
        public static int bmPrivacySheetFooterContainer = 0x7f0a00dd;
        public static int bmPrivacySheetFooterText = 0x7f0a00de;
        public static int bmPrivacySheetFooterTitle = 0x7f0a00df;
        public static int bmPrivacySheetSubtitle = 0x7f0a00e0;
        public static int bmPrivacySheetTitle = 0x7f0a00e1;
    }

    public final static class integer {
        private integer() {
        }

        public static int bm_bottom_sheet_slide_duration = 0x7f0b0004;
    }

    public final static class layout {
        private layout() {
        }

        public static int bm_privacy_sheet = 0x7f0d00e2;
    }

    public final static class style {
        private style() {
        }

        public static int Bm_Animation_BottomSheetDialog = 0x7f14012c;
        public static int Bm_BottomSheetDialog = 0x7f14012d;
    }
}
