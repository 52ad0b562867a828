/*
 * Relays the Baidu rewarded video's callbacks to RewardedAdBridge as events and shows the ad once
 * it reports ready. The ad field must be set before any callback runs, since several handlers read
 * the ad or its eCPM level. Rewards go through grantBaiduReward, which sends rewardGranted at most
 * once per request. A failed verify marks the reward rejected, so a near-complete close cannot
 * grant it afterwards.
 */
package ad.lifecycle

import com.baidu.mobads.sdk.api.RewardVideoAd
import com.example.magic_app.DiagnosticLog

/** 百度激励视频 [RewardVideoAd.RewardVideoAdListener]。 */
class BaiduRewardListener : RewardVideoAd.RewardVideoAdListener {

    /** The ad that this listener is handed to, set once that ad is made. */
    lateinit var ad: RewardVideoAd

    override fun onAdLoaded() {
        val ecpm = ad.getECPMLevel()?.trim() ?: ""
        RewardedAdBridge.sendEvent("loaded", ecpmCent = ecpm)
        // showBaiduAd shows the ad at most once per request, and only while it reports ready.
        RewardedAdBridge.showBaiduAd(ad)
    }

    override fun onAdFailed(reason: String?) {
        RewardedAdBridge.sendEvent("failedToLoad", reason ?: "baidu failed")
    }

    override fun onAdShow() {
        val ecpm = ad.getECPMLevel()?.trim() ?: ""
        RewardedAdBridge.sendEvent("displayStart", ecpmCent = ecpm)
    }

    override fun playCompletion() {
        RewardedAdBridge.sendEvent("displayEnd")
    }

    override fun onAdSkip(rate: Float) {}

    override fun onAdClose(playScale: Float) {
        // Example: playScale 0.995 with no verify result yet grants here; 0.5, or an earlier
        // rejected verify, does not.
        if (!RewardedAdBridge.baiduRewardGranted && !RewardedAdBridge.baiduRewardRejected && playScale >= 0.99f) {
            // 几乎播完即关闭时补发奖励
            RewardedAdBridge.grantBaiduReward(ad, null, "onAdClose playScale=$playScale")
        }
        val ecpm = ad.getECPMLevel()?.trim() ?: ""
        RewardedAdBridge.sendEvent("closed", ecpmCent = ecpm)
    }

    override fun onRewardVerify(verify: Boolean, extra: Map<String, Any>?) {
        DiagnosticLog.logInfo("AdnRewardedBridge", "baidu onRewardVerify verify=$verify extra=${RewardedAdBridge.formatExtras(extra)}")
        if (!verify) {
            RewardedAdBridge.baiduRewardRejected = true
            return
        }
        RewardedAdBridge.grantBaiduReward(ad, extra, "onRewardVerify verify=$verify")
    }

    override fun onAdClick() {
        RewardedAdBridge.sendEvent("clicked")
    }

    /**
     * Repeats onAdLoaded's path; the shown flag in showBaiduAd keeps the ad from being shown
     * twice.
     */
    override fun onVideoDownloadSuccess() {
        val ecpm = ad.getECPMLevel()?.trim() ?: ""
        RewardedAdBridge.sendEvent("loaded", ecpmCent = ecpm)
        RewardedAdBridge.showBaiduAd(ad)
    }

    override fun onVideoDownloadFailed() {
        RewardedAdBridge.sendEvent("failedToLoad", "baidu download failed")
    }
}
