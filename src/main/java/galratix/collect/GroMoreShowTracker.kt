/*
 * Handles an ad show by building a show ID, recording it in AdShowState and asking
 * GalraTixCollector's lifecycle hook to rescan the current ad activity on the main looper. Six
 * one-shot rescans cover the first 4.5 s, then 90 periodic ones follow at 2 s steps. A generation
 * counter lets a new show or cancelPeriodicRescans void the periodic ones still pending.
 * hasUsefulContent is the test the uploader applies before marking a show useful.
 */
package galratix.collect

import ad.lifecycle.AdLifecycleLogger
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.k0_2
import com.talrebex.galratix.GalraTixCollector
import com.talrebex.galratix.GalraTixRecord

/**
 * 穿山甲 onAdShow 回调；素材采集由 [GalraTixCollector] 内置生命周期钩子完成。
 */
object GroMoreShowTracker {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var generation = 0

    /** 使尚未执行的周期 rescan 失效 */
    fun cancelPeriodicRescans() {
        generation++
    }

    fun onAdShowStarted(
        ad: k0_2,
        lifecycleUuid: String,
    ) {
        val showId = buildShowId(ad, lifecycleUuid)
        Log.i(
            "GalraTix-GroMore",
            "onAdShowStarted uuid=$lifecycleUuid showId=$showId adn=${adNetworkName(ad)}",
        )
        AdShowState.startShow(lifecycleUuid, showId)
        scheduleRescans()
        schedulePeriodicRescans()
    }

    private fun scheduleRescans() {
        // These early rescans do not check the generation, so they still run after
        // cancelPeriodicRescans.
        for (delay in longArrayOf(0L, 300L, 700L, 1500L, 2800L, 4500L)) {
            mainHandler.postDelayed({ rescanGalraTix() }, delay)
        }
    }

    /** 每 2s 对当前前台广告 rescan（约 3 分钟） */
    private fun schedulePeriodicRescans() {
        // Bumping the generation first voids the previous show's pending periodic rescans; 90
        // posts at 2 s steps reach 180 s.
        generation++
        val gen = generation
        for (i in 1..90) {
            mainHandler.postDelayed({ periodicRescan(gen) }, 2000L * i)
        }
    }

    private fun periodicRescan(gen: Int) {
        if (gen != generation) return
        try {
            GalraTixCollector.getLifecycleHook()?.rescanCurrentAdActivity()
        } catch (e: Throwable) {
            Log.w("GalraTix-GroMore", "periodic rescan failed: ${e.message}")
        }
    }

    private fun rescanGalraTix() {
        try {
            GalraTixCollector.getLifecycleHook()?.rescanCurrentAdActivity()
        } catch (e: Throwable) {
            Log.w("GalraTix-GroMore", "rescan failed: ${e.message}")
        }
    }

    fun adNetworkName(ad: k0_2): String =
        try {
            AdLifecycleLogger.readMediationEcpm(ad).adnName.trim()
        } catch (_: Throwable) {
            ""
        }

    private fun buildShowId(ad: k0_2, lifecycleUuid: String): String {
        val mediationId = try {
            AdLifecycleLogger.readMediationEcpm(ad).requestId.trim()
        } catch (_: Throwable) {
            ""
        }
        // Prefers the mediation request ID, then the lifecycle UUID, then the current time, always
        // prefixed with gm:, so request ID abc gives gm:abc.
        return when {
            mediationId.isNotEmpty() -> "gm:$mediationId"
            lifecycleUuid.isNotBlank() -> "gm:$lifecycleUuid"
            else -> "gm:${System.currentTimeMillis()}"
        }
    }

    fun hasUsefulContent(record: GalraTixRecord?): Boolean {
        record ?: return false
        val src = record.extractSource?.lowercase().orEmpty()
        // Any of these source keywords counts as useful whatever the record's fields hold.
        if (src.contains("viewtree") || src.contains("reflect") || src.contains("ixtedor") ||
            src.contains("dynamic") || src.contains("kuaishou") || src.contains("adx")
        ) {
            return true
        }
        if (!record.title.isNullOrBlank() || !record.description.isNullOrBlank() ||
            !record.ctaText.isNullOrBlank()
        ) {
            return true
        }
        // With no media or link URLs, usefulness rests on the main-image or video-view flags
        // alone.
        if (record.mainImageUrl.isNullOrBlank() && record.videoUrl.isNullOrBlank() &&
            record.landingPageUrl.isNullOrBlank() && record.deeplinkUrl.isNullOrBlank()
        ) {
            return record.hasMainImage || record.hasVideoView
        }
        return true
    }
}
