// Stand-in for the AppLovin MAX SDK: a native ad an adapter builds.
package com.applovin.mediation.nativeAds;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAdFormat;

import java.util.List;

public class MaxNativeAd {
    private final Builder builder;

    public MaxNativeAd(Builder builder) {
        this.builder = builder == null ? new Builder() : builder;
    }

    public String getTitle() {
        return builder.title;
    }

    public String getAdvertiser() {
        return builder.advertiser;
    }

    public String getBody() {
        return builder.body;
    }

    public String getCallToAction() {
        return builder.callToAction;
    }

    public MaxAdFormat getFormat() {
        return builder.format;
    }

    public View getMediaView() {
        return builder.mediaView;
    }

    public View getOptionsView() {
        return builder.optionsView;
    }

    public MaxNativeAdImage getIcon() {
        return builder.icon;
    }

    public MaxNativeAdImage getMainImage() {
        return builder.mainImage;
    }

    public Double getStarRating() {
        return builder.starRating;
    }

    /** Lets the ad handle clicks on these views; false when the SDK leaves that to the adapter. */
    public boolean prepareForInteraction(List<? extends View> clickableViews, ViewGroup container) {
        return false;
    }

    public static class MaxNativeAdImage {
        private final Uri uri;

        public MaxNativeAdImage(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static class Builder {
        private MaxAdFormat format;
        private String title;
        private String advertiser;
        private String body;
        private String callToAction;
        private View optionsView;
        private View mediaView;
        private MaxNativeAdImage icon;
        private MaxNativeAdImage mainImage;
        private Double starRating;

        public Builder setAdFormat(MaxAdFormat format) {
            this.format = format;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAdvertiser(String advertiser) {
            this.advertiser = advertiser;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setCallToAction(String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        public Builder setOptionsView(View optionsView) {
            this.optionsView = optionsView;
            return this;
        }

        public Builder setMediaView(View mediaView) {
            this.mediaView = mediaView;
            return this;
        }

        public Builder setIcon(MaxNativeAdImage icon) {
            this.icon = icon;
            return this;
        }

        public Builder setMainImage(MaxNativeAdImage mainImage) {
            this.mainImage = mainImage;
            return this;
        }

        public Builder setStarRating(Double starRating) {
            this.starRating = starRating;
            return this;
        }
    }
}
