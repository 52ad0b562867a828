// Stand-in for the CSJ ad SDK's TTAdNative (obfuscated t_2): loads a code id's rewarded or
// splash ad from the ad input (README "Ad input", "csj"), answering on the main looper.
package com.bytedance.sdk.openadsdk;

import adinput.AdInput;
import org.json.JSONObject;

public class t_2 {
    /** RewardVideoAdListener. */
    public interface g_2 {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(k0_2 ad);

        void onRewardVideoCached();

        void onRewardVideoCached(k0_2 ad);
    }

    /** CSJSplashAdListener. */
    public interface a_2 {
        void onSplashLoadSuccess(e_2 ad);

        void onSplashLoadFail(c error);

        void onSplashRenderSuccess(e_2 ad);

        void onSplashRenderFail(e_2 ad, c error);
    }

    private static final long LOAD_MS = 100;
    private static final int NO_FILL = 20001;

    t_2() {}

    public void loadRewardVideoAd(b_2 slot, g_2 listener) {
        JSONObject in = AdInput.ad("csj", slot.codeId);
        u_2.MAIN.postDelayed(() -> {
            JSONObject err = in != null ? in.optJSONObject("loadError") : null;
            if (in == null) {
                listener.onError(NO_FILL, "no fill");
            } else if (err != null) {
                listener.onError(err.optInt("code"), err.optString("msg"));
            } else {
                k0_2 ad = new k0_2(in);
                listener.onRewardVideoAdLoad(ad);
                listener.onRewardVideoCached(ad);
            }
        }, LOAD_MS);
    }

    /**
     * The timeout argument is ignored here, so a load never times out; in the CSJ SDK a splash
     * load that runs past it fails.
     */
    public void loadSplashAd(b_2 slot, a_2 listener, int timeoutSec) {
        JSONObject in = AdInput.ad("csj", slot.codeId);
        u_2.MAIN.postDelayed(() -> {
            JSONObject err = in != null ? in.optJSONObject("loadError") : null;
            if (in == null) {
                listener.onSplashLoadFail(new c("no fill"));
            } else if (err != null) {
                listener.onSplashLoadFail(new c(err.optString("msg")));
            } else {
                e_2 ad = new e_2(in);
                listener.onSplashLoadSuccess(ad);
                listener.onSplashRenderSuccess(ad);
            }
        }, LOAD_MS);
    }
}
