// Stand-in for the AnyThink SDK's rewarded placement (com.anythink.rewardvideo.api.ATRewardVideoAd,
// the SDK can't be had here). A load serves the ad input's "anythink" entry for the placement id
// (README "Ad input"): the adapter of the network it names holding that network's ad ("ad"),
// AnyThink's own material ("atMaterial") and the ad info; or its loadError, or no fill. Show
// hands the AnyThink material to the custom render (a native ad shown as rewarded), then plays
// over the main looper's time: play start, the entry's download callbacks, close.
package com.anythink.rewardvideo.api;

import adinput.AdInput;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.anythink.china.api.ATAppDownloadListener;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNativeAdCustomRender;
import com.anythink.core.api.ATNativeAdInfo;
import com.anythink.core.api.BaseAd;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.anythink.core.common.h.c;
import com.anythink.network.adx.AdxATRewardedVideoAdapter;
import com.anythink.network.baidu.BaiduATRewardedVideoAdapter;
import com.anythink.network.gdt.GDTATRewardedVideoAdapter;
import com.anythink.network.ks.KSATRewardedVideoAdapter;
import com.anythink.network.qumeng.QumengATRewardedVideoAdapter;
import com.anythink.network.tanx.TanxATRewardedVideoAdapter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ATRewardVideoAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private final ATRewardVideoListener listener;
    private ATNativeAdCustomRender customRender;
    private ATAppDownloadListener downloadListener;
    private JSONObject input;
    private c cache;

    public ATRewardVideoAd(Context context, String placementId, ATRewardVideoListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setNativeAdCustomRender(ATNativeAdCustomRender render) {
        customRender = render;
    }

    public void setAdDownloadListener(ATAppDownloadListener l) {
        downloadListener = l;
    }

    public void load() {
        JSONObject ad = AdInput.ad("anythink", placementId);
        MAIN.postDelayed(() -> {
            if (ad == null) {
                listener.onRewardedVideoAdFailed("4001", "no ad for " + placementId);
                return;
            }
            JSONObject error = ad.optJSONObject("loadError");
            if (error != null) {
                listener.onRewardedVideoAdFailed(error.optString("code"), error.optString("msg"));
                return;
            }
            input = ad;
            JSONObject at = ad.optJSONObject("atMaterial");
            cache = new c(adapter(ad.optString("network"), ad.optString("networkPlacementId"), ad.optJSONObject("ad")),
                    at != null ? new BaseAd(at) : null, new ATAdInfo(placementId, ad));
            listener.onRewardedVideoAdLoaded();
        }, 300);
    }

    /** The winning ad's info from load until the ad closes, else null. */
    public ATAdInfo getAdInfo() {
        return cache != null ? cache.p() : null;
    }

    private c getRewardCache() {
        return cache;
    }

    public void show() {
        c shown = cache;
        JSONObject in = input;
        if (customRender != null && shown.f() != null) {
            customRender.getMediationViewFromNativeAd(new ATNativeAdInfo(shown.f()), shown.p());
        }
        MAIN.postDelayed(() -> listener.onRewardedVideoAdPlayStart(shown.p()), 100);
        JSONArray downloads = in.optJSONArray("download");
        int n = downloads != null ? downloads.length() : 0;
        for (int i = 0; i < n; i++) {
            JSONObject d = downloads.optJSONObject(i);
            MAIN.postDelayed(() -> download(d, shown.p()), 200 + 100L * i);
        }
        MAIN.postDelayed(() -> {
            cache = null;
            listener.onRewardedVideoAdClosed(shown.p());
        }, 300 + 100L * n);
    }

    private void download(JSONObject d, ATAdInfo info) {
        if (downloadListener == null) return;
        long total = d.optLong("totalBytes");
        long curr = d.optLong("currBytes");
        String file = d.optString("fileName", null);
        String app = d.optString("appName", null);
        switch (d.optString("callback")) {
            case "start": downloadListener.onDownloadStart(info, total, curr, file, app); break;
            case "update": downloadListener.onDownloadUpdate(info, total, curr, file, app); break;
            case "pause": downloadListener.onDownloadPause(info, total, curr, file, app); break;
            case "finish": downloadListener.onDownloadFinish(info, total, file, app); break;
            case "fail": downloadListener.onDownloadFail(info, total, curr, file, app); break;
            case "installed": downloadListener.onInstalled(info, file, app); break;
            default: break;
        }
    }

    /** The adapter of the network that won, holding that network's ad; none for other networks. */
    private ATBaseAdAdapter adapter(String network, String networkPlacementId, JSONObject ad) {
        if (ad == null) return null;
        switch (network) {
            case "qumeng": return new QumengATRewardedVideoAdapter(ad);
            case "tanx": return new TanxATRewardedVideoAdapter(ad);
            case "adx": return new AdxATRewardedVideoAdapter(ad);
            case "ks": return new KSATRewardedVideoAdapter(ad);
            case "baidu": return new BaiduATRewardedVideoAdapter(context, networkPlacementId, ad);
            case "gdt": return new GDTATRewardedVideoAdapter(context, networkPlacementId, ad);
            default: return null;
        }
    }
}
