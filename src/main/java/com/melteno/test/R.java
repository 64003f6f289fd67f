package com.melteno.test;

public final class R {
    private R() {
    }
}
