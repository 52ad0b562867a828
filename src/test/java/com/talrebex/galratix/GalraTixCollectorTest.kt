package com.talrebex.galratix

import ad.material.extract.MaterialReflectExtractor
import ad.material.heuristic.LifecycleHook
import android.app.Application
import galratix.collect.AdShowState
import galratix.collect.GalraTixInstaller
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the records rest on, on the collector the Application installed. */
@RunWith(RobolectricTestRunner::class)
class GalraTixCollectorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val handed = mutableListOf<JSONObject>()

    @Before
    fun newShow() {
        AdShowState.clear()
        GalraTixCollector.install(app) { handed.add(JSONObject(GalraTixJson.toJson(it))) }
        GalraTixCollector.onGroMoreRewardVideoReady("code-1", Any())
    }

    @Test
    fun installRegistersOneHookHoweverOftenCalled() {
        GalraTixInstaller.install(app)
        GalraTixInstaller.install(app)
        val callbacks = Application::class.java.getDeclaredField("mActivityLifecycleCallbacks")
            .apply { isAccessible = true }.get(app) as List<*>
        assertEquals(1, callbacks.count { it is LifecycleHook })
    }

    @Test
    fun statusComesFromWhatWasFound() {
        GalraTixCollector.onViewTreeCollectedByNetwork("gdt") {}
        assertEquals("FAILED", handed.last().getString("extractStatus"))
        assertEquals("waiting view tree", handed.last().getString("extractFailReason"))
        assertEquals("METADATA_ONLY", handed.last().getString("extractSource"))
        GalraTixCollector.onViewTreeCollectedByNetwork("gdt") { it.hasVideoView = true }
        assertEquals("SUCCESS", handed.last().getString("extractStatus"))
    }

    @Test
    fun recordIsHandedOnOnlyWhenChangedAgainOnEnrich() {
        var record: GalraTixRecord? = null
        repeat(3) {
            GalraTixCollector.onViewTreeCollectedByNetwork("kuaishou") {
                if (it.title == null) it.title = "T"
                record = it
            }
        }
        GalraTixCollector.onAdSurfacePaused("kuaishou")
        assertEquals(1, handed.size)
        record!!.description = "later"
        GalraTixCollector.onAdSurfacePaused("kuaishou")
        GalraTixCollector.onAdSurfacePaused("kuaishou")
        assertEquals(2, handed.size)
        GalraTixCollector.onMaterialEnriched(record)
        assertEquals(3, handed.size)
        assertEquals("later", handed.last().getString("description"))
    }

    @Test
    fun aDurationInFractionalSecondsBecomesItsMilliseconds() {
        val record = GalraTixRecord()
        MaterialReflectExtractor.extractFromMapObject(mapOf("video_duration" to "15.5"), record)
        assertEquals(15500L, record.videoDurationMs)
    }

    @Test
    fun recordsAreSeededFromTheShowAndANewShowStartsNewOnes() {
        val ad = Any()
        GalraTixCollector.onGroMoreRewardVideoReady("code-2", ad)
        GalraTixCollector.onViewTreeCollectedByNetwork("csj") { it.title = "A" }
        AdShowState.startShow("uuid-2", "gm:uuid-2")
        GalraTixCollector.onGroMoreRewardVideoShow("code-2", "uuid-2", ad, "pangle")
        GalraTixCollector.onViewTreeCollectedByNetwork("csj") {}
        val seeded = handed.last()
        assertEquals(2, handed.size)
        assertEquals("A", seeded.getString("title"))
        assertEquals("uuid-2", seeded.getString("lifecycleUuid"))
        assertEquals("gm:uuid-2", seeded.getString("showId"))
        assertEquals("code-2", seeded.getString("adCodeId"))
        assertEquals("pangle", seeded.getString("networkName"))

        GalraTixCollector.onGroMoreRewardVideoReady("code-3", Any())
        GalraTixCollector.onViewTreeCollectedByNetwork("csj") {}
        assertEquals(3, handed.size)
        assertFalse(handed.last().has("title"))
        assertEquals("code-3", handed.last().getString("adCodeId"))
    }
}
