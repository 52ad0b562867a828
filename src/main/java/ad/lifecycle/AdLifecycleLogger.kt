/*
 * Keeps one JSON record per ad session id and sends the whole record to a server each time it
 * changes. beginSession stores the record from a seed map. Each report method adds timestamped
 * fields, and the methods that take an ad object also add eCPM data read from that ad's mediation
 * manager. Every update goes through patchSession, which drops updates for ids with no stored
 * record, so beginSession must run first for an event to be kept or sent. Each post runs on its
 * own thread and is skipped when the record has no apiBase or no auth token is stored.
 */
package ad.lifecycle

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bytedance.sdk.openadsdk.e_2
import com.bytedance.sdk.openadsdk.k0_2
import mediation.MediationEcpm
import mediation.MediationManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 原生广告生命周期日志：在各回调中更新内存 session，关键节点即时 POST 服务端。
 */
object AdLifecycleLogger {

    private const val TAG = "CsjAdLifecycleNative"
    /**
     * The token is read again from this preferences file on every post, so a token saved after a
     * session began is still used for later updates.
     */
    private const val PREFS_NAME = "FlutterSharedPreferences"
    private const val KEY_AUTH_TOKEN = "flutter.magic_auth_token"

    /**
     * One client is shared by all posts; connect, read and write each time out separately after 15
     * seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Local device time in this pattern. SimpleDateFormat is not thread-safe, so getTimestamp
     * locks on this instance before formatting.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    /**
     * Maps a session uuid to the JSON record collected so far. The map handles concurrent access
     * to its entries, and patchSession locks each record while writing it.
     */
    private val sessions = ConcurrentHashMap<String, JSONObject>()

    /**
     * Values taken from a reward callback's bundle; an empty string means the bundle did not
     * supply that value.
     */
    data class RewardExtras(
        val transId: String = "",
        val ecpm: String = "",
        val adnName: String = "",
        val adExtInfo: String = "",
    )

    /**
     * eCPM data read from an ad's mediation manager; an empty string means it was unavailable, and
     * callers copy only the non-empty values.
     */
    data class MediationEcpmSnapshot(
        val ecpm: String = "",
        val adnName: String = "",
        val slotId: String = "",
        val requestId: String = "",
        val bestEcpm: String = "",
    )

    /* ====================== splash ====================== */

    fun reportSplashClose(context: Context, uuid: String, ad: e_2?, event: Int) {
        // adCloseTime is always set; event 2, 1 or 3 adds one more timestamp, and any other value
        // adds nothing.
        val extra = mutableMapOf("adCloseTime" to getTimestamp())
        when (event) {
            2 -> extra["splashCountDownOverTime"] = getTimestamp()
            1 -> extra["splashSkipTime"] = getTimestamp()
            3 -> extra["splashJumpClickTime"] = getTimestamp()
        }
        reportSplashEcpm(context, uuid, ad, extra)
        // Removal runs after the close report has been patched. Any report for this uuid that
        // arrives after the delay finds no record and is dropped.
        scheduleSessionRemoval(uuid)
    }

    fun reportClickEcpm(context: Context, uuid: String, ad: e_2?) {
        reportSplashEcpm(context, uuid, ad, mapOf("adClickTime" to getTimestamp()))
    }

    fun reportShowEcpm(context: Context, uuid: String, ad: e_2?) {
        reportSplashEcpm(context, uuid, ad, mapOf("adShowTime" to getTimestamp()))
    }

    fun reportLoadEcpm(context: Context, uuid: String, ad: e_2?) {
        reportSplashEcpm(context, uuid, ad, mapOf("adLoadTime" to getTimestamp()))
    }

    /* ====================== other ads ====================== */

    fun reportAdLoad(context: Context, uuid: String, ad: k0_2?) {
        reportWithOverrides(context, uuid, ad, mapOf("adLoadTime" to getTimestamp()))
    }

    fun reportAdShow(context: Context, uuid: String, ad: k0_2) {
        reportWithOverrides(context, uuid, ad, mapOf("adShowTime" to getTimestamp()))
    }

    /**
     * Click, skip and detail-open reports do not read the ad, so they add only their timestamp.
     */
    fun reportAdClick(context: Context, uuid: String) {
        patchSession(context, uuid, mapOf("adClickTime" to getTimestamp()))
    }

    fun reportAdClose(context: Context, uuid: String, ad: k0_2?) {
        reportWithOverrides(context, uuid, ad, mapOf("adCloseTime" to getTimestamp()))
    }

    fun reportAdSkip(context: Context, uuid: String) {
        patchSession(context, uuid, mapOf("adSkipTime" to getTimestamp()))
    }

    fun reportAdDetailOpen(context: Context, uuid: String) {
        patchSession(context, uuid, mapOf("adDetailOpenTime" to getTimestamp()))
    }

    fun reportVideoComplete(context: Context, uuid: String, ad: k0_2?) {
        reportWithOverrides(context, uuid, ad, mapOf("videoCompleteTime" to getTimestamp()))
    }

    fun reportReward(
        context: Context,
        uuid: String,
        ad: k0_2,
        extras: Bundle?,
        isRewardValid: Boolean,
    ) {
        val reward = buildRewardExtras(extras)
        // Non-empty ecpm and adnName from the bundle replace the mediation snapshot's values.
        // Empty ones fall back to the snapshot.
        reportWithOverrides(
            context,
            uuid,
            ad,
            mapOf("rewardArrivedTime" to getTimestamp()),
            ecpmOverride = reward.ecpm,
            adnOverride = reward.adnName,
            transId = reward.transId,
            adExtInfo = reward.adExtInfo,
        )
        // For an invalid reward whose bundle has no ecpm, this reports again with no timestamp, so
        // only snapshot fields are sent. If the snapshot is empty too, patchSession gets no fields
        // and posts nothing.
        if (!isRewardValid && reward.ecpm.isEmpty()) {
            reportWithOverrides(context, uuid, ad)
        }
    }

    fun reportDownloadStart(
        context: Context,
        uuid: String,
        totalBytes: Long,
        fileName: String?,
        appName: String?,
    ) {
        val extra = mutableMapOf(
            "adDownloadStartTime" to getTimestamp(),
            "adDownloadStatus" to "started",
        )
        // A size of zero or less is left out, so an unknown size never overwrites a size recorded
        // earlier in the session.
        if (totalBytes > 0) extra["adDownloadTotalBytes"] = totalBytes.toString()
        fileName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadFileName"] = it }
        appName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadAppName"] = it }
        patchSession(context, uuid, extra)
    }

    fun reportDownloadPaused(
        context: Context,
        uuid: String,
        totalBytes: Long,
        currBytes: Long,
        fileName: String?,
        appName: String?,
    ) {
        // Pausing records no timestamp, only the status and whatever byte counts and names are
        // known.
        val extra = mutableMapOf("adDownloadStatus" to "paused")
        if (totalBytes > 0) extra["adDownloadTotalBytes"] = totalBytes.toString()
        if (currBytes > 0) extra["adDownloadCurrBytes"] = currBytes.toString()
        fileName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadFileName"] = it }
        appName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadAppName"] = it }
        patchSession(context, uuid, extra)
    }

    fun reportDownloadFailed(
        context: Context,
        uuid: String,
        totalBytes: Long,
        currBytes: Long,
        fileName: String?,
        appName: String?,
    ) {
        // adDownloaded is set to false, so a failed retry after a completed download marks the
        // session as not downloaded.
        val extra = mutableMapOf(
            "adDownloadStatus" to "failed",
            "adDownloaded" to "false",
            "adDownloadError" to "download failed",
        )
        if (totalBytes > 0) extra["adDownloadTotalBytes"] = totalBytes.toString()
        if (currBytes > 0) extra["adDownloadCurrBytes"] = currBytes.toString()
        fileName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadFileName"] = it }
        appName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadAppName"] = it }
        patchSession(context, uuid, extra)
    }

    fun reportDownloadComplete(
        context: Context,
        uuid: String,
        totalBytes: Long,
        fileName: String?,
        appName: String?,
    ) {
        val extra = mutableMapOf(
            "adDownloadCompleteTime" to getTimestamp(),
            "adDownloadStatus" to "finished",
            "adDownloaded" to "true",
        )
        // Completion marks the current bytes as equal to the total. For example, a total of
        // 1048576 sets both fields to "1048576"; a non-positive total sets neither.
        if (totalBytes > 0) {
            extra["adDownloadTotalBytes"] = totalBytes.toString()
            extra["adDownloadCurrBytes"] = totalBytes.toString()
        }
        fileName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadFileName"] = it }
        appName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadAppName"] = it }
        patchSession(context, uuid, extra)
    }

    fun reportInstalled(context: Context, uuid: String, fileName: String?, appName: String?) {
        val extra = mutableMapOf(
            "adDownloadStatus" to "installed",
            "adDownloaded" to "true",
        )
        fileName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadFileName"] = it }
        appName?.takeIf { it.isNotEmpty() }?.let { extra["adDownloadAppName"] = it }
        patchSession(context, uuid, extra)
    }

    fun reportError(context: Context, uuid: String, message: String) {
        // An empty message is ignored here, unlike the other reports, which pass their fields on
        // to patchSession unchecked.
        if (uuid.isEmpty() || message.isEmpty()) return
        patchSession(
            context,
            uuid,
            mapOf(
                "adErrorTime" to getTimestamp(),
                "adErrorMessage" to message,
            ),
        )
    }

    fun beginSession(seed: Map<String, Any?>, context: Context?) {
        // The uuid is trimmed before use. A missing or blank uuid starts no session.
        val uuid = seed["uuid"]?.toString()?.trim().orEmpty()
        if (uuid.isEmpty()) return

        val json = JSONObject()
        // Every seed value is stored as trimmed text, so a number 5 becomes "5". Null or blank
        // values are left out. apiBase and tenantId, which postToServer needs, must arrive through
        // this seed.
        seed.forEach { (key, value) ->
            value?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let {
                json.put(key, it)
            }
        }
        // Starting a session for an existing uuid replaces its record, and the earlier fields are
        // lost.
        sessions[uuid] = json
        Log.i(TAG, "beginSession uuid=$uuid keys=${json.keys().asSequence().toList()}")
        // A copy is posted, so the androidId that postToServer adds goes only into the copy. The
        // stored record gets it on its first patch. A null context stores the record without
        // posting it.
        context?.let { postToServer(it, JSONObject(json.toString())) }
    }

    /* ====================== core ====================== */

    fun reportWithOverrides(
        context: Context,
        uuid: String,
        ad: k0_2?,
        timePatch: Map<String, String> = emptyMap(),
        ecpmOverride: String = "",
        adnOverride: String = "",
        transId: String = "",
        adExtInfo: String = "",
    ) {
        // Fields are kept in insertion order, with the time fields first. For example, an empty
        // ecpmOverride with snapshot ecpm "120" sends "120", while an override of "150" sends
        // "150". The snapshot's slotId is stored under the key adSlotId.
        if (uuid.isEmpty()) return
        val snapshot = readMediationEcpm(ad)
        val fields = LinkedHashMap<String, String>()
        fields.putAll(timePatch)

        val ecpm = ecpmOverride.ifEmpty { snapshot.ecpm }
        if (ecpm.isNotEmpty()) fields["ecpm"] = ecpm

        val adnName = adnOverride.ifEmpty { snapshot.adnName }
        if (adnName.isNotEmpty()) fields["adnName"] = adnName

        if (snapshot.requestId.isNotEmpty()) fields["requestId"] = snapshot.requestId
        if (snapshot.slotId.isNotEmpty()) fields["adSlotId"] = snapshot.slotId
        if (snapshot.bestEcpm.isNotEmpty()) fields["bestEcpm"] = snapshot.bestEcpm
        if (transId.isNotEmpty()) fields["transId"] = transId
        if (adExtInfo.isNotEmpty()) fields["adExtInfo"] = adExtInfo
        patchSession(context, uuid, fields)
    }

    /**
     * Same field mapping as reportWithOverrides for splash ads, but with no overrides and no
     * transId or adExtInfo.
     */
    private fun reportSplashEcpm(
        context: Context,
        uuid: String,
        ad: e_2?,
        extraFields: Map<String, String>,
    ) {
        if (uuid.isEmpty()) return
        val snapshot = readSplashMediationEcpm(ad)
        val fields = LinkedHashMap<String, String>()
        fields.putAll(extraFields)
        if (snapshot.ecpm.isNotEmpty()) fields["ecpm"] = snapshot.ecpm
        if (snapshot.adnName.isNotEmpty()) fields["adnName"] = snapshot.adnName
        if (snapshot.requestId.isNotEmpty()) fields["requestId"] = snapshot.requestId
        if (snapshot.slotId.isNotEmpty()) fields["adSlotId"] = snapshot.slotId
        if (snapshot.bestEcpm.isNotEmpty()) fields["bestEcpm"] = snapshot.bestEcpm
        patchSession(context, uuid, fields)
    }

    private fun patchSession(context: Context, uuid: String, fields: Map<String, String>) {
        if (uuid.isEmpty() || fields.isEmpty()) return
        // Updates for a uuid that was never begun, or that was already removed, are dropped
        // silently.
        val json = sessions[uuid] ?: return
        // Writes and the post's serialization lock the session object itself. Empty values are
        // skipped so a later callback cannot blank a field set earlier.
        synchronized(json) {
            fields.forEach { (key, value) ->
                if (value.isNotEmpty()) json.put(key, value)
            }
            Log.i(TAG, "patch uuid=$uuid fields=${fields.keys} ecpm=${json.optString("ecpm")}")
            // The whole accumulated record is posted, not just the fields changed here. Its
            // serialization happens inside postToServer while this lock is held.
            postToServer(context, json)
        }
    }

    /**
     * adExtInfo lists every key in the bundle, including the ones copied above, in keySet order.
     * For example, transId abc and ecpm 10 give "transId=abc,ecpm=10"; a null value is written as
     * "null".
     */
    fun buildRewardExtras(extras: Bundle?): RewardExtras {
        if (extras == null) return RewardExtras()
        return RewardExtras(
            transId = extras.get("transId")?.toString().orEmpty(),
            ecpm = extras.get("ecpm")?.toString().orEmpty(),
            adnName = extras.get("adnName")?.toString().orEmpty(),
            adExtInfo = extras.keySet().joinToString(",") { key ->
                "$key=${extras.get(key)}"
            },
        )
    }

    /**
     * Each object is taken from its typed property first and then from the getter found by
     * reflection. A return inside run leaves the whole function with an empty snapshot.
     */
    fun readMediationEcpm(ad: k0_2?): MediationEcpmSnapshot {
        if (ad == null) return MediationEcpmSnapshot()
        return try {
            val mediationManager = ad.mediationManager
                ?: invokeNoArgGetter(ad, "getMediationManager") as? MediationManager
                ?: run {
                    Log.w(TAG, "readMediationEcpm mediationManager=null")
                    return MediationEcpmSnapshot()
                }

            val showEcpm = mediationManager.getShowEcpm()
                ?: invokeNoArgGetter(mediationManager, "getShowEcpm") as? MediationEcpm
                ?: run {
                    Log.w(TAG, "readMediationEcpm showEcpm=null")
                    return MediationEcpmSnapshot()
                }

            val ecpm = extractEcpm(showEcpm)
            val bestEcpm = mediationManager.getBestEcpm()
                ?: invokeNoArgGetter(mediationManager, "getBestEcpm") as? MediationEcpm
            val bestEcpmStr = bestEcpm?.let { extractEcpm(it) }.orEmpty()

            MediationEcpmSnapshot(
                ecpm = ecpm.ifEmpty { bestEcpmStr },
                adnName = firstNonBlankField(showEcpm, "getSdkName", "getAdnName"),
                slotId = firstNonBlankField(showEcpm, "getSlotId"),
                requestId = firstNonBlankField(showEcpm, "getRequestId"),
                bestEcpm = bestEcpmStr,
            ).also {
                Log.i(TAG, "readMediationEcpm ecpm=${it.ecpm} adn=${it.adnName} req=${it.requestId}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "readMediationEcpm failed: ${e.message}")
            MediationEcpmSnapshot()
        }
    }

    /**
     * Same lookup and fallbacks as readMediationEcpm for splash ads, but without the success log.
     */
    fun readSplashMediationEcpm(ad: e_2?): MediationEcpmSnapshot {
        if (ad == null) return MediationEcpmSnapshot()
        return try {
            val mediationManager = ad.mediationManager
                ?: invokeNoArgGetter(ad, "getMediationManager") as? MediationManager
                ?: run {
                    Log.w(TAG, "readMediationEcpm(splash) mediationManager=null")
                    return MediationEcpmSnapshot()
                }

            val showEcpm = mediationManager.getShowEcpm()
                ?: invokeNoArgGetter(mediationManager, "getShowEcpm") as? MediationEcpm
                ?: run {
                    Log.w(TAG, "readMediationEcpm(splash) showEcpm=null")
                    return MediationEcpmSnapshot()
                }

            val ecpm = extractEcpm(showEcpm)
            val bestEcpm = mediationManager.getBestEcpm()
                ?: invokeNoArgGetter(mediationManager, "getBestEcpm") as? MediationEcpm
            val bestEcpmStr = bestEcpm?.let { extractEcpm(it) }.orEmpty()

            MediationEcpmSnapshot(
                ecpm = ecpm.ifEmpty { bestEcpmStr },
                adnName = firstNonBlankField(showEcpm, "getSdkName", "getAdnName"),
                slotId = firstNonBlankField(showEcpm, "getSlotId"),
                requestId = firstNonBlankField(showEcpm, "getRequestId"),
                bestEcpm = bestEcpmStr,
            )
        } catch (e: Exception) {
            Log.w(TAG, "readMediationEcpm(splash) failed: ${e.message}")
            MediationEcpmSnapshot()
        }
    }

    /**
     * Returns the first getter result whose trimmed text is non-empty and is not "null" in any
     * letter case. A missing getter counts as blank, and the result is "" when none match.
     */
    private fun firstNonBlankField(target: Any?, vararg getters: String): String {
        for (name in getters) {
            val value = invokeNoArgGetter(target, name)?.toString()?.trim().orEmpty()
            if (value.isNotEmpty() && !value.equals("null", ignoreCase = true)) {
                return value
            }
        }
        return ""
    }

    /**
     * The eCPM is read by reflection first. If that is blank or reads "null", the typed getter's
     * trimmed value is returned instead, without the "null" check.
     */
    private fun extractEcpm(mediationEcpm: MediationEcpm): String {
        val ecpm = invokeNoArgGetter(mediationEcpm, "getEcpm")
            ?.toString()
            ?.trim()
            .orEmpty()
        if (ecpm.isNotEmpty() && !ecpm.equals("null", ignoreCase = true)) {
            return ecpm
        }
        return mediationEcpm.getEcpm()?.trim().orEmpty()
    }

    /**
     * Searches only public methods, inherited ones included, and calls the first no-argument
     * method with this name. A null target, a missing method or a thrown exception gives null.
     */
    private fun invokeNoArgGetter(target: Any?, methodName: String): Any? {
        if (target == null) return null
        return try {
            target.javaClass.methods
                .firstOrNull { it.name == methodName && it.parameterCount == 0 }
                ?.invoke(target)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each call creates a new main-thread Handler, so the removal runs on the main thread after
     * delayMs, 8000 ms by default.
     */
    fun scheduleSessionRemoval(uuid: String, delayMs: Long = 8000L) {
        if (uuid.isEmpty()) return
        Handler(Looper.getMainLooper()).postDelayed({ sessions.remove(uuid) }, delayMs)
    }

    /* ====================== server ====================== */

    private fun postToServer(context: Context, json: JSONObject) {
        // All trailing slashes are removed, so the fixed path below is joined with exactly one
        // slash.
        val apiBase = json.optString("apiBase").trim().trimEnd('/')
        if (apiBase.isEmpty()) {
            Log.w(TAG, "post skip: apiBase empty")
            return
        }

        val token = readAuthToken(context)?.trim().orEmpty()
        if (token.isEmpty()) {
            Log.w(TAG, "post skip: access token empty")
            return
        }

        val url = "$apiBase/wealth/ad/lifecycle-log/create"
        // When the session has no tenantId, this literal value is sent as the tenant header.
        val tenantId = json.optString("tenantId").ifEmpty { "100003" }
        val androidId = AndroidIdReader.getAndroidId(context).orEmpty()
        // When called from patchSession, this writes androidId into the stored record. It is added
        // only once and never replaces a value from the seed.
        if (androidId.isNotEmpty() && !json.has("androidId")) {
            json.put("androidId", androidId)
        }
        // The body is serialized on the calling thread, so patches made after this point do not
        // change what this request sends.
        val body = json.toString()

        // Every post starts its own thread, so requests can complete out of order. A failure is
        // only logged and is not retried.
        Thread {
            try {
                val request = Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "Bearer $token")
                    .addHeader("Content-Type", "application/json")
                    .addHeader("tenant-id", tenantId)
                    .addHeader("deviceId", androidId)
                    .addHeader("appPackage", context.packageName)
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()

                // use closes the response, and only the status code is read.
                client.newCall(request).execute().use { response ->
                    Log.i(
                        TAG,
                        "post lifecycle uuid=${json.optString("uuid")} code=${response.code} ecpm=${json.optString("ecpm")}",
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "post lifecycle failed: ${e.message}")
            }
        }.start()
    }

    /**
     * Returns null when no token is stored, which the caller treats as an empty token and skips
     * the post.
     */
    private fun readAuthToken(context: Context): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_AUTH_TOKEN, null)
    }

    private fun getTimestamp(): String = synchronized(dateFormat) { dateFormat.format(Date()) }
}
