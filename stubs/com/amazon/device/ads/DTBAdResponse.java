// Stand-in for Amazon Publisher Services: a winning bid for a slot.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize size;
    private final double ecpm;

    DTBAdResponse(DTBAdSize size, double ecpm) {
        this.size = size;
        this.ecpm = ecpm;
    }

    DTBAdSize getSize() {
        return size;
    }

    double getEcpm() {
        return ecpm;
    }
}
