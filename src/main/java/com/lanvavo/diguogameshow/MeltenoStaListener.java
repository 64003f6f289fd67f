/*
 * Callback that MeltenoSta invokes on the main thread with the address, country and TA switch.
 */
package com.lanvavo.diguogameshow;

/**
 * Receives what MeltenoSta learns about the device.
 */
public interface MeltenoStaListener {
    void onIP(String ip, String countryCode, boolean isTaOn);

    void onNetworkInfo(String networkInfo);
}
