// Stand-in for the CSJ ad SDK's AdSlot and its builder (obfuscated b_2, b_2.b_3): the stand-in
// serves the code id's ad from the ad input; the other settings change nothing here.
package com.bytedance.sdk.openadsdk;

public class b_2 {
    final String codeId;

    b_2(String codeId) {
        this.codeId = codeId;
    }

    public static class b_3 {
        private String codeId;

        public b_3 setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public b_3 setOrientation(int orientation) {
            return this;
        }

        public b_3 setUserID(String userId) {
            return this;
        }

        public b_3 setMediationAdSlot(y1.g_2 slot) {
            return this;
        }

        public b_3 setMediaExtra(String extra) {
            return this;
        }

        public b_3 setImageAcceptedSize(int width, int height) {
            return this;
        }

        public b_2 build() {
            return new b_2(codeId);
        }
    }
}
