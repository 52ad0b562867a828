package com.talrebex.galratix

import com.example.magic_app.start.DartSide
import galratix.collect.GalraTixInstaller
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer

/** Ads played from MainActivity's channels upload the material read off their pages. */
@RunWith(RobolectricTestRunner::class)
class MaterialUploadTest {
    private val dart = DartSide(System.out)
    private val server = ApiServer(0)
    private val upload = "/wealth/ad-material/upload"

    @Before
    fun launch() {
        // One process has one Application; tests have one each, so the uploader kept from an
        // earlier test's Application is dropped and the install made again on this one.
        GalraTixInstaller::class.java.getDeclaredField("uploader").apply { isAccessible = true }.set(null, null)
        GalraTixInstaller.install(RuntimeEnvironment.getApplication())
        dart.launch()
        dart.pref("magic_api_base", server.url())
        dart.pref("magic_auth_token", "token-1")
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("magic.ad.input")
    }

    private fun input(network: String, codeId: String, ad: JSONObject) {
        val f = File.createTempFile("ad-input", ".json").apply { deleteOnExit() }
        f.writeText(JSONObject().put(network, JSONObject().put(codeId, ad)).toString())
        System.setProperty("magic.ad.input", f.path)
    }

    private fun material(name: String) = JSONObject()
        .put("ecpm", 1200).put("networkName", name)
        .put("title", "$name 标题").put("description", "$name 夏季新品限时优惠活动")
        .put("callToAction", "立即下载").put("imageUrl", "https://img.example/$name.jpg")
        .put("videoUrl", "https://video.example/$name.mp4")

    private fun uploads() = server.received(upload).map { JSONObject(it.body) }

    /** The one record uploaded, with the material of [name]'s input, from [network]. */
    private fun assertOneRecordOf(name: String, network: String): JSONObject {
        val records = uploads()
        assertEquals(1, records.size)
        val r = records[0]
        assertEquals(network, r.getString("networkName"))
        assertEquals("$name 标题", r.getString("title"))
        assertEquals("$name 夏季新品限时优惠活动", r.getString("description"))
        assertEquals("立即下载", r.getString("ctaText"))
        assertEquals("https://img.example/$name.jpg", r.getString("mainImageUrl"))
        assertEquals("https://video.example/$name.mp4", r.getString("videoUrl"))
        assertEquals("SUCCESS", r.getString("extractStatus"))
        return r
    }

    @Test
    fun csjRewardedAdUploadsOneRecordDespiteRescans() {
        input("csj", "901", material("pangle"))
        dart.call("magic_app/csj", "initSdk", mapOf("appId" to "5001"))
        dart.call("magic_app/csj", "startRewarded", mapOf("codeId" to "901", "lifecycleUuid" to "uuid-csj"))
        dart.waitMs(3000)
        val r = assertOneRecordOf("pangle", "pangle")
        assertEquals("uuid-csj", r.getString("lifecycleUuid"))
        assertEquals("gm:uuid-csj", r.getString("showId"))
        assertEquals("901", r.getString("adCodeId"))
    }

    /** Plays a direct ADN ad; its record carries the request's uuid, a show id and the code id. */
    private fun playAdn(platform: String, network: String, codeId: String) {
        input(network, codeId, material(network))
        dart.call("magic_app/adn", "startRewarded", mapOf("platform" to platform, "codeId" to codeId, "lifecycleUuid" to "uuid-$network"))
        dart.waitMs(3000)
        val r = assertOneRecordOf(network, platform)
        assertEquals("uuid-$network", r.getString("lifecycleUuid"))
        assertEquals("$platform:uuid-$network", r.getString("showId"))
        assertEquals(codeId, r.getString("adCodeId"))
    }

    @Test
    fun kuaishouRewardedAdUploadsOneRecord() {
        playAdn("ks", "ks", "7001")
    }

    @Test
    fun baiduRewardedAdUploadsOneRecord() {
        playAdn("baidu", "baidu", "7002")
    }

    @Test
    fun gdtRewardedAdUploadsOneRecord() {
        playAdn("tencent", "gdt", "7003")
    }

    @Test
    fun missingTokenSendsNothing() {
        dart.pref("magic_auth_token", null)
        input("csj", "901", material("pangle"))
        dart.call("magic_app/csj", "initSdk", mapOf("appId" to "5001"))
        dart.call("magic_app/csj", "startRewarded", mapOf("codeId" to "901", "lifecycleUuid" to "uuid-csj"))
        dart.waitMs(3000)
        assertTrue(dart.lines.any { it.kind == "finished" })
        assertTrue(uploads().isEmpty())
    }
}
