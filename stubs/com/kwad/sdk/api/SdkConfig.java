// Stand-in for the Kuaishou ad SDK's init configuration (com.kwad.sdk.api.SdkConfig).
package com.kwad.sdk.api;

public final class SdkConfig {
    final String appId;
    final KsInitCallback startCallback;

    private SdkConfig(Builder b) {
        appId = b.appId;
        startCallback = b.startCallback;
    }

    public static final class Builder {
        private String appId;
        private KsInitCallback startCallback;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            return this;
        }

        public Builder showNotification(boolean show) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder customController(KsCustomController controller) {
            return this;
        }

        public Builder setStartCallback(KsInitCallback callback) {
            this.startCallback = callback;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
