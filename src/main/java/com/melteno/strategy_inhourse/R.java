package com.melteno.strategy_inhourse;

public final class R {

    private R() {
    }
}
