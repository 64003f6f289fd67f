// Stand-in for Google Mobile Ads: which adapter answered a request, under which response id.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    /**
     * A new random id per object here; the real SDK reports the server's response id.
     */
    private final String responseId = UUID.randomUUID().toString();
    private final String adapterClassName;

    public ResponseInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return adapterClassName;
    }
}
