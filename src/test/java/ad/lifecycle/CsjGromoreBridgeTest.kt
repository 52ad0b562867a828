/*
 * Robolectric tests that drive the CSJ/GroMore bridge from a simulated Dart side. Ads are scripted
 * per code id in a JSON file named by the magic.ad.input property, and reports land on a local
 * ApiServer. Each test calls methods on magic_app/csj, then checks the events on
 * magic_app/csj_events, the calls back to Dart and the requests the server received. The script
 * covers a full play with a click, a download and a failed source (r1), a skip, a video error, a
 * load error and a splash.
 */
package ad.lifecycle

import com.example.magic_app.start.DartSide
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.ApiServer

/** CSJ/GroMore on magic_app/csj and magic_app/csj_events, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class CsjGromoreBridgeTest {
    private val ch = "magic_app/csj"
    private val ev = "magic_app/csj_events"
    private val dart = DartSide(System.out)
    private val server = ApiServer(0)

    @Before
    fun launch() {
        val input = File.createTempFile("csj-ad", ".json").apply { deleteOnExit() }
        input.writeText(
            """{"csj": {
              "r1": {"ecpm": "1530", "networkName": "pangle", "networkPlacementId": "rit-7", "requestId": "req-1",
                     "transId": "tr-1", "title": "Blue Lake", "appName": "Lake", "click": true,
                     "download": [{"callback": "start", "totalBytes": 2048, "fileName": "lake.apk"},
                                  {"callback": "finish", "totalBytes": 2048, "fileName": "lake.apk"},
                                  {"callback": "installed", "fileName": "lake.apk"}],
                     "loadInfos": [{"networkName": "gdt", "networkPlacementId": "g-1", "adType": "7",
                                    "loadError": {"code": 40001, "msg": "no fill"}}]},
              "skip": {"ecpm": "900", "networkName": "ks", "skip": true},
              "broken": {"ecpm": "900", "networkName": "ks", "videoError": true},
              "bad": {"loadError": {"code": 40020, "msg": "slot closed"}},
              "s1": {"ecpm": "800", "networkName": "pangle", "title": "Splash"}}}""",
        )
        // The script path is set before the Dart side launches.
        System.setProperty("magic.ad.input", input.path)
        dart.launch()
        // The API base and auth token are stored as Dart prefs before initSdk, and the event
        // channel is listened to before any ad is started.
        dart.pref("magic_api_base", server.url())
        dart.pref("magic_auth_token", "t")
        dart.listen(ev)
        // Every test begins with the SDK initialized under app id 5001, and that initSdk call must
        // answer with a reply, not an error.
        assertEquals("reply", dart.call(ch, "initSdk", mapOf("appId" to "5001"))!!.kind)
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * The lifecycle seed a start call carries: its uuid, plus the test server's url as the API
     * base.
     */
    private fun seed(uuid: String) = mapOf("uuid" to uuid, "apiBase" to server.url())

    @Suppress("UNCHECKED_CAST")
    private fun events() = dart.of("event", ev).map { it.value as Map<String, Any?> }

    private fun names() = events().map { it["event"] }

    /** Lets the main looper run until [done] holds (the reports go out on other threads). */
    private fun waitFor(ms: Long = 4000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) dart.waitMs(50)
        assertTrue(done())
    }

    /**
     * Every lifecycle-log report the server received, parsed as JSON.
     */
    private fun logs() = server.received("/wealth/ad/lifecycle-log/create").map { JSONObject(it.body) }

    @Test
    fun startRewardedPlaysTheAdAndReportsIt() {
        // The extra map is serialized onto the events: {taskId: 7} comes back as the extraJson
        // string {"taskId":7}.
        dart.call(ch, "startRewarded", mapOf("codeId" to "r1", "lifecycleUuid" to "u1", "lifecycleSeed" to seed("u1"), "extra" to mapOf("taskId" to 7)))
        waitFor { "closed" in names() }
        assertEquals(listOf("loaded", "displayStart", "clicked", "rewardGranted", "displayEnd", "closed"), names())
        val closed = events().last()
        assertEquals("1530", closed["ecpm"])
        // ecpmYuan is ecpm divided by 100, so 1530 gives 15.3.
        assertEquals("15.3", closed["ecpmYuan"])
        assertEquals("pangle", closed["adnName"])
        assertEquals("{\"taskId\":7}", closed["extraJson"])
        // In the order above, events()[3] is rewardGranted, which carries the script's transId.
        assertEquals("tr-1", events()[3]["transId"])
        // The bridge also invokes patchLifecycleLog on the Dart side, carrying the uuid and ecpm.
        val patch = dart.of("invoke", ch).first { it.name == "patchLifecycleLog" }.value as Map<*, *>
        assertEquals("u1", patch["uuid"])
        assertEquals("1530", patch["ecpm"])
        // Waits until reports include both an installed download status and a close time. The
        // script's finish callback must appear as the finished status, together with the app name
        // Lake.
        waitFor { logs().any { it.optString("adDownloadStatus") == "installed" } && logs().any { it.has("adCloseTime") } }
        assertTrue(logs().all { it.optString("uuid") == "u1" })
        assertTrue(logs().any { it.optString("rewardArrivedTime").isNotEmpty() && it.optString("transId") == "tr-1" })
        assertTrue(logs().any { it.optString("adDownloadStatus") == "finished" && it.optString("adDownloadAppName") == "Lake" })
        // The source-event batch lists the gdt load failure (40001) first and the winning source
        // with ecpm 1530 second.
        waitFor { server.received("/wealth/ad/source-event-log/batch-create").isNotEmpty() }
        val batch = JSONObject(server.received("/wealth/ad/source-event-log/batch-create")[0].body).getJSONArray("events")
        assertEquals("onAdSourceLoadFail", batch.getJSONObject(0).getString("eventType"))
        assertEquals("40001", batch.getJSONObject(0).getString("errorCode"))
        assertEquals("1530", batch.getJSONObject(1).getString("ecpm"))
    }

    @Test
    fun anAdStartedSoonAfterACloseKeepsItsOwnUuid() {
        dart.call(ch, "startRewarded", mapOf("codeId" to "r1", "lifecycleSeed" to seed("u1")))
        waitFor { "closed" in names() }
        // The first ad's close clears its uuid 3 s later, while the second ad plays.
        dart.waitMs(2500)
        dart.call(ch, "startRewarded", mapOf("codeId" to "r1", "lifecycleSeed" to seed("u2")))
        waitFor { names().count { it == "closed" } == 2 }
        // Only patches carrying u2 are kept, and they must be exactly these five events, in order.
        val patches = dart.of("invoke", ch).map { it.value as Map<*, *> }.filter { it["uuid"] == "u2" }
        assertEquals(listOf("loaded", "displayStart", "rewardGranted", "displayEnd", "closed"), patches.map { it["event"] })
    }

    @Test
    fun preloadedAdShowsOnceThenCacheExpired() {
        dart.call(ch, "preloadRewarded", mapOf("codeId" to "r1", "extra" to mapOf("k" to "v")))
        waitFor { "loaded" in names() }
        // After preloading, the ad stays cached under its code id until it is shown.
        assertEquals(true, dart.call(ch, "hasCachedRewarded", mapOf("codeId" to "r1"))!!.value)
        assertEquals("reply", dart.call(ch, "showPreloadedRewarded", mapOf("codeId" to "r1"))!!.kind)
        waitFor { "closed" in names() }
        assertEquals("{\"k\":\"v\"}", events().last()["extraJson"])
        // A cached ad serves a single show. A second show answers with a cache expired message and
        // emits failedToLoad.
        val again = dart.call(ch, "showPreloadedRewarded", mapOf("codeId" to "r1"))!!
        assertEquals("cache expired", (again.value as Map<*, *>)["message"])
        assertEquals("failedToLoad", names().last())
    }

    @Test
    fun discardedCacheIsNoLongerShown() {
        dart.call(ch, "preloadRewarded", mapOf("codeId" to "r1"))
        dart.call(ch, "preloadRewarded", mapOf("codeId" to "s1"))
        waitFor { names().count { it == "loaded" } == 2 }
        // Discarding one code id leaves the others cached, and discardAllCachedRewarded then
        // empties the rest.
        dart.call(ch, "discardCachedRewarded", mapOf("codeId" to "r1"))
        assertEquals(false, dart.call(ch, "hasCachedRewarded", mapOf("codeId" to "r1"))!!.value)
        assertEquals(true, dart.call(ch, "hasCachedRewarded", mapOf("codeId" to "s1"))!!.value)
        dart.call(ch, "discardAllCachedRewarded", null)
        assertEquals(false, dart.call(ch, "hasCachedRewarded", mapOf("codeId" to "s1"))!!.value)
    }

    @Test
    fun splashShowsInTheActivityAndCloses() {
        dart.call(ch, "showSplashAd", mapOf("codeId" to "s1", "lifecycleSeed" to seed("u2")))
        waitFor { "splashClosed" in names() }
        // A splash emits only splashShown and splashClosed, and its last report carries a
        // countdown-over time and ecpm 800.
        assertEquals(listOf("splashShown", "splashClosed"), names())
        assertEquals("800", events()[0]["ecpm"])
        waitFor { logs().any { it.optString("splashCountDownOverTime").isNotEmpty() } }
        assertEquals("800", logs().last().optString("ecpm"))
    }

    @Test
    fun mediationStartAndBridgeInfo() {
        assertEquals("reply", dart.call(ch, "ensureMediationStarted", null)!!.kind)
        val info = dart.call(ch, "getBridgeInfo", null)!!.value as Map<*, *>
        assertEquals("csj", info["bridge"])
        // The csj bridge lists ten methods, showSplashAd among them; adding or removing one
        // changes this count.
        assertEquals(10, (info["supportedMethods"] as List<*>).size)
        assertTrue("showSplashAd" in (info["supportedMethods"] as List<*>))
    }

    @Test
    fun failuresEndInTheirEvents() {
        // A blank code id is rejected at once with an ARG error, and an empty app id makes initSdk
        // answer with an error.
        val empty = dart.call(ch, "startRewarded", mapOf("codeId" to " "))!!
        assertEquals("ARG", (empty.value as Map<*, *>)["code"])
        assertEquals("error", dart.call(ch, "initSdk", mapOf("appId" to ""))!!.kind)
        dart.call(ch, "startRewarded", mapOf("codeId" to "bad"))
        waitFor { "failedToLoad" in names() }
        // A scripted load error is formatted as load failed(code): msg.
        assertEquals("load failed(40020): slot closed", events().last()["error"])
    }

    @Test
    fun skipAndVideoErrorGiveNoReward() {
        dart.call(ch, "startRewarded", mapOf("codeId" to "skip"))
        waitFor { "closed" in names() }
        // A skip goes from displayStart straight to closed, with no reward.
        assertEquals(listOf("loaded", "displayStart", "skipped", "closed"), names())
        dart.call(ch, "startRewarded", mapOf("codeId" to "broken"))
        waitFor { names().count { it == "closed" } == 2 }
        // A video error emits failedToPlay and still closes the ad, and neither of the two ads
        // grants a reward.
        assertTrue("failedToPlay" in names())
        assertFalse("rewardGranted" in names())
        // With no extra passed, the events carry no extraJson.
        assertNull(events().first()["extraJson"])
    }
}
