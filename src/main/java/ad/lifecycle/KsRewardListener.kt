/*
 * Maps the Kuaishou reward ad's playback, reward and close callbacks to bridge events. Play start
 * goes through notifyKsDisplayStart, which sends displayStart once and stops the play timeout. On
 * close, any deferred failure is sent as failedToPlay before closed.
 */
package ad.lifecycle

import com.example.magic_app.DiagnosticLog
import com.kwad.sdk.api.KsRewardVideoAd

/** 快手激励视频主交互回调。 */
class KsRewardListener(
    private val source: String,
    private val ad: KsRewardVideoAd,
    private val ecpm: String,
) : KsRewardVideoAd.RewardAdInteractionListener {

    override fun onAdClicked() {
        RewardedAdBridge.sendEvent("clicked")
    }

    override fun onRewardVerify() {
        RewardedAdBridge.sendEvent("rewardGranted")
    }

    override fun onVideoSkipToEnd(time: Long) {}

    override fun onPageDismiss() {
        RewardedAdBridge.cancelKsTimeout()
        // Order matters: the deferred failure goes out before closed, so the Flutter side hears of
        // it ahead of the close.
        RewardedAdBridge.handleKsDeferredClose()
        RewardedAdBridge.sendEvent("closed")
    }

    override fun onVideoPlayError(what: Int, extra: Int) {
        RewardedAdBridge.cancelKsTimeout()
        val msg = "ks play error $what"
        // On a shown page whose playback has not started, the error waits for onPageDismiss;
        // otherwise it is sent at once.
        if (RewardedAdBridge.ksShown && !RewardedAdBridge.ksDisplayStarted) {
            RewardedAdBridge.deferredError = msg
            DiagnosticLog.logWarning("AdnRewardedBridge", "ks play error deferred source=$source code=$what extra=$extra")
            return
        }
        RewardedAdBridge.sendEvent("failedToPlay", msg)
    }

    override fun onVideoPlayEnd() {
        RewardedAdBridge.sendEvent("displayEnd")
    }

    override fun onVideoPlayStart() {
        // 播放开始即视为展示
        DiagnosticLog.logInfo("AdnRewardedBridge", "ks onVideoPlayStart source=$source")
        RewardedAdBridge.notifyKsDisplayStart(ad, ecpm)
    }

    override fun onRewardVerify(data: Map<String, Any>?) {
        // transId wins over thirdTransId; a null map or both keys absent give an empty id, which
        // sendEvent leaves out of the payload.
        val transId = when {
            data?.get("transId") != null -> data["transId"].toString()
            data != null -> data["thirdTransId"]?.toString() ?: ""
            else -> ""
        }
        RewardedAdBridge.sendEvent("rewardGranted", transId = transId, adExtInfo = RewardedAdBridge.formatExtras(data))
    }

    override fun onRewardStepVerify(what: Int, extra: Int) {}
    override fun onExtraRewardVerify(extraType: Int) {}
}
