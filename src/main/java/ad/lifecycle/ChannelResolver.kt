/*
 * Resolves the package's channel string through a chain of sources and stops at the first that
 * gives a non-empty value. resolveChannel asks ChannelSource, then readMetaDataChannel, then
 * readFlavorChannel. Each source swallows its own exceptions and yields null, so the next source
 * still runs.
 */
package ad.lifecycle

import android.content.Context
import android.content.pm.PackageManager
import channel.ChannelSource

/**
 * 渠道号解析：先读 [ChannelSource]，再回退到 manifest meta-data `CHANNEL_NAME`，
 * 最后回退到 `BuildConfig.FLAVOR`；都取不到时返回 `unknown`。
 */
object ChannelResolver {

    private const val META_DATA_CHANNEL_NAME = "CHANNEL_NAME"

    /**
     * 返回当前包的渠道号字符串。
     */
    @JvmStatic
    fun resolveChannel(context: Context): String {
        // If ChannelSource throws, channel stays null, so a failure and an empty result are
        // handled alike by the checks below.
        var channel: String? = null
        try {
            channel = ChannelSource.getChannel(context)
        } catch (_: Exception) {
            // 读取失败时继续用 meta-data / BuildConfig
        }

        if (channel.isNullOrEmpty()) {
            channel = readMetaDataChannel(context)
        }
        if (channel.isNullOrEmpty()) {
            channel = readFlavorChannel(context)
        }
        // readFlavorChannel returns null rather than an empty string, so any chain that ends
        // without a value yields unknown here.
        return channel ?: "unknown"
    }

    /** 读取 `ApplicationInfo.metaData` 里的 `CHANNEL_NAME`。 */
    @Suppress("DEPRECATION")
    fun readMetaDataChannel(context: Context): String? {
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // getString gives null when metaData is absent or lacks the key, which sends
            // resolveChannel on to the flavor lookup.
            appInfo.metaData?.getString(META_DATA_CHANNEL_NAME)
        } catch (_: Exception) {
            null
        }
    }

    /** 依次尝试两个 BuildConfig 类的 `FLAVOR` 字段，返回第一个非空值。 */
    fun readFlavorChannel(context: Context): String? {
        val candidates = listOf(
            "com.example.magic_app.BuildConfig",
            "${context.packageName}.BuildConfig"
        )
        // Candidates are tried in list order, so the fixed class name wins over the one built from
        // the package name when both define FLAVOR.
        for (name in candidates) {
            try {
                val cls = Class.forName(name)
                // get(null) reads a static field; a missing class or field throws and moves on to
                // the next candidate.
                val v = cls.getField("FLAVOR").get(null)?.toString()
                if (!v.isNullOrEmpty()) return v
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }
}
