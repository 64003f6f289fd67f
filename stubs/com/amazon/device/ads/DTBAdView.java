// Stand-in for Amazon Publisher Services: renders a won banner bid as a plain banner.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DTBAdView extends FrameLayout {
    private DTBAdBannerListener listener;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
        setOnClickListener(v -> {
            if (this.listener != null) this.listener.onAdClicked(this);
        });
    }

    public void fetchAd(String bidInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) return;
            if (bidInfo == null || bidInfo.isEmpty()) {
                listener.onAdFailed(this);
                return;
            }
            TextView view = new TextView(getContext());
            // The bid info only decides whether the load succeeds; its content is never rendered
            // here, unlike APS, which renders the bid's creative.
            view.setText("Amazon ad");
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(200, 120, 20));
            view.setGravity(Gravity.CENTER);
            removeAllViews();
            addView(view);
            listener.onAdLoaded(this);
            listener.onImpressionFired(this);
        });
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
