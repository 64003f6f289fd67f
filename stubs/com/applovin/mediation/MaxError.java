// Stand-in for the AppLovin MAX SDK: a load or display error.
package com.applovin.mediation;

public class MaxError {
    public static final int NO_NETWORK = -1009;
    public static final int NO_FILL = 204;
    public static final int NOT_INITIALIZED = -5;

    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        // This is always null here, unlike MAX's waterfall info.
        return null;
    }
}
