// Stand-in for the Baidu ad SDK's reward video ad (com.baidu.mobads.sdk.api.RewardVideoAd): a
// load serves the ad input's entry for the ad place id (README "Ad input", key "baidu"): the ad
// loads, then its video downloads (or videoError fails the download), or loadError / no fill
// fails the load. Show opens the SDK's reward Activity and plays the ad's callbacks over the main
// looper's time: show, a click or a skip where the input says so, the reward verification
// (trans_id, rewardExtra), play completion and close.
package com.baidu.mobads.sdk.api;

import adinput.AdPage;
import adinput.AdPageActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import adinput.AdInput;
import java.util.Map;
import org.json.JSONObject;

public class RewardVideoAd {
    public interface RewardVideoAdListener {
        void onAdLoaded();

        void onAdFailed(String reason);

        void onAdShow();

        void playCompletion();

        void onAdSkip(float playScale);

        void onAdClose(float playScale);

        void onRewardVerify(boolean verify, Map<String, Object> extra);

        void onAdClick();

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String adPlaceId;
    private final RewardVideoAdListener listener;
    private JSONObject input;
    private boolean ready;

    public RewardVideoAd(Context context, String adPlaceId, RewardVideoAdListener listener) {
        this.context = context;
        this.adPlaceId = adPlaceId;
        this.listener = listener;
    }

    /** An ad already served from its input entry, as a mediation adapter (AnyThink's) holds it. */
    public RewardVideoAd(Context context, String adPlaceId, JSONObject input) {
        this(context, adPlaceId, (RewardVideoAdListener) null);
        this.input = input;
    }

    /** The ad input entry that this ad was served from; null before a load fills it. */
    public JSONObject input() {
        return input;
    }

    public void setUserId(String userId) {}

    public void setExtraInfo(String extraInfo) {}

    public void setRequestParameters(RequestParameters parameters) {}

    public void load() {
        JSONObject ad = AdInput.ad("baidu", adPlaceId);
        MAIN.postDelayed(() -> {
            if (ad == null) {
                listener.onAdFailed("no ad for " + adPlaceId);
                return;
            }
            JSONObject error = ad.optJSONObject("loadError");
            if (error != null) {
                listener.onAdFailed(error.optString("msg"));
                return;
            }
            input = ad;
            listener.onAdLoaded();
            MAIN.postDelayed(() -> {
                if (ad.has("videoError")) {
                    listener.onVideoDownloadFailed();
                    return;
                }
                ready = true;
                listener.onVideoDownloadSuccess();
            }, 200);
        }, 300);
    }

    public boolean isReady() {
        return ready;
    }

    public String getECPMLevel() {
        return input != null ? input.optString("ecpm", "") : "";
    }

    public Object getAdDataForKey(String key) {
        if (input != null && "request_id".equals(key)) return input.optString("requestId", null);
        return null;
    }

    public void show() {
        ready = false;
        MobRewardVideoActivity.showing = this;
        Intent intent = new Intent(context, MobRewardVideoActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        MAIN.postDelayed(listener::onAdShow, 100);
        if (input.optBoolean("click")) MAIN.postDelayed(listener::onAdClick, 400);
        float scale;
        if (input.optBoolean("skip")) {
            scale = 0.5f;
            MAIN.postDelayed(() -> listener.onAdSkip(0.5f), 600);
        } else {
            scale = 1f;
            MAIN.postDelayed(() -> listener.onRewardVerify(input.optBoolean("verified", true), AdPage.rewardInfo(input, "trans_id")), 800);
            MAIN.postDelayed(listener::playCompletion, 1000);
        }
        MAIN.postDelayed(() -> {
            AdPageActivity.close(MobRewardVideoActivity.class);
            listener.onAdClose(scale);
        }, 1200);
    }
}
