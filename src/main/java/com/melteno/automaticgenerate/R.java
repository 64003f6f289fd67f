package com.melteno.automaticgenerate;

public final class R {
    private R() {
    }
}
