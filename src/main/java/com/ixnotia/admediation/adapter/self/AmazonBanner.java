/*
 * Loads an Amazon banner in two stages behind the in-house DGAdBannerCustomEvent contract.
 * loadBanner validates the server extras and sends a DTBAdRequest bid for a size chosen from
 * adHeight. On a successful bid it creates a DTBAdView and fetches the ad using the response's bid
 * info. The view's listener forwards load, failure, click, open, close, leave-application and
 * impression events to the listener set through setAdListener. mContext, mPlacementId, mAdView and
 * mAdLoader are shared by loadBanner, the asynchronous callbacks and onInvalidate, which stops or
 * destroys whichever stage is still alive.
 */
package com.ixnotia.admediation.adapter.self;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdView;
import com.amazon.device.ads.SDKUtilities;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.event.DGAdBannerCustomEvent;
import com.melteno.strategy.inhouse.type.DGAdErrorCode;
import com.melteno.strategy.inhouse.util.DGAdUtils;

import java.util.Map;

public class AmazonBanner extends DGAdBannerCustomEvent {
    public final static int MEDIUM_RECTANGLE_WIDTH = 300;
    public final static int MEDIUM_RECTANGLE_HEIGHT = 250;

    public final static int LEADERBOARD_WIDTH = 728;
    public final static int LEADERBOARD_HEIGHT = 90;

    private static final String TAG = "AmazonBanner";

    private Context mContext = null;
    private String mPlacementId = null;
    private DTBAdView mAdView = null;
    private DTBAdRequest mAdLoader = null;

    @Override
    public String sdkPlacementId(Map<String, Object> params) {
        // Null until loadBanner has accepted the extras and stored the placement id.
        return mPlacementId;
    }

    @Override
    public void loadBanner(Context context, final DGAdBannerCustomEventListener listener, Map<String, Object> serverExtras) {
        // Set before validation so that the configuration failure below can be reported through
        // getAdListener().
        setAdListener(listener);

        mContext = context;
        // A null context or a missing platform key fails with ADAPTER_CONFIGURATION_ERROR;
        // serverExtras itself must be non-null.
        if (context == null || !serverExtras.containsKey("platform_app_key") || !serverExtras.containsKey("platform_placement_id")) {
            DGAdLog.INSTANCE.e(TAG, "AmazonBanner extras invalid:" + serverExtras);
            this.getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Must be assigned before getAdSize, which builds the DTBAdSize with mPlacementId; when
        // adHeight is absent the 0 default selects 320x50.
        mPlacementId = (String) serverExtras.get("platform_placement_id");
        int adHeight = 0;
        if (serverExtras.containsKey("adHeight")) {
            adHeight = (int) serverExtras.get("adHeight");
        }

        mAdLoader = new DTBAdRequest();
        mAdLoader.putCustomTarget("us_privacy", "1YNN");
        mAdLoader.setSizes(getAdSize(adHeight));
        mAdLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // Cleared on completion so that onInvalidate does not stop a request that has
                // already finished.
                mAdLoader = null;
                SDKUtilities.getPricePoint(dtbAdResponse);

                mAdView = new DTBAdView(mContext, new DTBAdBannerListener() {
                    @Override
                    public void onAdLoaded(View view) {
                        DGAdLog.INSTANCE.d(TAG, "AmazonBanner onAdLoaded");
                        // Every forward is null-checked because onInvalidate may have cleared the
                        // listener before the SDK calls back.
                        if (getAdListener() != null) {
                            getAdListener().onBannerLoaded(mAdView);
                        }
                    }

                    @Override
                    public void onAdFailed(View view) {
                        DGAdLog.INSTANCE.e(TAG, "AmazonBanner onAdFailed");
                        if (getAdListener() != null) {
                            getAdListener().onBannerFailed(DGAdErrorCode.UNSPECIFIED);
                        }
                    }

                    @Override
                    public void onAdClicked(View view) {
                        DGAdLog.INSTANCE.d(TAG, "AmazonBanner onAdClicked");
                        if (getAdListener() != null) {
                            getAdListener().onBannerClicked();
                        }
                    }

                    @Override
                    public void onAdLeftApplication(View view) {
                        if (getAdListener() != null) {
                            getAdListener().onLeaveApplication();
                        }
                    }

                    @Override
                    public void onAdOpen(View view) {
                        if (getAdListener() != null) {
                            getAdListener().onBannerExpanded();
                        }
                    }

                    @Override
                    public void onAdClosed(View view) {
                        if (getAdListener() != null) {
                            getAdListener().onBannerCollapsed();
                        }
                    }

                    @Override
                    public void onImpressionFired(View view) {
                        DGAdLog.INSTANCE.d(TAG, "AmazonBanner onImpressionFired");
                        if (getAdListener() != null) {
                            getAdListener().onBannerImpression();
                        }
                    }
                });

                String bidInfo = SDKUtilities.getBidInfo(dtbAdResponse);
                // The view is passed on through onBannerLoaded only after its own onAdLoaded fires
                // for this bid.
                mAdView.fetchAd(bidInfo);
                mAdView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            @Override
            public void onFailure(AdError adError) {
                // Any bid failure is reported as NO_FILL; the AdError message is only logged.
                mAdLoader = null;
                DGAdLog.INSTANCE.d(TAG, "AmazonBanner biding onFailure: " + adError.getMessage());
                if (getAdListener() != null) {
                    getAdListener().onBannerFailed(DGAdErrorCode.NO_FILL);
                }
            }
        });
    }

    @Override
    public void onInvalidate() {
        // The listener is cleared first so callbacks during teardown are dropped; then a pending
        // bid is stopped and any created view is passed to DGAdUtils.removeView and destroyed.
        mContext = null;
        setAdListener(null);
        if (mAdLoader != null) {
            mAdLoader.stop();
            mAdLoader = null;
        }
        if (mAdView != null) {
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }

    /**
     * A height of 90 gives 728x90, 250 gives 300x250, and any other value such as 0 or 50 gives
     * 320x50.
     */
    private DTBAdSize getAdSize(int adHeight) {
        int adWidth = 320;
        if (LEADERBOARD_HEIGHT == adHeight) {
            adHeight = LEADERBOARD_HEIGHT;
            adWidth = LEADERBOARD_WIDTH;
        } else if (MEDIUM_RECTANGLE_HEIGHT == adHeight) {
            adHeight = MEDIUM_RECTANGLE_HEIGHT;
            adWidth = MEDIUM_RECTANGLE_WIDTH;
        } else {
            adHeight = 50;
        }
        return new DTBAdSize(adWidth, adHeight, mPlacementId);
    }
}
