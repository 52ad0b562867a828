/*
 * Relays the Tencent rewarded video's callbacks to RewardedAdBridge as events, tagging load, show
 * and reward with adnName tencent plus the eCPM and request id read from the ad. The ad field must
 * be set before onADLoad, as loadGdtAd does right after making the ad, since the load, show and
 * reward handlers read it. The ad is shown straight from onADLoad when it reports valid.
 */
package ad.lifecycle

import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError

/** 腾讯激励视频 [RewardVideoADListener]。 */
class TencentRewardListener : RewardVideoADListener {

    /** The ad that this listener is handed to, set once that ad is made. */
    lateinit var ad: RewardVideoAD

    override fun onADLoad() {
        RewardedAdBridge.sendEvent(
            "loaded",
            adnName = "tencent",
            ecpmCent = RewardedAdBridge.gdtEcpm(ad),
            requestId = RewardedAdBridge.gdtRequestId(ad),
        )
        // An invalid ad is not shown, and because loaded has already cancelled the load timeout,
        // no timeout event follows for it.
        if (ad.isValid) {
            ad.showAD()
        }
    }

    override fun onVideoCached() {}

    override fun onADShow() {
        RewardedAdBridge.sendEvent(
            "displayStart",
            adnName = "tencent",
            ecpmCent = RewardedAdBridge.gdtEcpm(ad),
            requestId = RewardedAdBridge.gdtRequestId(ad),
        )
    }

    override fun onADExpose() {}

    override fun onReward(map: Map<String, Any>?) {
        // A null map or a missing transId gives an empty id, and sendEvent drops empty fields.
        val transId = if (map != null && map["transId"] != null) map["transId"].toString() else ""
        RewardedAdBridge.sendEvent(
            "rewardGranted",
            transId = transId,
            adnName = "tencent",
            adExtInfo = RewardedAdBridge.formatExtras(map),
            ecpmCent = RewardedAdBridge.gdtEcpm(ad),
            requestId = RewardedAdBridge.gdtRequestId(ad),
        )
    }

    override fun onVideoComplete() {
        RewardedAdBridge.sendEvent("displayEnd")
    }

    override fun onADClick() {
        RewardedAdBridge.sendEvent("clicked")
    }

    override fun onADClose() {
        RewardedAdBridge.sendEvent("closed")
    }

    override fun onError(error: AdError?) {
        RewardedAdBridge.sendEvent("failedToLoad", error?.errorMsg ?: "gdt error")
    }
}
