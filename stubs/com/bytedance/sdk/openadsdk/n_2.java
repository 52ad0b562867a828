// Stand-in for the CSJ ad SDK's TTAdConfig and its builder (obfuscated n_2, n_2.b_2). The
// stand-in SDK serves ads from the ad input whatever the config says.
package com.bytedance.sdk.openadsdk;

import org.json.JSONObject;

public class n_2 {
    public static class b_2 {
        public b_2 a(String appId) {
            return this;
        }

        public b_2 b(String appName) {
            return this;
        }

        public b_2 k(boolean useMediation) {
            return this;
        }

        public b_2 f(boolean debug) {
            return this;
        }

        public b_2 i(int themeStatus) {
            return this;
        }

        public b_2 h(boolean supportMultiProcess) {
            return this;
        }

        public b_2 d(JSONObject mediationConfig) {
            return this;
        }

        public n_2 c() {
            return new n_2();
        }
    }
}
