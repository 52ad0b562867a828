/*
 * Creates the ad SDK's ksadsdk folders under the internal files and cache directories and, when
 * available, under the external ones. Each failure is logged without stopping the remaining
 * folders.
 */
package ad.lifecycle

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 快手联盟 SDK 运行时目录（内部与外部的 files / cache 下的 `ksadsdk`），不存在时创建。
 */
object KsAdCacheDirs {

    private const val TAG = "KsAdCacheDirs"

    fun ensureCacheDirs(context: Context) {
        getCacheDirs(context).forEach { dir ->
            try {
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.w(TAG, "mkdir failed: ${dir.absolutePath}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "ensure error ${dir.absolutePath}: ${e.message}")
            }
        }
    }

    fun getCacheDirs(context: Context): List<File> {
        val list = mutableListOf<File>()
        list += File(context.filesDir, "ksadsdk")
        list += File(context.cacheDir, "ksadsdk")
        // The external directories can be null when storage is unavailable and are then left out,
        // so the list holds two to four entries.
        context.getExternalFilesDir(null)?.let { list += File(it, "ksadsdk") }
        context.externalCacheDir?.let { list += File(it, "ksadsdk") }
        return list
    }
}
