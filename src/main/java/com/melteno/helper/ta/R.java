package com.melteno.helper.ta;

public final class R {
    private R() {
    }
}
