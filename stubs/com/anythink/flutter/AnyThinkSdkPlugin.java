// Stand-in for the AnyThink (TopOn) Flutter plugin (the plugin can't be had here), registered by
// the Flutter tool's registrant. On its channel Dart loads and shows rewarded placements
// (README "AnyThink plugin"); the SDK stand-in serves them from the ad input. The plugin calls the
// project's hooks where the plugin does: the download listener installed on each placement, the
// material hooks on load, before show (with the show's custom ext), at play start and on close.
package com.anythink.flutter;

import android.content.Context;
import com.anythink.core.api.ATAdInfo;
import com.anythink.flutter.commonlistener.ATDownloadListenerInstaller;
import com.anythink.flutter.galratix.HostRewardMaterialHook;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class AnyThinkSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "anythink_sdk";
    private static final String REWARDED = "RewardedVideoCall";
    private final Map<String, ATRewardVideoAd> rewardAds = new HashMap<>();
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        ATFlutterEventManager.getInstance().setMethodChannel(channel);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        ATFlutterEventManager.getInstance().setMethodChannel(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String placementId = call.argument("placementId");
        // Only rewarded load and show are handled here. Every other method, including SDK init and
        // the banner, interstitial, native and splash calls that the real AnyThink plugin answers,
        // gets notImplemented, which Dart sees as a missing plugin implementation.
        switch (call.method) {
            case "loadRewardedVideo":
                rewardAd(placementId).load();
                result.success(null);
                break;
            case "showRewardedVideo": {
                ATRewardVideoAd ad = rewardAds.get(placementId);
                ATAdInfo info = ad != null ? ad.getAdInfo() : null;
                if (info == null) {
                    result.error("NOT_READY", "no rewarded ad ready for " + placementId, null);
                    break;
                }
                HostRewardMaterialHook.bindLifecycleFromShowCustomExt(call.argument("showCustomExt"));
                HostRewardMaterialHook.onRewardVideoReadyBeforeShow(placementId, ad, info);
                ad.show();
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    private ATRewardVideoAd rewardAd(String placementId) {
        ATRewardVideoAd ad = rewardAds.get(placementId);
        if (ad == null) {
            ad = new ATRewardVideoAd(context, placementId, new Listener(placementId));
            rewardAds.put(placementId, ad);
            ATDownloadListenerInstaller.install(ad, placementId);
        }
        return ad;
    }

    /**
     * Only load, load failure, play start and close reach Dart from this listener. The real plugin
     * also forwards the reward, click, play end and play failure events of a rewarded placement.
     */
    private final class Listener implements ATRewardVideoListener {
        private final String placementId;

        Listener(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            HostRewardMaterialHook.onRewardVideoLoaded(placementId, rewardAds.get(placementId));
            send("loaded", null, null);
        }

        @Override
        public void onRewardedVideoAdFailed(String code, String msg) {
            send("loadFailed", null, code + " " + msg);
        }

        @Override
        public void onRewardedVideoAdPlayStart(ATAdInfo adInfo) {
            HostRewardMaterialHook.onRewardVideoPlayStart(adInfo, placementId);
            send("playStart", adInfo, null);
        }

        @Override
        public void onRewardedVideoAdClosed(ATAdInfo adInfo) {
            HostRewardMaterialHook.onRewardVideoClosed();
            send("closed", adInfo, null);
        }

        private void send(String callbackName, ATAdInfo adInfo, String error) {
            ATFlutterEventManager.getInstance().sendCallbackMsgToFlutter(REWARDED, callbackName, placementId,
                    adInfo != null ? adInfo.toString() : null, error);
        }
    }
}
