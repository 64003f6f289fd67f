// Stand-in for Amazon Publisher Services: a bid request for one slot. With no auction server here, the
// price it bids for a slot (per thousand impressions in USD, as getPricePoint reports it) is the run's
// setting "aps.bid.<slotUUID>" (a system property). It bids once the SDK is registered and the device is
// online; without the setting the slot gets no bid and the request fails as a no-fill.
package com.amazon.device.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DTBAdRequest {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The custom targets are stored but never read, so they have no effect on the bid here, unlike
     * APS, which sends them with the bid request.
     */
    private final Map<String, String> customTargets = new HashMap<>();
    private DTBAdSize[] sizes = new DTBAdSize[0];
    private Runnable pending;

    public void putCustomTarget(String key, String value) {
        customTargets.put(key, value);
    }

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        pending = () -> {
            pending = null;
            Context context = AdRegistration.getContext();
            // Only the first size's slot is bid on here, and any later sizes passed to setSizes
            // are ignored, whereas APS requests all of them.
            String price = sizes.length == 0 ? null : System.getProperty("aps.bid." + sizes[0].getSlotUUID());
            if (context == null) {
                callback.onFailure(new AdError("The SDK is not registered"));
            } else if (sizes.length == 0 || sizes[0].getSlotUUID() == null) {
                callback.onFailure(new AdError("No slot"));
            } else if (!isConnected(context)) {
                callback.onFailure(new AdError("Network error"));
            } else if (price == null) {
                callback.onFailure(new AdError("No fill"));
            } else {
                callback.onSuccess(new DTBAdResponse(sizes[0], Double.parseDouble(price)));
            }
        };
        MAIN.post(pending);
    }

    public void stop() {
        if (pending != null) MAIN.removeCallbacks(pending);
        pending = null;
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
