/*
 * Mirrors info, warning and error messages to Android Log and keeps a bounded in-memory copy,
 * which drainEntries hands out as maps and then clears. append trims each message, cuts it to
 * MAX_MESSAGE_LEN and drops the oldest entries past MAX_ENTRIES. The deque is shared between
 * threads, so both append and drainEntries lock on it. buildSnapshot separately gathers package,
 * device, storage and cache-directory state into one JSON string.
 */
package com.example.magic_app

import ad.lifecycle.AndroidIdReader
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import java.io.File
import java.util.ArrayDeque
import org.json.JSONObject

/**
 * 广告环境诊断：累积 Android Log 与快照。
 */
object DiagnosticLog {
    /**
     * Upper bound on buffered entries; append removes the oldest ones once the size exceeds it.
     */
    private const val MAX_ENTRIES = 500
    /**
     * Longer messages keep their first 3500 characters plus an ellipsis, so a 4000-character
     * message is stored as 3501 characters.
     */
    private const val MAX_MESSAGE_LEN = 3500

    private data class LogEntry(
        val tag: String,
        val level: String,
        val message: String,
        val logTime: Long,
    )

    /**
     * Sized one above the cap because append adds an entry before trimming.
     */
    private val entries = ArrayDeque<LogEntry>(MAX_ENTRIES + 1)

    fun logInfo(tag: String, message: String) {
        Log.i(tag, message)
        append(tag, "I", message)
    }

    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
        append(tag, "W", message)
    }

    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        if (throwable != null) {
            Log.e(tag, message, throwable)
            // Only Android Log gets the stack trace; the buffer keeps just the throwable's message
            // text.
            append(tag, "E", "$message | ${throwable.message}")
        } else {
            Log.e(tag, message)
            append(tag, "E", message)
        }
    }

    private fun append(tag: String, level: String, message: String) {
        val trimmed = message.trim()
        // Blank messages still reach Android Log above but are never buffered.
        if (trimmed.isEmpty()) return
        val body = if (trimmed.length > MAX_MESSAGE_LEN) {
            trimmed.substring(0, MAX_MESSAGE_LEN) + "…"
        } else {
            trimmed
        }
        synchronized(entries) {
            entries.addLast(LogEntry(tag, level, body, System.currentTimeMillis()))
            // Normally removes at most one entry, because every append is capped under the same
            // lock.
            while (entries.size > MAX_ENTRIES) {
                entries.removeFirst()
            }
        }
    }

    /**
     * Returns entries oldest first and clears the buffer under one lock, so each entry is drained
     * exactly once.
     */
    fun drainEntries(): List<Map<String, Any>> {
        synchronized(entries) {
            if (entries.isEmpty()) return emptyList()
            val out = ArrayList<Map<String, Any>>(entries.size)
            for (e in entries) {
                out.add(
                    mapOf(
                        "tag" to e.tag,
                        "level" to e.level,
                        "message" to e.message,
                        "logTime" to e.logTime,
                    ),
                )
            }
            entries.clear()
            return out
        }
    }

    fun getFreeStorageMb(): Long {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            // Integer division rounds down, so 1.5 MB free reports 1.
            stat.availableBytes / (1024 * 1024)
        } catch (_: Exception) {
            -1
        }
    }

    fun describeCacheDirs(context: Context): JSONObject {
        val out = JSONObject()
        putDirInfo(out, "files_ksadsdk", File(context.filesDir, "ksadsdk"))
        putDirInfo(out, "cache_ksadsdk", File(context.cacheDir, "ksadsdk"))
        putDirInfo(
            out,
            "externalFiles_ksadsdk",
            context.getExternalFilesDir("ksadsdk"),
        )
        // externalCacheDir can be null, in which case the entry is written with the null branch of
        // putDirInfo.
        context.externalCacheDir?.let { putDirInfo(out, "externalCache_ksadsdk", File(it, "ksadsdk")) }
            ?: putDirInfo(out, "externalCache_ksadsdk", null)
        return out
    }

    private fun putDirInfo(out: JSONObject, key: String, dir: File?) {
        if (dir == null) {
            // A missing directory is recorded only as not existing, with no path.
            out.put(key, JSONObject().put("exists", false))
            return
        }
        val info = JSONObject()
            .put("path", dir.absolutePath)
            .put("exists", dir.exists())
            .put("isDirectory", dir.isDirectory)
            .put("canWrite", dir.canWrite())
        out.put(key, info)
    }

    fun buildSnapshot(context: Context): String {
        val ctx = context.applicationContext
        val json = JSONObject()
        // On any exception the fields already put stay in the output, and snapshotError is added.
        try {
            val pm = ctx.packageManager
            val pkg = ctx.packageName
            val pi = pm.getPackageInfo(pkg, 0)
            // longVersionCode exists from API 28; older releases fall back to the deprecated int
            // field.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
            json.put("packageName", pkg)
            json.put("versionName", pi.versionName ?: "")
            json.put("versionCode", versionCode)
            json.put("sdkInt", Build.VERSION.SDK_INT)
            json.put("manufacturer", Build.MANUFACTURER)
            json.put("model", Build.MODEL)
            json.put("androidId", AndroidIdReader.getAndroidId(ctx) ?: "")
            json.put("freeStorageMb", getFreeStorageMb())
            json.put("ksCacheDirs", describeCacheDirs(ctx))
            json.put("hotfixBootstrap", MagicHotfixApplication.status)
            json.put("hotfixSoPath", MagicHotfixApplication.soPath ?: "")
        } catch (e: Exception) {
            json.put("snapshotError", e.message ?: "error")
        }
        return json.toString()
    }
}
