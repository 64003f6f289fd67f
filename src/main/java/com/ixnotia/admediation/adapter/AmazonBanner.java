/*
 * Bridges a Google Mobile Ads custom-event banner request to the in-house DGAdBannerAdapter.
 * requestBannerAd parses the JSON server parameter into an app key, an ad unit id and a size. It
 * fails at once if any of these is missing or the platform is unsupported, and otherwise starts an
 * adapter load. The adapter reports back through the listener methods, which translate each event
 * for the saved CustomEventBannerListener. mListener and mAdapter are shared with those callbacks
 * and are cleared by clean() on destroy or failure.
 */
package com.ixnotia.admediation.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.dgAdapter.DGAdBannerAdapter;
import com.melteno.strategy.inhouse.factory.DGAdFactory;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonBanner implements CustomEventBanner, DGAdBannerAdapter.DGAdBannerAdapterListener {

    public final static int LEADERBOARD_WIDTH = 728;
    public final static int LEADERBOARD_HEIGHT = 90;

    /**
     * JSON keys read from the server parameter; a unit taken from banner_pad_id is always
     * requested at the leaderboard size.
     */
    private final String kAPP_KEY = "app_key";
    private final String kSERVER_BANNER_ID = "banner_id";
    private final String kSERVER_PAD_BANNER_ID = "banner_pad_id";

    private DGAdBannerAdapter mAdapter = null;
    private CustomEventBannerListener mListener = null;

    @Override
    public void requestBannerAd(Context context,
                                CustomEventBannerListener listener, String serverParameter,
                                AdSize gadBannerSize, MediationAdRequest gadRequest, Bundle customData) {

        String appId = "", adUnitId = "";
        // Default 320x50. A tablet with banner_pad_id "p" gets "p" at 728x90, a tablet with only
        // banner_id "b" gets "b" at 320x50, and a phone with an empty banner_id falls back to
        // banner_pad_id at 728x90.
        int width = 320, height = 50;
        // A null, empty or malformed parameter gives null here, leaving both ids empty so the
        // check below rejects the request.
        JSONObject jsonObject = getJsonObject(serverParameter);
        if (jsonObject != null) {
            appId = jsonObject.optString(kAPP_KEY, "");
            if (DGAdUtils.isTablet()) {
                adUnitId = jsonObject.optString(kSERVER_PAD_BANNER_ID, "");
                if (adUnitId.isEmpty()) {
                    adUnitId = jsonObject.optString(kSERVER_BANNER_ID, "");
                } else {
                    width = LEADERBOARD_WIDTH;
                    height = LEADERBOARD_HEIGHT;
                }
            } else {
                adUnitId = jsonObject.optString(kSERVER_BANNER_ID, "");
                if (adUnitId.isEmpty()) {
                    adUnitId = jsonObject.optString(kSERVER_PAD_BANNER_ID, "");
                    width = LEADERBOARD_WIDTH;
                    height = LEADERBOARD_HEIGHT;
                }
            }
        }

        // Failure is reported synchronously and the method returns before mListener is stored, so
        // a rejected request never receives adapter callbacks.
        if (appId.isEmpty() || adUnitId.isEmpty() || !DGAdFactory.isAdSupported(DGAdPlatform.Amazon, DGAdType.Banner)) {
            DGAdLog.INSTANCE.e("AmazonBanner", "AmazonBanner not support:" + serverParameter);
            if (listener != null) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            }
            return;
        }

        DGAdLog.INSTANCE.d("AmazonBanner", "AmazonBanner requestBannerAd:adUnitId=" + adUnitId + "adsize=" + gadBannerSize);

        // Stored only after validation; every adapter callback forwards through this field and
        // does nothing once it is null.
        this.mListener = listener;

        // platform_app_key, platform_placement_id and adHeight are the keys the self AmazonBanner
        // checks and reads in loadBanner.
        Map<String, Object> params = new HashMap<>();
        params.put("adWidth", width);
        params.put("adHeight", height);
        params.put("platform_app_key", appId);
        params.put("platform_placement_id", adUnitId);

        // For example, unit "abc" gives the event id "amazon_abc".
        String eventId = String.format("%s_%s", "amazon", adUnitId);
        mAdapter = new DGAdBannerAdapter(eventId, params, DGAdType.Banner, this);
        mAdapter.loadAd();
    }

    @Override
    public void onDestroy() {
        DGAdLog.INSTANCE.d("AmazonBanner", "AmazonBanner onDestroy");
        clean();
    }

    @Override
    public void onPause() {
        DGAdLog.INSTANCE.d("AmazonBanner", "AmazonBanner onPause");
    }

    @Override
    public void onResume() {
        DGAdLog.INSTANCE.d("AmazonBanner", "AmazonBanner onResume");
    }

    @Override
    public void onBannerLoaded(DGAdBannerAdapter adapter, View adView) {
        if (mListener != null) {
            mListener.onAdLoaded(adView);
        }
    }

    @Override
    public void onBannerFailed(DGAdBannerAdapter adapter, DGAdErrorCode errCode) {
        // SERVER_ERROR and NETWORK_TIMEOUT become a network error, NO_FILL becomes no fill, and
        // every other code stays an internal error; clean() runs even when no listener is set.
        if (mListener != null) {
            int error = AdRequest.ERROR_CODE_INTERNAL_ERROR;
            switch (errCode) {
                case SERVER_ERROR:
                    error = AdRequest.ERROR_CODE_NETWORK_ERROR;
                    break;
                case NETWORK_TIMEOUT:
                    error = AdRequest.ERROR_CODE_NETWORK_ERROR;
                    break;
                case NO_FILL:
                    error = AdRequest.ERROR_CODE_NO_FILL;
                    break;
                default:
                    break;
            }
            mListener.onAdFailedToLoad(error);
        }
        clean();
    }

    @Override
    public void onBannerExpanded(DGAdBannerAdapter adapter) {

    }

    @Override
    public void onBannerCollapsed(DGAdBannerAdapter adapter) {

    }

    @Override
    public void onBannerImpression(DGAdBannerAdapter adapter) {

    }

    @Override
    public void onBannerClicked(DGAdBannerAdapter adapter) {
        // A click is reported to Google both as a click and as the ad opening.
        if (mListener != null) {
            mListener.onAdClicked();
            mListener.onAdOpened();
        }
    }

    @Override
    public void onLeaveApplication(DGAdBannerAdapter adapter) {
        if (mListener != null) {
            mListener.onAdLeftApplication();
        }
    }

    /**
     * Swallows JSONException and returns null, so callers treat bad input the same as absent
     * input.
     */
    private JSONObject getJsonObject(String JSONString) {
        JSONObject obj = null;
        if (!TextUtils.isEmpty(JSONString)) {
            try {
                obj = new JSONObject(JSONString);
            } catch (JSONException ignored) {
            }
        }
        return obj;
    }

    /**
     * The listener is dropped first so late callbacks are ignored; a second call finds both fields
     * null and only logs.
     */
    private void clean() {
        DGAdLog.INSTANCE.d("AmazonBanner", "AmazonBanner clean");

        mListener = null;
        if (mAdapter != null) {
            mAdapter.setListener(null);
            mAdapter.invalidate();
            mAdapter = null;
        }
    }
}
