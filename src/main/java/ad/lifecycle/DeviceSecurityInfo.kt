/*
 * Gathers device and environment signals into one map for reporting: root, emulator, enabled
 * accessibility services, debug and developer settings, VPN, Xposed traces, and signs of a
 * cloned-app sandbox. buildSecurityReport is the entry point. It collects the top-level checks and
 * nests buildExtraInfo's map under the key extra. No state is kept, so every call reads settings,
 * Build fields and file paths afresh. The probes that query settings, system services, processes
 * or classes catch their own exceptions and fall back to false or an empty list, so one failing
 * probe does not abort the report.
 */
package ad.lifecycle

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * 设备与安全状态检测（root、模拟器、无障碍服务、调试与 VPN 等）。
 */
object DeviceSecurityInfo {

    fun buildSecurityReport(context: Context): Map<String, Any?> {
        // Read once, so the enabled flag, the count and the package list all describe the same
        // snapshot.
        val accessibilityServices = getAccessibilityServices(context)
        val basic = mapOf(
            "bridgeVersion" to 1,
            "rooted" to isRooted(),
            "accessibilityEnabled" to accessibilityServices.isNotEmpty(),
            "emulator" to isEmulator(),
            "accessibilityServiceCount" to accessibilityServices.size,
            "accessibilityPackages" to accessibilityServices,
        )
        // Adding a pair to a Map builds a new map; extra holds a nested map and is not flattened
        // into the top level.
        return basic + ("extra" to buildExtraInfo(context))
    }

    fun buildExtraInfo(context: Context): Map<String, Any> {
        return mapOf(
            "debuggable" to isDebuggable(context),
            "usbDebugging" to isUsbDebuggingEnabled(context),
            "developerOptionsEnabled" to isDeveloperOptionsEnabled(context),
            "vpnActive" to isVpnActive(context),
            "xposedDetected" to isXposedDetected(),
            "dualAppSuspected" to isDualAppSuspected(context)
        )
    }

    fun isDebuggable(context: Context): Boolean {
        // FLAG_DEBUGGABLE reflects how this app was built and installed, not a device-wide
        // setting.
        return (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    fun isDeveloperOptionsEnabled(context: Context): Boolean {
        return try {
            // The setting defaults to 0 when absent, so the result is true only when the stored
            // value is exactly 1.
            Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    fun isDualAppSuspected(context: Context): Boolean {
        // A null dataDir becomes an empty string, which matches none of the substrings and gives
        // false.
        val dataDir = context.applicationInfo.dataDir ?: ""
        val lower = dataDir.lowercase()
        // Matching runs on the lowercased path; for example, /data/user/999/com.app contains
        // user/999 and is flagged.
        return lower.contains("virtual") ||
            lower.contains("parallel") ||
            lower.contains(":999") ||
            lower.contains("user/999")
    }

    fun isEmulator(): Boolean {
        // Each Build field is lowercased before matching, and any single marker is enough; for
        // example, a hardware value of ranchu returns true.
        val fp = Build.FINGERPRINT.lowercase()
        val model = Build.MODEL.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val product = Build.PRODUCT.lowercase()
        return fp.startsWith("generic") ||
            fp.contains("emulator") ||
            model.contains("google_sdk") ||
            model.contains("emulator") ||
            model.contains("android sdk built for x86") ||
            manufacturer.contains("genymotion") ||
            hardware.contains("goldfish") ||
            hardware.contains("ranchu") ||
            product.contains("sdk") ||
            product.contains("simulator")
    }

    fun isRooted(): Boolean {
        // A test-keys build returns early, before any file checks or process launch.
        if (isTestKeysBuild()) return true
        val suPaths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
        )
        // Stops at the first su path that exists; the which probe runs only when none are found.
        if (suPaths.any { File(it).exists() }) return true
        return hasSuViaWhich()
    }

    fun isTestKeysBuild(): Boolean {
        // Build.TAGS can be null, and orEmpty turns it into an empty string that never matches.
        val tags = Build.TAGS?.lowercase().orEmpty()
        return tags.contains("test-keys")
    }

    /** 通过 `which su` 的输出判断 su 是否可用。 */
    fun hasSuViaWhich(): Boolean {
        return try {
            // If the which binary at this fixed path is missing, exec throws and the result is
            // false. Only the first output line is read; then the process and its streams are
            // released.
            val proc = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            try {
                BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->
                    !reader.readLine().isNullOrBlank()
                }
            } finally {
                proc.destroy()
            }
        } catch (_: Exception) {
            false
        }
    }

    fun isUsbDebuggingEnabled(context: Context): Boolean {
        return try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    fun isVpnActive(context: Context): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            // Only the current default network is checked, so a VPN that is not the active network
            // is not reported.
            val active = connectivityManager.activeNetwork ?: return false
            val caps = connectivityManager.getNetworkCapabilities(active) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (_: Exception) {
            false
        }
    }

    fun isXposedDetected(): Boolean {
        val files = arrayOf(
            "/system/framework/XposedBridge.jar",
            "/system/bin/app_process32_xposed",
            "/system/bin/app_process64_xposed",
        )
        // Files are checked first; Class.forName then looks for the bridge class through this
        // class's loader and throws when it is absent, which gives false.
        if (files.any { File(it).exists() }) return true
        return try {
            Class.forName("de.robv.android.xposed.XposedBridge")
            true
        } catch (_: Exception) {
            false
        }
    }

    /** 已启用无障碍服务的包名列表（取每项 `/` 之前的部分）。 */
    fun getAccessibilityServices(context: Context): List<String> {
        return try {
            // The setting holds a colon-separated list of package/class component names; for
            // example, com.a/.Svc:com.b/com.b.Svc becomes [com.a, com.b].
            val raw = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return emptyList()
            val text = raw.trim()
            if (text.isEmpty()) return emptyList()
            text.split(':')
                .mapNotNull { item ->
                    val value = item.substringBefore('/').trim()
                    // Empty segments, such as those from a trailing colon, are dropped; a package
                    // with two enabled services appears twice.
                    value.takeIf { it.isNotEmpty() }
                }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
