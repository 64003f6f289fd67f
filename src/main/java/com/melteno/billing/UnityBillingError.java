/*
 * Immutable pair of the backend's response code and its message.
 */
package com.melteno.billing;

/** Why a purchase failed: the billing backend's response code and its description. */
public class UnityBillingError {
    private final int code;
    private final String message;

    public UnityBillingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the message, so string concatenation and logging show the description rather than
     * the code.
     */
    @Override
    public String toString() {
        return message;
    }
}
