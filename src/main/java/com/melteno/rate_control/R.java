package com.melteno.rate_control;

public final class R {
	private R() {}
}
