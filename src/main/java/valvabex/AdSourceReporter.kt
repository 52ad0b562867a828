/*
 * Turns mediation results for one ad lifecycle uuid into ad-source events in
 * AdSourceEventCollector, in two phases: load and bidding results, then one winner. reportOnce
 * gets a MediationManager from the ad info, trying the property first and then a reflective
 * getter. Without a manager it only tries the snapshot fallback for the winner. Two concurrent
 * maps mark each phase done per uuid, and a phase is marked only when it added at least one event,
 * so a later call retries a phase that found nothing. evictUuid clears both marks, and any
 * Throwable inside reportOnce is logged, never rethrown.
 */
package valvabex

import com.bytedance.sdk.openadsdk.k0_2
import mediation.MediationEcpm
import mediation.MediationManager
import mediation.MediationAdLoadInfo
import ad.lifecycle.AdLifecycleLogger
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Captures GroMore waterfall/bidding/show-ecpm data into AdSourceEventCollector.
 */
object AdSourceReporter {
    private const val TAG = "GroMore-AdSource"

    /**
     * A true value means load and bidding events were collected for that uuid, and the winner map
     * works the same way; an absent key means not collected yet.
     */
    private val waterfallReported = ConcurrentHashMap<String, Boolean>()
    private val winnerReported = ConcurrentHashMap<String, Boolean>()

    /**
     * reportOnce never stores a blank key, so there is nothing to remove for one.
     */
    fun evictUuid(uuid: String?) {
        if (uuid.isNullOrBlank()) return
        waterfallReported.remove(uuid)
        winnerReported.remove(uuid)
    }

    fun reportOnce(uuid: String?, adCodeId: String, adInfo: k0_2?) {
        if (adInfo == null || uuid.isNullOrBlank()) return
        try {
            // The run block handles a missing manager and returns from reportOnce, so code below
            // always has a non-null manager.
            val mediationManager: MediationManager = adInfo.mediationManager ?: (invokeNoArgMethod(adInfo, "getMediationManager") as? MediationManager)
            ?: run {
                Log.w(TAG, "reportOnce mediationManager=null uuid=$uuid")
                // This branch never sets the waterfall mark, so a later call that does find a
                // manager still reports load and bidding results.
                var collected = 0
                if (winnerReported[uuid] != true) {
                    collected = reportShowEcpmFallback(uuid, adCodeId, adInfo)
                    if (collected > 0) winnerReported[uuid] = true
                }
                logReportOnce(uuid, collected, "snap-only")
                return
            }
            var newCount = 0

            // 1) waterfall + bidding, reported at most once per uuid.
            if (waterfallReported[uuid] != true) {
                var collected = 0
                // Null entries are skipped, and each other entry adds exactly one event, so 3 load
                // infos and 2 bidding entries give collected = 5.
                mediationManager.adLoadInfo?.forEach { if (it != null) collected += reportLoadResult(uuid, adCodeId, it) }
                mediationManager.multiBiddingEcpm?.forEach { if (it != null) collected += reportBiddingResult(uuid, adCodeId, it) }
                // When both lists are null or empty the mark stays unset, letting a later call
                // retry.
                if (collected > 0) {
                    waterfallReported[uuid] = true
                    newCount += collected
                }
            }

            // 2) winner: getShowEcpm, dedupe to at most ONE result.
            //    Filled is reported only if its sdkName matches no load success;
            //    otherwise fall back to the snapshot read from adInfo.
            if (winnerReported[uuid] != true) {
                val filled = reportShowEcpmFilled(uuid, adCodeId, mediationManager, mediationManager.adLoadInfo)
                if (filled > 0) {
                    winnerReported[uuid] = true
                    newCount += filled
                } else {
                    val fallback = reportShowEcpmFallback(uuid, adCodeId, adInfo)
                    if (fallback > 0) {
                        winnerReported[uuid] = true
                        newCount += fallback
                    }
                }
            }
            // A phase never marked prints as null rather than false.
            logReportOnce(uuid, newCount, "waterfall=${waterfallReported[uuid]} winner=${winnerReported[uuid]}")
        } catch (t: Throwable) {
            Log.w(TAG, "reportOnce failed uuid=$uuid: ${t.message}")
        }
    }

    private fun reportLoadResult(uuid: String, adCodeId: String, loadInfo: MediationAdLoadInfo): Int {
        // Any nonzero errCode, negative ones included, counts as a failure.
        val eventType = if (loadInfo.errCode != 0) "onAdSourceLoadFail" else "onAdSourceLoadFilled"
        AdSourceEventCollector.addEvent(uuid, adCodeId, AdSourceEventFactory.newLoadInfoEvent(uuid, adCodeId, eventType, loadInfo))
        return 1
    }

    private fun reportBiddingResult(uuid: String, adCodeId: String, ecpmInfo: MediationEcpm): Int {
        // A failed read counts as no message, so the result is reported as filled.
        val msg = runCatching { ecpmInfo.errorMsg }.getOrNull()
        val eventType = if (!msg.isNullOrEmpty()) "onAdSourceBiddingFail" else "onAdSourceBiddingFilled"
        AdSourceEventCollector.addEvent(uuid, adCodeId, AdSourceEventFactory.newEcpmEvent(uuid, adCodeId, eventType, ecpmInfo))
        return 1
    }

    private fun reportShowEcpmFilled(uuid: String, adCodeId: String, mediationManager: MediationManager, loadInfos: List<MediationAdLoadInfo?>?): Int {
        // Returns 0 when neither the property nor the reflective getter yields an ecpm, which
        // sends reportOnce to the fallback.
        val ecpm = mediationManager.showEcpm ?: (invokeNoArgMethod(mediationManager, "getShowEcpm") as? MediationEcpm) ?: return 0
        val sdkName = readSdkName(ecpm)
        // readSdkName trims the name, so a whitespace-only name also stops here.
        if (sdkName.isEmpty()) return 0
        var match = false
        // Only successful loads are compared, case-insensitively: sdkName "Abc" matches a load
        // with errCode 0 and adnName "abc", but not a failed one.
        loadInfos?.forEach { item ->
            if (item != null && item.errCode == 0) {
                val adnName = item.adnName
                if (adnName != null && adnName.equals(sdkName, ignoreCase = true)) match = true
            }
        }
        // The winner was already reported as a load success, so nothing is added and the caller
        // tries the snapshot fallback.
        if (match) return 0
        AdSourceEventCollector.addEvent(
            uuid, adCodeId,
            AdSourceEventFactory.newEcpmEvent(uuid, adCodeId, "onAdSourceLoadFilled", ecpm)
        )
        return 1
    }

    private fun reportShowEcpmFallback(uuid: String, adCodeId: String, adInfo: k0_2): Int {
        val snapshot = AdLifecycleLogger.readMediationEcpm(adInfo)
        // slotId and bestEcpm alone do not make a snapshot worth reporting.
        if (snapshot.ecpm.isEmpty() && snapshot.adnName.isEmpty() && snapshot.requestId.isEmpty()) return 0
        AdSourceEventCollector.addEvent(
            uuid, adCodeId,
            AdSourceEventPayload(
                lifecycleUuid = uuid,
                adCodeId = adCodeId,
                eventType = "onAdSourceLoadFilled",
                eventTimestamp = System.currentTimeMillis(),
                networkName = snapshot.adnName.ifEmpty { null },
                networkPlacementId = snapshot.slotId.ifEmpty { null },
                ecpm = snapshot.ecpm.ifEmpty { null },
                adInfoJson = "show_ecpm_fallback requestId=${snapshot.requestId} bestEcpm=${snapshot.bestEcpm}"
            )
        )
        return 1
    }

    private fun invokeNoArgMethod(target: Any, methodName: String): Any? {
        return try {
            // Only public methods, inherited ones included, are searched; the first no-argument
            // match is invoked, and any reflection exception gives null.
            target.javaClass.methods.firstOrNull { it.name == methodName && it.parameterCount == 0 }?.invoke(target)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * An exception while reading the name yields an empty string, which callers treat as no name.
     */
    private fun readSdkName(ecpm: MediationEcpm): String = runCatching { ecpm.sdkName?.trim().orEmpty() }.getOrDefault("")

    private fun logReportOnce(uuid: String, newCount: Int, note: String) {
        // Collecting nothing is logged as a warning.
        if (newCount > 0) Log.i(TAG, "reportOnce uuid=$uuid collected=$newCount $note")
        else Log.w(TAG, "reportOnce uuid=$uuid collected=0 $note")
    }
}
