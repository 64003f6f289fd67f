/*
 * Fixed integer codes 0, 1 and 2 for left, center and right anchoring, exposed through getValue.
 */
package com.melteno.strategy.inhouse.type;

public enum DGAdAnchor {
    Left(0),
    Center(1),
    Right(2);

    private final int mValue;

    DGAdAnchor(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
