// Stand-in for the Kuaishou ad SDK's load manager (com.kwad.sdk.api.KsLoadManager): a reward
// video load serves the ad input's entry for the position id (README "Ad input", key "ks"), or
// its loadError, or no fill, through the listener on the main looper.
package com.kwad.sdk.api;

import adinput.AdInput;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public final class KsLoadManager {
    /** The SDK's error code for a request that no ad fills. */
    public static final int NO_FILL = 40003;

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);

        void onRewardVideoResult(List<KsRewardVideoAd> ads);
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        JSONObject ad = AdInput.ad("ks", String.valueOf(scene.posId));
        KsAdSDK.MAIN.postDelayed(() -> {
            if (ad == null) {
                listener.onError(NO_FILL, "no ad for posId " + scene.posId);
                return;
            }
            JSONObject error = ad.optJSONObject("loadError");
            if (error != null) {
                listener.onError(error.optInt("code"), error.optString("msg"));
                return;
            }
            List<KsRewardVideoAd> ads = new ArrayList<>();
            ads.add(new KsRewardVideoAd(ad));
            listener.onRewardVideoAdLoad(ads);
            // The result comes once the video is cached.
            KsAdSDK.MAIN.postDelayed(() -> listener.onRewardVideoResult(ads), 200);
        }, 300);
    }
}
