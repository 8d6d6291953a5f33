// Stand-in for Play Billing's BillingFlowParams (see BillingClient).
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;
    final String accountId;
    final String oldPurchaseToken;

    BillingFlowParams(SkuDetails skuDetails, String accountId, String oldPurchaseToken) {
        this.skuDetails = skuDetails;
        this.accountId = accountId;
        this.oldPurchaseToken = oldPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;
        private String accountId;
        private String oldPurchaseToken;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.accountId = accountId;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams params) {
            this.oldPurchaseToken = params.oldPurchaseToken;
            return this;
        }

        /**
         * Builds with no SkuDetails set, and checkout then treats the flow as canceled; the
         * library's build throws IllegalArgumentException.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, accountId, oldPurchaseToken);
        }
    }

    public static class SubscriptionUpdateParams {
        final String oldPurchaseToken;

        SubscriptionUpdateParams(String oldPurchaseToken) {
            this.oldPurchaseToken = oldPurchaseToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private String token;

            public Builder setOldSkuPurchaseToken(String token) {
                this.token = token;
                return this;
            }

            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(token);
            }
        }
    }
}
