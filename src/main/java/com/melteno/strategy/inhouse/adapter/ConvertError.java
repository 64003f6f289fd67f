/*
 * Translates numeric error codes from the AdMob and Facebook SDKs into DGAdErrorCode values. Each
 * method checks a fixed set of codes; for any other value it logs the code and returns
 * UNSPECIFIED.
 */
package com.melteno.strategy.inhouse.adapter;

import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;

public class ConvertError {

    /**
     * Only codes 0 through 3 are mapped. A negative code, or 4 and above, is logged and reported
     * as UNSPECIFIED.
     */
    public static DGAdErrorCode fromAdmob(int errorCode){
        if (0 == errorCode){
            return DGAdErrorCode.INTERNAL_ERROR;
        }else if (1 == errorCode) {
            return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else if (2 == errorCode) {
            return DGAdErrorCode.NETWORK_INVALID_STATE;
        } else if (3 == errorCode) {
            return DGAdErrorCode.NO_FILL;
        }
        DGAdLog.INSTANCE.d("UnityRewardedVideo", "errorCode fromAdmob: " + errorCode);
        return DGAdErrorCode.UNSPECIFIED;
    }

    /**
     * For example, 1001 gives NO_FILL and 1002 gives LOAD_TOO_FREQUENTLY_ERROR, while 1003 falls
     * through to the log and UNSPECIFIED.
     */
    public static DGAdErrorCode fromFacebook(int errorCode) {
        if (1001 == errorCode) {
            return DGAdErrorCode.NO_FILL;
        } else if (2001 == errorCode) {
            return DGAdErrorCode.INTERNAL_ERROR;
        } else if (2000 == errorCode) {
            return DGAdErrorCode.SERVER_ERROR;
        } else if (1002 == errorCode) {
            return DGAdErrorCode.LOAD_TOO_FREQUENTLY_ERROR;
        } else if (1000 == errorCode) {
            return DGAdErrorCode.NETWORK_INVALID_STATE;
        }
        DGAdLog.INSTANCE.d("UnityRewardedVideo", "errorCode fromFacebook:" + errorCode);
        return DGAdErrorCode.UNSPECIFIED;
    }
}
