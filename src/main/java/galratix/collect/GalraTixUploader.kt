/*
 * Takes each collected record and stamps it with the current show's lifecycle and show IDs from
 * AdShowState. It serializes the record and queues the upload on one background daemon thread,
 * which retries with backoff through GalraTixHttpPoster. A successful upload of a record that
 * GroMoreShowTracker judges useful sets the show's useful flag. Debuggable builds also append the
 * JSON and each upload outcome to size-capped files in filesDir.
 */
package galratix.collect

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.talrebex.galratix.GalraTixJson
import com.talrebex.galratix.GalraTixRecord
import com.talrebex.galratix.OnGalraTixCollectedListener
import java.io.File
import java.util.concurrent.Executors

/**
 * SDK 采集成功后立即异步上传；失败重试 3 次。
 */
class GalraTixUploader(private val appContext: Context) : OnGalraTixCollectedListener {

    private val uploadExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "GalraTix-Upload").apply { isDaemon = true }
    }

    override fun onGalraTixCollected(record: GalraTixRecord?) {
        record ?: return
        val jsonBody: String
        val showId: String?
        val source: String?
        try {
            // The record's own lifecycle UUID wins; only a blank one is filled from the show
            // state, and it stays blank when both are empty.
            var lifecycleUuid = record.lifecycleUuid?.trim().orEmpty()
            if (lifecycleUuid.isEmpty()) {
                lifecycleUuid = AdShowState.currentLifecycleUuid.trim()
            }
            if (lifecycleUuid.isNotEmpty() && record.lifecycleUuid.isNullOrBlank()) {
                record.lifecycleUuid = lifecycleUuid
            }
            // A non-empty current showId always overwrites the record's showId; with no show in
            // progress the record keeps its own.
            AdShowState.currentShowId.trim().takeIf { it.isNotEmpty() }?.let { record.showId = it }
            jsonBody = GalraTixJson.toJson(record)
            showId = record.showId
            source = record.extractSource
        } catch (e: Throwable) {
            Log.w("GalraTix-Uploader", "serialize failed: ${e.message}")
            return
        }

        if (isDebuggable(appContext)) {
            appendProbeLine(appContext, jsonBody)
        }
        // The single-thread executor runs uploads one at a time in arrival order, so a record
        // waiting out retries delays the ones queued behind it.
        uploadExecutor.execute {
            val useful = GroMoreShowTracker.hasUsefulContent(record)
            val ok = uploadWithRetry(jsonBody, showId)
            if (isDebuggable(appContext)) {
                appendUploadLog(appContext, ok, showId, source, record.title)
            }
            if (ok) {
                Log.i(
                    "GalraTix-Uploader",
                    "upload ok useful=$useful showId=$showId source=$source title=${record.title}",
                )
                if (useful) {
                    AdShowState.markUseful()
                }
            }
        }
    }

    /**
     * Makes up to four posts with sleeps of 1000, 2000 and 4000 ms between them, so a record that
     * keeps failing waits about 7 s plus request time; an interrupt during a sleep returns false
     * at once.
     */
    private fun uploadWithRetry(jsonBody: String, showId: String?): Boolean {
        var delayMs = 1000L
        repeat(4) { attempt ->
            if (GalraTixHttpPoster.postJson(appContext, jsonBody)) {
                return true
            }
            if (attempt < 3) {
                try {
                    Thread.sleep(delayMs)
                    delayMs *= 2
                } catch (_: InterruptedException) {
                    return false
                }
            }
        }
        Log.w("GalraTix-Uploader", "upload exhausted retries showId=$showId")
        return false
    }

    private fun appendProbeLine(context: Context, jsonBody: String) {
        try {
            val file = File(context.filesDir, "ad_material_probe.jsonl")
            // Past 2 MiB the file is deleted and the append starts a new one, so the probe holds
            // at most about 2 MiB plus one line.
            if (file.length() > 2097152L) {
                file.delete()
            }
            file.appendText("$jsonBody\n")
        } catch (_: Throwable) {
        }
    }

    private fun appendUploadLog(
        context: Context,
        ok: Boolean,
        showId: String?,
        source: String?,
        title: String?,
    ) {
        try {
            val file = File(context.filesDir, "ad_material_upload_probe.log")
            if (file.length() > 2097152L) file.delete()
            val line = buildString {
                append(if (ok) "OK" else "FAIL")
                append(" showId=").append(showId)
                append(" source=").append(source)
                append(" title=").append(title)
                append("\n")
            }
            file.appendText(line)
        } catch (_: Throwable) {
        }
    }

    private fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
