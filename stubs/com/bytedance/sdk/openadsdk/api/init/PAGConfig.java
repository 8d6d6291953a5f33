// Stand-in for the Pangle PAGConfig and its builder (see PAGSdk).
package com.bytedance.sdk.openadsdk.api.init;

public class PAGConfig {
    final String appId;

    PAGConfig(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private String appId;

        /**
         * Every builder setter except appId ignores its argument here and returns the builder
         * unchanged, while the Pangle builder keeps each setting in the built config.
         */
        public Builder debugLog(boolean b) {
            return this;
        }

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appIcon(int icon) {
            return this;
        }

        public Builder titleBarTheme(int theme) {
            return this;
        }

        public Builder setChildDirected(int v) {
            return this;
        }

        public Builder setGDPRConsent(int v) {
            return this;
        }

        public Builder setPackageName(String name) {
            return this;
        }

        public Builder useTextureView(boolean b) {
            return this;
        }

        public Builder supportMultiProcess(boolean b) {
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId);
        }
    }
}
