// Stand-in for the Play billing library, 2.x API (a billing service that is not rebuilt here):
// the members the app calls.
package com.android.billingclient.api;

public class ConsumeParams {
    private String purchaseToken;

    public static final class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
