// Stand-in for the Baidu ad SDK's init configuration (com.baidu.mobads.sdk.api.BDAdConfig).
package com.baidu.mobads.sdk.api;

import android.content.Context;

/**
 * Settings are ignored and init is empty; Baidu's init starts the SDK.
 */
public final class BDAdConfig {
    private BDAdConfig() {}

    public void init() {}

    public static final class Builder {
        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setAppsid(String appsid) {
            return this;
        }

        public Builder setDialogParams(BDDialogParams params) {
            return this;
        }

        public Builder setMtjSwitch(boolean on) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig();
        }
    }
}
