// Stand-in for the Columbus ads SDK: a native ad for one unit. Once the SDK is initialised and the
// device is online it loads plain text and a plain icon; its registered views report the
// impression and clicks.
package com.zeus.gmc.sdk.mobileads.columbus.ad.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;
import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ;

import java.util.Collections;
import java.util.List;

public class NativeAd extends cioccoiococ {
    /** A loaded ad expires an hour after loading. */
    public static final long EXPIRY_MILLIS = 60 * 60 * 1000L;

    private final Context context;
    private final String unitId;
    private AdListener listener;
    private String bid;
    private long loadedAt;
    private boolean impressionLogged;

    public NativeAd(Context context, String unitId) {
        this.context = context;
        this.unitId = unitId;
    }

    public void setAdEventListener(AdListener listener) {
        this.listener = listener;
    }

    public void setBid(String bid) {
        this.bid = bid;
    }

    /**
     * Never asks a server: the bid and unit id play no part in loading.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (!AdGlobalSdk.isInitialized()) {
                listener.onAdError(NativeAdError.MEDIATION_ERROR);
            } else if (!isConnected()) {
                listener.onAdError(NativeAdError.NETWORK_ERROR);
            } else {
                loadedAt = System.currentTimeMillis();
                impressionLogged = false;
                listener.onAdLoaded(this);
            }
        });
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void destroy() {
        listener = null;
        loadedAt = 0;
    }

    public boolean isAdLoaded() {
        return loadedAt > 0;
    }

    public boolean hasExpired() {
        return isAdLoaded() && System.currentTimeMillis() - loadedAt > EXPIRY_MILLIS;
    }

    /**
     * Fixed false here, whatever the ad.
     */
    public boolean isDownloadApp() {
        return false;
    }

    /**
     * These fixed texts down to getSponsored are not from any loaded ad.
     */
    public String getAdTitle() {
        return "Columbus ad";
    }

    public String getAdBody() {
        return "A plain native ad for " + unitId;
    }

    public String getAdCallToAction() {
        return "Open";
    }

    /**
     * Icon, cover, package, category and rating give null here, not the ad's own.
     */
    public String getAdIconUrl() {
        return null;
    }

    public String getIconPath() {
        return null;
    }

    public String getAdCoverImageUrl() {
        return null;
    }

    public String getAdBrand() {
        return "Columbus";
    }

    public String getSponsored() {
        return "Sponsored";
    }

    public String getDownloadPackageName() {
        return null;
    }

    public String getCategoryName() {
        return null;
    }

    public Double getAdStarRating() {
        return null;
    }

    /**
     * Sets a plain coloured block, not the ad's icon.
     */
    public void setIcon(ImageView imageView) {
        imageView.setImageDrawable(new ColorDrawable(Color.rgb(240, 200, 40)));
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(v -> {
                if (listener != null) listener.onAdClicked(this);
            });
        }
        if (!impressionLogged && listener != null) {
            impressionLogged = true;
            listener.onLoggingImpression(this);
        }
    }
}
