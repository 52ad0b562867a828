/*
 * Makes sure the ad SDK download folder exists under both the internal and the external cache
 * directory. A failed creation is logged rather than thrown.
 */
package ad.lifecycle

import android.content.Context
import android.util.Log
import java.io.File

/**
 * GDT SDK 的下载缓存目录（内部缓存与外部缓存下的 `com_qq_e_download`），不存在时创建。
 */
object GdtCacheDirs {
    private const val TAG = "GdtAdCacheDirs"

    fun ensureCacheDirs(context: Context) {
        val internal = File(context.cacheDir, "com_qq_e_download")
        // externalCacheDir is null when external storage is unavailable; that entry is then
        // skipped inside the loop.
        val external = context.externalCacheDir?.let { File(it, "com_qq_e_download") }

        listOf(internal, external).forEach { dir ->
            if (dir == null) return@forEach
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.w(TAG, "mkdir failed: ${dir.absolutePath}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "ensure error ${dir.absolutePath}: ${e.message}")
            }
        }
    }
}
