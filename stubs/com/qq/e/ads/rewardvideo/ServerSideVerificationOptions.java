// Stand-in for the Tencent GDT ad SDK's server-side reward verification options
// (com.qq.e.ads.rewardvideo.ServerSideVerificationOptions).
package com.qq.e.ads.rewardvideo;

public final class ServerSideVerificationOptions {
    private ServerSideVerificationOptions() {}

    public static final class Builder {
        public Builder setUserId(String userId) {
            return this;
        }

        public Builder setCustomData(String customData) {
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions();
        }
    }
}
