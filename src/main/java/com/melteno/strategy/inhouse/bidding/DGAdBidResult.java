/*
 * An immutable bid outcome holding the winning price, the bidder and a message, assembled through
 * the nested Builder. The builder's build method has package access, so only classes in this
 * package can produce results.
 */
package com.melteno.strategy.inhouse.bidding;

public class DGAdBidResult {
    private double price;
    private String bidder;
    private String message;

    /**
     * 竞价胜出的价格
     */
    public double getPrice() {
        return price;
    }

    /**
     * 竞价胜出的平台
     */
    public String getBidder() {
        return bidder;
    }
    /**
     * 本次竞价的信息
     */
    public String getMessage() {
        return message;
    }

    /**
     * Copies the builder's values, so later builder changes do not affect this result.
     */
    public DGAdBidResult(Builder builder) {
        this.price = builder.price;
        this.bidder = builder.bidder;
        this.message = builder.message;
    }

    public static class Builder {
        private double price;
        private String bidder;
        private String message;

        /**
         * Bidder and message default to empty strings rather than null, while price defaults to
         * 0.0.
         */
        public Builder() {
            this.bidder = "";
            this.message = "";
        }

        public Builder setPrice(double price) {
            this.price = price;
            return this;
        }

        public Builder setBidder(String bidder) {
            this.bidder = bidder;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        DGAdBidResult build() {
            return new DGAdBidResult(this);
        }
    }
}
