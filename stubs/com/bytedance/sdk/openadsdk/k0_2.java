// Stand-in for the CSJ ad SDK's TTRewardVideoAd (obfuscated k0_2): showing it opens the SDK's
// ad Activity, which shows the ad's texts and images and plays the ad's callbacks over the main
// looper's time as the ad input says (click, download, skip, videoError; else reward).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.bytedance.sdk.openadsdk.core.component.reward.activity.TTRewardVideoActivity;
import mediation.MediationManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callbacks fire at fixed delays after the ad Activity opens, picked by the ad input's flags, and
 * no video plays, whereas the CSJ SDK drives them from real playback, the user's taps and the user
 * closing the ad.
 */
public class k0_2 {
    /** RewardAdInteractionListener. */
    public interface a_2 {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean verified, int type, String rewardName, int rewardAmount, String transId);

        void onRewardArrived(boolean verified, int type, Bundle extra);

        void onSkippedVideo();
    }

    private static k0_2 showing;
    private final JSONObject in;
    private final MediationManager mediation;
    private a_2 listener;
    private w_2 download;

    k0_2(JSONObject in) {
        this.in = in;
        this.mediation = new MediationManager(in);
    }

    public MediationManager getMediationManager() {
        return mediation;
    }

    public void setRewardAdInteractionListener(a_2 listener) {
        this.listener = listener;
    }

    public void setDownloadListener(w_2 download) {
        this.download = download;
    }

    public void showRewardVideoAd(Activity activity) {
        showing = this;
        activity.startActivity(new Intent(activity, TTRewardVideoActivity.class));
    }

    /** Called by the SDK's ad Activity once it is created: plays the ad being shown. */
    public static void playIn(Activity activity) {
        k0_2 ad = showing;
        showing = null;
        if (ad == null) {
            activity.finish();
            return;
        }
        activity.setContentView(DynamicViews.render(activity, ad.in));
        ad.play(activity);
    }

    private void play(Activity activity) {
        a_2 l = listener;
        at(50, l::onAdShow);
        if (in.optBoolean("click")) {
            at(200, l::onAdVideoBarClick);
            playDownload();
        }
        long end;
        if (in.has("videoError") && !Boolean.FALSE.equals(in.opt("videoError"))) {
            at(400, l::onVideoError);
            end = 500;
        } else if (in.optBoolean("skip")) {
            at(400, l::onSkippedVideo);
            end = 500;
        } else {
            Bundle extra = new Bundle();
            for (String[] k : new String[][] {{"transId", "transId"}, {"ecpm", "ecpm"}, {"networkName", "adnName"}}) {
                if (in.has(k[0])) extra.putString(k[1], in.optString(k[0]));
            }
            at(600, () -> l.onRewardArrived(in.optBoolean("verified", true), 0, extra));
            at(650, l::onVideoComplete);
            end = 800;
        }
        at(end, () -> {
            activity.finish();
            l.onAdClose();
        });
    }

    /** After a click, the advertised app's download callbacks, in the order the input lists them. */
    private void playDownload() {
        JSONArray steps = in.optJSONArray("download");
        w_2 w = download;
        for (int i = 0; steps != null && w != null && i < steps.length(); i++) {
            JSONObject s = steps.optJSONObject(i);
            long total = s.optLong("totalBytes");
            long curr = s.optLong("currBytes");
            String file = s.optString("fileName");
            String app = s.optString("appName", in.optString("appName"));
            Runnable r;
            switch (s.optString("callback")) {
                case "start":
                case "update":
                    r = () -> w.onDownloadActive(total, curr, file, app);
                    break;
                case "pause":
                    r = () -> w.onDownloadPaused(total, curr, file, app);
                    break;
                case "fail":
                    r = () -> w.onDownloadFailed(total, curr, file, app);
                    break;
                case "finish":
                    r = () -> w.onDownloadFinished(total, file, app);
                    break;
                case "installed":
                    r = () -> w.onInstalled(file, app);
                    break;
                default:
                    continue;
            }
            at(250 + 30 * i, r);
        }
    }

    private static void at(long ms, Runnable r) {
        u_2.MAIN.postDelayed(r, ms);
    }
}
