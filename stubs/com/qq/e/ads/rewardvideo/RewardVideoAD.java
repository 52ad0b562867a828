// Stand-in for the Tencent GDT ad SDK's reward video ad (com.qq.e.ads.rewardvideo.RewardVideoAD):
// a load serves the ad input's entry for the position id (README "Ad input", key "gdt"), or its
// loadError, or no fill. Show opens the SDK's reward Activity and plays the ad's callbacks over
// the main looper's time: show and exposure, a click, a skip or a video error where the input says
// so, the reward (transId, rewardExtra), video completion and close.
package com.qq.e.ads.rewardvideo;

import adinput.AdPage;
import adinput.AdPageActivity;
import adinput.AdInput;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.ads.RewardvideoPortraitADActivity;
import com.qq.e.comm.util.AdError;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class RewardVideoAD {
    /** The SDK's error code for a request that no ad fills. */
    public static final int NO_FILL = 5004;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String posId;
    private final RewardVideoADListener listener;
    private JSONObject input;
    /** The SDK's model of the ad that a mediation adapter holds. */
    private u4 model;
    private boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    /** An ad already served from its input entry, as a mediation adapter (AnyThink's) holds it. */
    public RewardVideoAD(Context context, String posId, JSONObject input) {
        this(context, posId, (RewardVideoADListener) null);
        this.input = input;
        this.model = new u4(input);
    }

    /** The ad input entry that this ad was served from; null before a load fills it. */
    public JSONObject input() {
        return input;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {}

    public void loadAD() {
        JSONObject ad = AdInput.ad("gdt", posId);
        MAIN.postDelayed(() -> {
            if (ad == null) {
                listener.onError(new AdError(NO_FILL, "no ad for " + posId));
                return;
            }
            JSONObject error = ad.optJSONObject("loadError");
            if (error != null) {
                listener.onError(new AdError(error.optInt("code"), error.optString("msg")));
                return;
            }
            input = ad;
            shown = false;
            listener.onADLoad();
            MAIN.postDelayed(listener::onVideoCached, 100);
        }, 300);
    }

    public boolean isValid() {
        return input != null && !shown;
    }

    public int getECPM() {
        return input != null ? input.optInt("ecpm") : -1;
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> info = new HashMap<>();
        if (input != null && input.has("requestId")) info.put("request_id", input.optString("requestId"));
        return info;
    }

    public void showAD() {
        shown = true;
        RewardvideoPortraitADActivity.showing = this;
        Intent intent = new Intent(context, RewardvideoPortraitADActivity.class);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        MAIN.postDelayed(listener::onADShow, 100);
        MAIN.postDelayed(listener::onADExpose, 150);
        if (input.optBoolean("click")) MAIN.postDelayed(listener::onADClick, 400);
        if (input.has("videoError")) {
            JSONObject e = input.optJSONObject("videoError");
            MAIN.postDelayed(() -> listener.onError(e != null ? new AdError(e.optInt("code"), e.optString("msg")) : new AdError(0, "video error")), 500);
        } else if (!input.optBoolean("skip")) {
            MAIN.postDelayed(() -> listener.onReward(AdPage.rewardInfo(input, "transId")), 800);
            MAIN.postDelayed(listener::onVideoComplete, 1000);
        }
        MAIN.postDelayed(() -> {
            AdPageActivity.close(RewardvideoPortraitADActivity.class);
            listener.onADClose();
        }, 1200);
    }
}
