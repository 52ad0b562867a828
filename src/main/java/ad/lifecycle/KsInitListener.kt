package ad.lifecycle

import com.example.magic_app.DiagnosticLog
import com.kwad.sdk.api.KsInitCallback

/** 快手 [KsAdSDK.start] 回调。 */
class KsInitListener(
    private val appId: String,
    private val onFailed: (String) -> Unit,
) : KsInitCallback {

    override fun onSuccess() {
        DiagnosticLog.logInfo("AdnRewardedBridge", "KsAdSDK start success appId=$appId")
        // Records the configured id, then releases all queued callbacks on the main thread.
        RewardedAdBridge.applyKsAppId(appId)
        RewardedAdBridge.flushKsCallbacks()
    }

    override fun onFail(code: Int, msg: String?) {
        val errMsg = "KsAdSDK start fail $code ${msg.orEmpty()}"
        // Drops the queued callbacks; the onFailed captured by initKsDirect and the queued calls'
        // onFailed are told.
        RewardedAdBridge.reportKsInitFailure(errMsg, onFailed)
    }
}
