package com.melteno.engage.growth.antifraud;

public final class R {
    private R() {}
}
