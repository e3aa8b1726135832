// Stand-in for the Play billing library, 2.x API (a billing service that is not rebuilt here):
// the members the app calls.
package com.android.billingclient.api;

public class RewardLoadParams {
    private SkuDetails skuDetails;

    public static final class Builder {
        private final RewardLoadParams params = new RewardLoadParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public RewardLoadParams build() {
            return params;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
