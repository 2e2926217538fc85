package com.veldatro.wwemayhem.localmp;

public final class R {
    private R() {}
}
