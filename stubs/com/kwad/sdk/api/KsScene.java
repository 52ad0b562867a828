// Stand-in for the Kuaishou ad SDK's ad request (com.kwad.sdk.api.KsScene).
package com.kwad.sdk.api;

import java.util.Map;

public final class KsScene {
    final long posId;

    private KsScene(long posId) {
        this.posId = posId;
    }

    public static final class Builder {
        private final long posId;

        public Builder(long posId) {
            this.posId = posId;
        }

        public Builder screenOrientation(int orientation) {
            return this;
        }

        public Builder rewardCallbackExtraData(Map<String, String> data) {
            return this;
        }

        public KsScene build() {
            return new KsScene(posId);
        }
    }
}
