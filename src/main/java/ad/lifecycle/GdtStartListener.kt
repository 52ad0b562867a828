package ad.lifecycle

import com.example.magic_app.DiagnosticLog
import com.qq.e.comm.managers.GDTAdSdk

/** Tencent SDK [GDTAdSdk.start] 回调。 */
class GdtStartListener(
    private val appId: String,
    private val onStarted: () -> Unit,
    private val onFailed: (String) -> Unit = {},
) : GDTAdSdk.OnStartListener {

    override fun onStartSuccess() {
        // Records the started id so ensureGdtInit skips a repeat start for the same id.
        RewardedAdBridge.gdtStarted = true
        RewardedAdBridge.gdtAppIdInUse = appId
        DiagnosticLog.logInfo("AdnRewardedBridge", "GDT onStartSuccess appId=$appId")
        onStarted()
    }

    override fun onStartFailed(e: Exception?) {
        DiagnosticLog.logError("AdnRewardedBridge", "GDT start failed appId=$appId", e)
        // onStarted is not called on failure; callers hear of it through this event and onFailed.
        RewardedAdBridge.sendEvent("failedToLoad", e?.message ?: "GDT start failed")
        onFailed(e?.message ?: "GDT start failed")
    }
}
