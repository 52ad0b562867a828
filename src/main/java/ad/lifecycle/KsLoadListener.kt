/*
 * Handles the result of a Kuaishou load request. Errors split into cache-only ones, which only
 * mark the cache as failed, and fatal ones, which stop the play timeout and fail the load. Once an
 * ad is on screen, either kind is held in deferredError until the page closes. The online result
 * is stored and shown unless a fatal error came first or an ad is already shown; the earlier load
 * callback only logs.
 */
package ad.lifecycle

import android.app.Activity
import com.example.magic_app.DiagnosticLog
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsRewardVideoAd

/** 快手请求激励视频结果。 */
class KsLoadListener(
    private val activity: Activity,
) : KsLoadManager.RewardVideoAdListener {

    override fun onError(code: Int, msg: String?) {
        val errMsg = "ks load error $code ${msg.orEmpty()}"
        // A cache-only error does not end the request, so an online result may still arrive and be
        // shown.
        if (RewardedAdBridge.isCacheOnlyError(code, msg)) {
            RewardedAdBridge.ksCacheFailed = true
            DiagnosticLog.logWarning("AdnRewardedBridge", "ks cache-only error (non-fatal) shown=${RewardedAdBridge.ksShown} $errMsg")
            if (RewardedAdBridge.ksShown) {
                RewardedAdBridge.deferredError = errMsg
            }
            return
        }
        RewardedAdBridge.ksFatalError = true
        RewardedAdBridge.cancelKsTimeout()
        DiagnosticLog.logError("AdnRewardedBridge", "ks fatal onError shown=${RewardedAdBridge.ksShown} $errMsg")
        if (RewardedAdBridge.ksShown) {
            RewardedAdBridge.deferredError = errMsg
        } else {
            RewardedAdBridge.sendEvent("failedToLoad", errMsg)
        }
    }

    override fun onRewardVideoAdLoad(ads: MutableList<KsRewardVideoAd>?) {
        DiagnosticLog.logInfo("AdnRewardedBridge", "ks onRewardVideoAdLoad ads=${ads?.size ?: 0} cacheFailed=${RewardedAdBridge.ksCacheFailed} shown=${RewardedAdBridge.ksShown}")
    }

    override fun onRewardVideoResult(ads: MutableList<KsRewardVideoAd>?) {
        RewardedAdBridge.ksCachedAds = ads
        DiagnosticLog.logInfo("AdnRewardedBridge", "ks onRewardVideoResult ads=${ads?.size ?: 0}")
        if (!RewardedAdBridge.ksFatalError && !RewardedAdBridge.ksShown) {
            RewardedAdBridge.showKsAdFromList(activity, ads, "online_result")
        }
    }
}
