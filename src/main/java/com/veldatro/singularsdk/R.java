package com.veldatro.singularsdk;

public final class R {
    private R() {
    }
}
