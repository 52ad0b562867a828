/*
 * Listens to the Kuaishou ad's inner interaction layer: its show starts the display through
 * notifyKsDisplayStart, which ignores a repeat from KsRewardListener's play start, and clicks are
 * forwarded.
 */
package ad.lifecycle

import com.example.magic_app.DiagnosticLog
import com.kwad.sdk.api.KsInnerAd
import com.kwad.sdk.api.KsRewardVideoAd

/** 快手激励视频混入层交互回调（含 onAdShow 兜底）。 */
class KsInnerAdListener(
    private val source: String,
    private val ad: KsRewardVideoAd,
    private val ecpm: String,
) : KsInnerAd.KsInnerAdInteractionListener {
    override fun onAdShow(adInfo: KsInnerAd) {
        DiagnosticLog.logInfo("AdnRewardedBridge", "ks onAdShow inner source=$source")
        RewardedAdBridge.notifyKsDisplayStart(ad, ecpm)
    }

    override fun onAdClicked(adInfo: KsInnerAd) {
        RewardedAdBridge.sendEvent("clicked")
    }
}
