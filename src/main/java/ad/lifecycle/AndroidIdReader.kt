/*
 * Returns the device's `ANDROID_ID` from secure settings, trimmed, or null when it is blank,
 * missing or the lookup throws.
 */
package ad.lifecycle

import android.content.Context
import android.provider.Settings

object AndroidIdReader {
    fun getAndroidId(context: Context): String? {
        try {
            val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!id.isNullOrBlank()) return id.trim()
        } catch (_: Exception) { }
        return null
    }
}
