/*
 * Immutable record of one ad bid (price, bidder, placement, payload, currency), built only through
 * the nested Builder. The Builder collects values with chainable setters, and build() copies them
 * into a new DGAdBid, whose getters then return them unchanged.
 */
package com.melteno.strategy.inhouse.bidding;

public class DGAdBid {

    private double price;
    private String bidderName;
    private String placementId;
    private String payload;
    private String currency;

    public double getPrice() {
        return this.price;
    }

    public String getBidderName() {
        return this.bidderName;
    }

    public String getPlacementId() {
        return this.placementId;
    }

    public String getPayload() {
        return this.payload;
    }

    public String getCurrency() {
        return this.currency;
    }

    /**
     * Copies each builder field, so later setter calls on the same builder don't change a bid that
     * was already built.
     */
    public DGAdBid(Builder builder) {
        this.price = builder.price;
        this.bidderName = builder.bidderName;
        this.placementId = builder.placementId;
        this.payload = builder.payload;
        this.currency = builder.currency;
    }

    public static class Builder {

        /**
         * Unset, price stays 0.0.
         */
        private double price;
        /**
         * String fields default to empty rather than null, so getters return "" unless a setter
         * was called (or null was passed explicitly).
         */
        private String bidderName = "";
        private String placementId = "";
        private String payload = "";
        /**
         * Currency is "USD" unless setCurrency is called.
         */
        private String currency = "USD";

        /**
         * Each setter returns this so calls can be chained before build().
         */
        public Builder setPrice(double price) {
            this.price = price;
            return this;
        }

        public Builder setBidderName(String bidderName) {
            this.bidderName = bidderName;
            return this;
        }

        public Builder setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        /**
         * Creates a fresh bid each call, so one builder can produce several bids with different
         * values.
         */
        public DGAdBid build() {
            return new DGAdBid(this);
        }
    }
}
