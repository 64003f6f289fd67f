// Stand-in for the Columbus ads SDK: why a native ad failed.
package com.zeus.gmc.sdk.mobileads.columbus.ad.nativead;

public class NativeAdError {
    public static final NativeAdError NETWORK_ERROR = new NativeAdError(1000, "Network Error", false);
    public static final NativeAdError NO_FILL = new NativeAdError(1001, "No Fill", true);
    public static final NativeAdError TIMEOUT_ERROR = new NativeAdError(1002, "Timeout", false);
    public static final NativeAdError MEDIATION_ERROR = new NativeAdError(3001, "Mediation Error", false);

    private final int errorCode;
    private final String errorMessage;
    private final boolean fromServerError;

    public NativeAdError(int errorCode, String errorMessage, boolean fromServerError) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.fromServerError = fromServerError;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isFromServerError() {
        return fromServerError;
    }
}
