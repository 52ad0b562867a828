package com.example.magic_app

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import com.example.magic_app.start.DartSide
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's own jobs on magic_app/native, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class NativeChannelTest {
    private val dart = DartSide(System.out)
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun launch() {
        dart.launch()
    }

    private fun call(method: String): Any? {
        val reply = dart.call("magic_app/native", method, null)
        assertEquals("reply", reply.kind)
        return reply.value
    }

    @Test
    fun securityReportListsEnabledAccessibilityPackages() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a.b/.S:c.d/e.F")
        val report = call("getSecurityReport") as Map<*, *>
        assertEquals(listOf("a.b", "c.d"), report["accessibilityPackages"])
        assertEquals(2, report["accessibilityServiceCount"])
        assertEquals(true, report["accessibilityEnabled"])
        assertEquals(false, (report["extra"] as Map<*, *>)["debuggable"])
    }

    @Test
    fun drainLogsReturnsEachEntryOnce() {
        call("drainLogs") // what earlier work in this process logged
        DiagnosticLog.logWarning("T", "  first  ")
        DiagnosticLog.logInfo("T", "   ")
        val drained = call("drainLogs") as List<*>
        assertEquals(1, drained.size)
        assertEquals("first", (drained[0] as Map<*, *>)["message"])
        assertEquals("W", (drained[0] as Map<*, *>)["level"])
        assertEquals(emptyList<Any>(), call("drainLogs"))
    }

    @Test
    fun snapshotCarriesPackageAndHotfixBootstrap() {
        val snapshot = JSONObject(call("getDiagnosticSnapshot") as String)
        assertEquals("com.example.magic_app", snapshot.getString("packageName"))
        assertEquals("builtin", snapshot.getString("hotfixBootstrap"))
        assertEquals("", snapshot.getString("hotfixSoPath"))
        assertTrue(snapshot.getJSONObject("ksCacheDirs").has("externalCache_ksadsdk"))
    }

    @Test
    fun channelComesFromTheApkBeforeTheManifest() {
        assertEquals("official", call("getChannel"))
        val apk = File.createTempFile("app", ".apk")
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("META-INF/channel_huawei")) }
        app.applicationInfo.sourceDir = apk.path
        assertEquals("huawei", call("getChannel"))
    }

    @Test
    fun cleanAdCacheEmptiesTheSdkDirsAndKeepsThem() {
        val ks = File(app.cacheDir, "ksadsdk/video").apply { mkdirs() }
        File(ks, "a.mp4").writeBytes(ByteArray(300))
        File(app.filesDir, "bddownload").apply { mkdirs() }.resolve("b.apk").writeBytes(ByteArray(200))
        val measured = call("measureAdCache") as Map<*, *>
        assertEquals(500L, measured["totalBytes"])
        val cleaned = call("cleanAdCache") as Map<*, *>
        assertEquals(500L, cleaned["freedBytes"])
        assertEquals(mapOf("ks" to 300L, "gdt" to 0L, "tt" to 0L, "bd" to 200L, "topon" to 0L), cleaned["byCategory"])
        assertEquals(0L, (cleaned["after"] as Map<*, *>)["totalBytes"])
        assertTrue(File(app.cacheDir, "ksadsdk").isDirectory)
    }

    @Test
    fun relaunchStartsTheLauncherAndSetsTheFallbackAlarm() {
        assertEquals(null, call("relaunchApp"))
        // The start launched the launcher Activity again.
        assertEquals(MainActivity::class.java.name, dart.of("activity", null).single().name)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertNotNull(alarms.nextScheduledAlarm)
        // The receiver relaunches; the new process's Application start cancels the alarm.
        HotfixRestartReceiver().onReceive(app, Intent("com.example.magic_app.action.HOTFIX_RESTART"))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        app.onCreate()
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", dart.call("magic_app/native", "noSuchMethod", null).kind)
    }

    @Test
    fun packageReceiversGoToTheGuardAndOthersToAndroid() {
        val guarded = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent?) {} }
        val plain = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent?) {} }
        val packageFilter = IntentFilter(Intent.ACTION_BATTERY_LOW).apply { addAction(Intent.ACTION_PACKAGE_ADDED) }
        assertNull(app.registerReceiver(guarded, packageFilter))
        app.registerReceiver(plain, IntentFilter(Intent.ACTION_BATTERY_LOW))
        val registered = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
        assertTrue(plain in registered && guarded !in registered)
        app.unregisterReceiver(guarded)
        app.unregisterReceiver(plain)
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === plain })
    }
}
