// Stand-in for the Columbus ads SDK: shows a native ad's cover as a plain coloured block.
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zeus.gmc.sdk.mobileads.columbus.internal.ciio2c.cioccoiococ;

public class MediaView extends FrameLayout {
    private cioccoiococ nativeAd;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(cioccoiococ ad) {
        nativeAd = ad;
        setBackgroundColor(Color.rgb(120, 60, 160));
    }

    public cioccoiococ getNativeAd() {
        return nativeAd;
    }
}
