// Stand-in for the Google Mobile Ads SDK ServerSideVerificationOptions (see MobileAds).
package com.google.android.gms.ads.rewarded;

/**
 * Only held here; the SDK sends the user id and custom data in its server-side verification
 * callback.
 */
public class ServerSideVerificationOptions {
    private final String customData;
    private final String userId;

    ServerSideVerificationOptions(String customData, String userId) {
        this.customData = customData;
        this.userId = userId;
    }

    public String getCustomData() {
        return customData;
    }

    public String getUserId() {
        return userId;
    }

    public static final class Builder {
        private String customData = "";
        private String userId = "";

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(customData, userId);
        }
    }
}
