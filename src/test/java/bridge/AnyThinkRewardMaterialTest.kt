package bridge

import adinput.AdInput
import com.example.magic_app.start.DartSide
import com.talrebex.galratix.GalraTixCollector
import galratix.collect.GalraTixUploader
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ApiServer

/**
 * AnyThink rewarded placements as Dart loads and shows them through the AnyThink plugin, with the
 * material of the winning network's ad uploaded through RewardMaterialBridge.
 */
@RunWith(RobolectricTestRunner::class)
class AnyThinkRewardMaterialTest {
    private val dart = DartSide(System.out)
    private val server = ApiServer(0)

    @Before
    fun launch() {
        dart.pref("magic_api_base", server.url())
        dart.pref("magic_auth_token", "tok-6")
        dart.launch()
        // The installer keeps the uploader of the first Application across Robolectric's tests:
        // this test's Application gets its own.
        GalraTixCollector.install(RuntimeEnvironment.getApplication(), GalraTixUploader(RuntimeEnvironment.getApplication()))
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(AdInput.SETTING)
    }

    private fun input(anythink: String) {
        val file = File.createTempFile("anythink", ".json")
        file.writeText("""{"anythink": $anythink}""")
        System.setProperty(AdInput.SETTING, file.path)
    }

    /** One placement whose winning network is NETWORK, with the ad AD and more fields. */
    private fun placement(id: String, network: String, name: String, firmId: Int, ad: String, more: String = "") =
        """"$id": {"network": "$network", "networkName": "$name", "networkFirmId": $firmId,
            "networkPlacementId": "np-$id", "showId": "show-$id", "ecpm": 12.5, "ad": $ad $more}"""

    private fun play(id: String, ext: String = """{"lifecycleUuid":"uuid-$id"}"""): JSONObject {
        dart.call(CHANNEL, "loadRewardedVideo", mapOf("placementId" to id))
        dart.waitMs(400)
        val before = server.received(UPLOAD).size
        dart.call(CHANNEL, "showRewardedVideo", mapOf("placementId" to id, "showCustomExt" to ext))
        for (i in 0 until 50) {
            dart.waitMs(100)
            if (server.received(UPLOAD).size > before) break
        }
        dart.waitMs(500)
        return JSONObject(server.received(UPLOAD).last().body)
    }

    private fun assertMaterial(record: JSONObject, id: String, source: String) {
        assertEquals("uuid-$id", record.getString("lifecycleUuid"))
        assertEquals(id, record.getString("adCodeId"))
        assertEquals("show-$id", record.getString("showId"))
        assertEquals(source, record.getString("extractSource"))
        assertEquals("标题 $id", record.getString("title"))
        assertEquals("https://v.example.test/$id.mp4", record.getString("videoUrl"))
    }

    private fun material(id: String) =
        """{"title": "标题 $id", "description": "描述 $id", "callToAction": "立即下载",
            "videoUrl": "https://v.example.test/$id.mp4", "imageUrl": "https://i.example.test/$id.png",
            "landingUrl": "https://l.example.test/$id", "creativeId": "cr-$id"}"""

    @Test
    fun qumengPlacementUploadsTheQumengAdsMaterial() {
        input("{${placement("qm1", "qumeng", "Qumeng", 70, material("qm1"))}}")
        val record = play("qm1")
        assertMaterial(record, "qm1", "QUMENG")
        assertEquals("描述 qm1", record.getString("description"))
        assertEquals("https://i.example.test/qm1.png", record.getString("mainImageUrl"))
        assertEquals("https://i.example.test/qm1.png", JSONArray(record.getString("imageUrlListJson")).getString(0))
        assertEquals("https://l.example.test/qm1", record.getString("landingPageUrl"))
        assertEquals("cr-qm1", record.getString("creativeId"))
        assertEquals(12.5, record.getDouble("ecpm"), 0.0)
    }

    @Test
    fun tanxPlacementUploadsTheTanxAdsMaterial() {
        input("{${placement("tx1", "tanx", "Tanx", 71, material("tx1"))}}")
        val record = play("tx1")
        assertMaterial(record, "tx1", "TANX")
        assertEquals("立即下载", record.getString("ctaText"))
        assertEquals("https://l.example.test/tx1", record.getString("landingPageUrl"))
    }

    @Test
    fun kuaishouPlacementUploadsTheKuaishouAdsMaterial() {
        input("{${placement("ks1", "ks", "Kuaishou", 28, material("ks1"))}}")
        val record = play("ks1")
        assertMaterial(record, "ks1", "KUAISHOU")
        assertEquals("立即下载", record.getString("ctaText"))
        assertEquals("https://l.example.test/ks1", record.getString("landingPageUrl"))
    }

    @Test
    fun gdtPlacementUploadsTheGdtAdsMaterial() {
        input("{${placement("gdt1", "gdt", "Tencent Ads", 8, material("gdt1"))}}")
        val record = play("gdt1")
        assertMaterial(record, "gdt1", "GDT_REFLECT")
        assertEquals("描述 gdt1", record.getString("description"))
        assertEquals("立即下载", record.getString("ctaText"))
        assertEquals("https://i.example.test/gdt1.png", record.getString("mainImageUrl"))
    }

    @Test
    fun adxPlacementUploadsTheAdxAdsMaterial() {
        input("{${placement("adx1", "adx", "ADX", 66, material("adx1"))}}")
        val record = play("adx1")
        assertMaterial(record, "adx1", "ADX")
        assertEquals("https://i.example.test/adx1.png", record.getString("mainImageUrl"))
        assertEquals("cr-adx1", record.getString("creativeId"))
    }

    @Test
    fun baiduPlacementUploadsItsIdsAndEcpm() {
        input("{${placement("bd1", "baidu", "Baidu", 22, """{"requestId": "req-bd1", "ecpm": "380"}""")}}")
        val record = play("bd1")
        assertEquals("uuid-bd1", record.getString("lifecycleUuid"))
        assertEquals("BAIDU", record.getString("extractSource"))
        assertTrue(record.getString("rawJson").contains("baidu_request_id=req-bd1|ecpmLevel=380"))
    }

    @Test
    fun downloadStartAndFinishReachDartWithThePlacementId() {
        input("{${placement("dl1", "ks", "Kuaishou", 28, material("dl1"), """, "download": [
            {"callback": "start", "totalBytes": 4096, "currBytes": 0, "fileName": "dl1.apk", "appName": "App"},
            {"callback": "finish", "totalBytes": 4096, "fileName": "dl1.apk", "appName": "App"}]""")}}")
        play("dl1")
        val downloads = dart.lines.filter { it.kind == "invoke" && it.name == "DownloadCall" }.map { it.value as Map<*, *> }
        assertEquals(listOf("downloadStart", "downloadFinished"), downloads.map { it["callbackName"] })
        assertEquals(listOf("dl1", "dl1"), downloads.map { it["placementId"] })
        assertEquals(listOf(4096L, 4096L), downloads.map { it["totalBytes"] })
        assertEquals("dl1.apk", downloads[1]["fileName"])
    }

    @Test
    fun placementOfANetworkNoExtractorTakesUploadsTheAnyThinkMetadataAlone() {
        input("{${placement("mt1", "mintegral", "Mintegral", 6, material("mt1"))}}")
        val record = play("mt1")
        assertEquals("uuid-mt1", record.getString("lifecycleUuid"))
        assertEquals("Mintegral", record.getString("networkName"))
        assertEquals(6, record.getInt("networkFirmId"))
        assertEquals("np-mt1", record.getString("networkPlacementId"))
        assertFalse(record.has("title"))
        assertFalse(record.has("extractSource"))
    }

    @Test
    fun anyThinksOwnMaterialComesFirstAndTheNetworkAdFillsTheRest() {
        input("{${placement("mix1", "qumeng", "Qumeng", 70, material("mix1"),
            """, "atMaterial": {"title": "AT 标题", "iconUrl": "https://i.example.test/at-icon.png", "appName": "AT App", "videoDuration": 15.5}""")}}")
        val record = play("mix1")
        assertEquals("AT 标题", record.getString("title"))
        assertEquals("https://i.example.test/at-icon.png", record.getString("iconUrl"))
        assertEquals("AT App", record.getString("appName"))
        assertEquals(15500L, record.getLong("videoDurationMs"))
        assertEquals("描述 mix1", record.getString("description"))
        assertEquals("QUMENG", record.getString("extractSource"))
    }

    @Test
    fun lifecycleUuidBelongsOnlyToTheShowWhoseCustomExtNamesIt() {
        input("{${placement("lc1", "qumeng", "Qumeng", 70, material("lc1"))}, ${placement("lc2", "qumeng", "Qumeng", 70, material("lc2"))}}")
        assertEquals("uuid-lc1", play("lc1").getString("lifecycleUuid"))
        assertFalse(play("lc2", ext = "uuid-lc2").has("lifecycleUuid"))
    }

    companion object {
        const val CHANNEL = "anythink_sdk"
        const val UPLOAD = "/wealth/ad-material/upload"
    }
}
