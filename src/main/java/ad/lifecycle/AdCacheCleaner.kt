/*
 * Measures and deletes the contents of fixed ad-related directories under the app's internal cache
 * and files dirs and its external cache or external files dir. `targets` builds five categories,
 * each with a lambda that resolves its directories. `measure` sums file sizes per category.
 * `clean` measures, deletes each directory's children, then measures again. Freed bytes come from
 * file lengths read before deletion, so a file whose delete fails still counts as freed, and the
 * category directories themselves are never removed.
 */
package ad.lifecycle

import android.content.Context
import android.util.Log
import java.io.File

/**
 * 各广告 SDK 缓存清理与占用统计。类型：广告视频缓存 / 广告素材缓存 / 广告安装包 / 广告 SDK 缓存。
 */
object AdCacheCleaner {
    private const val TAG = "AdCacheCleaner"

    /**
     * `key` names the category in results and `label` is passed through unchanged. `dirs` is
     * resolved on every call and may yield null entries, such as when external storage is
     * unavailable.
     */
    private class CacheTarget(
        val key: String,
        val label: String,
        val dirs: (Context) -> List<File?>
    )

    /**
     * A fresh list is built per call. "tt" and "bd" share one label, so only `key` tells them
     * apart, and keys must stay unique because `byCategory` is a map keyed by them.
     */
    private fun targets(context: Context): List<CacheTarget> = listOf(
        CacheTarget("ks", "广告视频缓存") { KsAdCacheDirs.getCacheDirs(it) },
        CacheTarget("gdt", "广告素材缓存") { getGdtCacheDirs(it) },
        CacheTarget("tt", "广告安装包") { getTtCacheDirs(it) },
        CacheTarget("bd", "广告安装包") { getBdCacheDirs(it) },
        CacheTarget("topon", "广告 SDK 缓存") { getTopOnCacheDirs(it) }
    )

    fun clean(context: Context): Map<String, Any> {
        // The measurement is taken before any deletion so `totalBytesBefore` reflects the
        // pre-clean state; the later `Long` cast holds because `measure` always stores a `Long`.
        val before = measure(context)
        val byCategory = LinkedHashMap<String, Long>()
        var freedBytes = 0L
        for (target in targets(context)) {
            // Directories are resolved again here rather than reusing the measured list.
            val bytes = deleteDirs(target.dirs(context))
            byCategory[target.key] = bytes
            freedBytes += bytes
        }
        // Measured after deletion, so a nonzero total means files survived or were recreated.
        val after = measure(context)
        return mapOf(
            "freedBytes" to freedBytes,
            "totalBytesBefore" to (before["totalBytes"] as Long),
            "byCategory" to byCategory,
            "after" to after
        )
    }

    /** 测量当前缓存占用（不删除） */
    fun measure(context: Context): Map<String, Any> {
        val itemList = mutableListOf<Map<String, Any?>>()
        var totalBytes = 0L
        for (target in targets(context)) {
            val bytes = measureSize(target.dirs(context))
            totalBytes += bytes
            itemList.add(mapOf("key" to target.key, "label" to target.label, "bytes" to bytes))
        }
        return mapOf(
            "items" to itemList,
            "totalBytes" to totalBytes
        )
    }

    private fun getGdtCacheDirs(ctx: Context): List<File?> {
        val downloadDir = File(ctx.cacheDir, "com_qq_e_download")
        // `externalCacheDir` can be null; null entries are skipped by `measureSize` and
        // `deleteDirs`.
        val ext = ctx.externalCacheDir?.let { File(it, "com_qq_e_download") }
        return listOf(downloadDir, ext)
    }

    private fun getTtCacheDirs(ctx: Context): List<File?> {
        val filesDownload = File(ctx.filesDir, "Download")
        val cacheDownload = File(ctx.cacheDir, "Download")
        // `getExternalFilesDir(null)` can also return null, which leaves a null entry in the list.
        val external = ctx.getExternalFilesDir(null)?.let { File(it, "Download") }
        return listOf(filesDownload, cacheDownload, external)
    }

    private fun getBdCacheDirs(ctx: Context): List<File?> {
        val filesDownload = File(ctx.filesDir, "bddownload")
        val cacheDownload = File(ctx.cacheDir, "bddownload")
        val external = ctx.getExternalFilesDir(null)?.let { File(it, "bddownload") }
        return listOf(filesDownload, cacheDownload, external)
    }

    private fun getTopOnCacheDirs(ctx: Context): List<File?> {
        val cacheSdk = File(ctx.cacheDir, "com.anythink.sdk")
        val filesSdk = File(ctx.filesDir, "com.anythink.sdk")
        val ext = ctx.externalCacheDir?.let { File(it, "com.anythink.sdk") }
        return listOf(cacheSdk, filesSdk, ext)
    }

    /**
     * Null, missing or non-directory entries add 0 to the total.
     */
    private fun measureSize(dirs: List<File?>): Long {
        var size = 0L
        for (dir in dirs) {
            if (dir != null && dir.isDirectory) {
                size += dirSize(dir)
            }
        }
        return size
    }

    private fun deleteDirs(dirs: List<File?>): Long {
        var freed = 0L
        for (dir in dirs) {
            // A plain file sitting at a category path is skipped, not deleted.
            if (dir == null || !dir.exists() || !dir.isDirectory) continue
            // Only the children are deleted. `listFiles` returning null (for example on an I/O
            // error) contributes 0.
            dir.listFiles()?.forEach { file ->
                freed += deleteFile(file)
            }
        }
        return freed
    }

    /** 删除文件或目录，返回释放字节数 */
    private fun deleteFile(f: File): Long {
        // Recursion removes children first, because `File.delete` cannot remove a non-empty
        // directory.
        if (!f.exists()) return 0L
        return try {
            if (f.isDirectory) {
                var freed = 0L
                f.listFiles()?.forEach { child ->
                    freed += deleteFile(child)
                }
                if (!f.delete()) {
                    Log.w(TAG, "delete dir failed: ${f.absolutePath}")
                }
                // A directory's result is the sum of its descendants' file lengths; the directory
                // entry itself adds nothing.
                freed
            } else {
                // The length is read before deleting, since a deleted file reports 0.
                val len = f.length()
                if (!f.delete()) {
                    Log.w(TAG, "delete file failed: ${f.absolutePath}")
                }
                len
            }
        } catch (e: Exception) {
            Log.w(TAG, "delete error ${f.absolutePath}: ${e.message}")
            0L
        }
    }

    private fun dirSize(dir: File): Long {
        if (!dir.exists() || !dir.isDirectory) return 0L
        return try {
            // `walk` descends through all nested levels and counts regular files only; any
            // exception during the walk makes the whole directory count 0.
            dir.walk().filter { it.isFile }.sumOf { it.length() }
        } catch (_: Exception) {
            0L
        }
    }
}
