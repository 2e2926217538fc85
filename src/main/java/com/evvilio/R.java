package com.evvilio;

public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        public static int tapmind_banner_session_id = 0x7f0a051f;
    }
}
