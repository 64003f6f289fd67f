// Stand-in for the AppLovin MAX SDK: an adapter's error, optionally with the network's own code.
package com.applovin.mediation.adapter;

public class MaxAdapterError {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");
    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError(-5200, "Unspecified Error");
    public static final MaxAdapterError INVALID_CONFIGURATION = new MaxAdapterError(-5202, "Invalid Configuration");
    public static final MaxAdapterError TIMEOUT = new MaxAdapterError(-5206, "Timeout");
    public static final MaxAdapterError NO_CONNECTION = new MaxAdapterError(-5207, "No Connection");
    public static final MaxAdapterError AD_DISPLAY_FAILED = new MaxAdapterError(-4205, "Ad Display Failed");

    private final int code;
    private final String message;
    private final int thirdPartyErrorCode;
    private final String thirdPartyErrorMessage;

    public MaxAdapterError(int code, String message) {
        this.code = code;
        this.message = message;
        this.thirdPartyErrorCode = 0;
        this.thirdPartyErrorMessage = "";
    }

    public MaxAdapterError(MaxAdapterError error, int thirdPartyErrorCode, String thirdPartyErrorMessage) {
        this.code = error.code;
        this.message = error.message;
        this.thirdPartyErrorCode = thirdPartyErrorCode;
        this.thirdPartyErrorMessage = thirdPartyErrorMessage;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getThirdPartyErrorCode() {
        return thirdPartyErrorCode;
    }

    public String getThirdPartyErrorMessage() {
        return thirdPartyErrorMessage;
    }
}
