// Stand-in for the Kuaishou ad SDK's reward video ad (com.kwad.sdk.api.KsRewardVideoAd): its
// values come from its ad input entry (README "Ad input"); show opens the SDK's reward Activity
// and plays the ad's callbacks over the main looper's time: show and play start, a click, a skip
// or a video error where the input says so, the reward (transId, rewardExtra), play end and
// dismiss.
package com.kwad.sdk.api;

import adinput.AdPage;
import adinput.AdPageActivity;
import android.app.Activity;
import android.content.Intent;
import com.kwad.sdk.api.proxy.app.KsRewardVideoActivity;
import java.util.Map;
import org.json.JSONObject;

public class KsRewardVideoAd implements KsInnerAd {
    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardVerify(Map<String, Object> extraInfo);

        void onRewardStepVerify(int taskType, int currentTaskStatus);

        void onExtraRewardVerify(int extraRewardType);
    }

    private final JSONObject input;
    private KsInnerAd.KsInnerAdInteractionListener innerListener;
    private RewardAdInteractionListener listener;

    public KsRewardVideoAd(JSONObject input) {
        this.input = input;
    }

    /** The ad input entry that this ad was served from. */
    public JSONObject input() {
        return input;
    }

    public boolean isAdEnable() {
        return true;
    }

    public int getECPM() {
        return input.optInt("ecpm");
    }

    public void setInnerAdInteractionListener(KsInnerAd.KsInnerAdInteractionListener l) {
        innerListener = l;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener l) {
        listener = l;
    }

    public void showRewardVideoAd(Activity activity, KsVideoPlayConfig config) {
        KsRewardVideoActivity.showing = this;
        activity.startActivity(new Intent(activity, KsRewardVideoActivity.class));
        at(100, () -> {
            if (innerListener != null) innerListener.onAdShow(this);
            listener.onVideoPlayStart();
        });
        if (input.optBoolean("click")) at(400, listener::onAdClicked);
        if (input.has("videoError")) {
            JSONObject e = input.optJSONObject("videoError");
            at(500, () -> listener.onVideoPlayError(e != null ? e.optInt("code") : 0, e != null ? e.optInt("extra") : 0));
        } else if (input.optBoolean("skip")) {
            at(600, () -> listener.onVideoSkipToEnd(600));
        } else {
            at(800, () -> listener.onRewardVerify(AdPage.rewardInfo(input, "transId")));
            at(1000, listener::onVideoPlayEnd);
        }
        at(1200, () -> {
            AdPageActivity.close(KsRewardVideoActivity.class);
            listener.onPageDismiss();
        });
    }

    private static void at(long delayMs, Runnable r) {
        KsAdSDK.MAIN.postDelayed(r, delayMs);
    }
}
