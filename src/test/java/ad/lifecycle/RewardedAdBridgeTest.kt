/*
 * Robolectric tests that drive the Kuaishou, Baidu and GDT rewarded bridge from a simulated Dart
 * side. Ads are scripted per platform and code id in a JSON file named by magic.ad.input. Each
 * test starts an ad on magic_app/adn and checks the events that arrive on magic_app/adn_events.
 * For a full play it also checks which ad Activity was opened and finished.
 */
package ad.lifecycle

import com.example.magic_app.start.DartSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Kuaishou, Baidu and GDT on magic_app/adn and magic_app/adn_events, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
class RewardedAdBridgeTest {
    private val ch = "magic_app/adn"
    private val ev = "magic_app/adn_events"
    private val dart = DartSide(System.out)

    @Before
    fun launch() {
        val input = File.createTempFile("adn-input", ".json").apply { deleteOnExit() }
        // ecpm is a number for ks and gdt and a string for baidu, and all three must come out as
        // the string ecpmCent.
        input.writeText(
            """{"ks": {"9001": {"ecpm": 1500, "transId": "ks-t1", "title": "Coin Park", "imageUrl": "https://cdn.test/k.jpg"},
                       "9002": {"ecpm": 700, "transId": "ks-t2", "videoError": {"code": 3}}},
                "baidu": {"bd-1": {"ecpm": "820", "transId": "bd-t1", "title": "Good Buy"}},
                "gdt": {"g-1": {"ecpm": 2300, "requestId": "g-req", "transId": "g-t1", "click": true},
                        "g-bad": {"loadError": {"code": 4011, "msg": "slot closed"}}}}""",
        )
        System.setProperty("magic.ad.input", input.path)
        dart.launch()
        dart.listen(ev)
    }

    @Suppress("UNCHECKED_CAST")
    private fun events() = dart.of("event", ev).map { it.value as Map<String, Any?> }

    private fun names() = events().map { it["event"] }

    private fun event(name: String) = events().first { it["event"] == name }

    /** Lets the main looper run until an event named [last] has come (the first ad page start is slow). */
    private fun start(args: Map<String, Any>, last: String) {
        // The start call must answer with a reply, not an error. The loop then polls in 100 ms
        // steps for up to 15 s and waits 300 ms more for events that follow. A timeout is not
        // asserted here and is left to the caller's checks.
        assertEquals("reply", dart.call(ch, "startRewarded", args)!!.kind)
        val end = System.currentTimeMillis() + 15000
        while (last !in names() && System.currentTimeMillis() < end) dart.waitMs(100)
        dart.waitMs(300)
    }

    private fun assertPlayed(ecpm: String, transId: String, page: String) {
        // The event names serve as the failure message, so a missing event shows what did arrive.
        assertTrue(names().toString(), names().containsAll(listOf("loaded", "displayStart", "rewardGranted", "closed")))
        assertEquals(ecpm, event("loaded")["ecpmCent"])
        assertEquals(ecpm, event("displayStart")["ecpmCent"])
        assertEquals(transId, event("rewardGranted")["transId"])
        assertEquals("closed", names().last())
        // Exactly one Activity, the platform's reward page, must have been both started and
        // finished.
        assertEquals(listOf(page), dart.of("activity", null).map { it.name })
        assertEquals(listOf(page), dart.of("finished", null).map { it.name })
    }

    @Test
    fun ksRewardedPlaysThroughAndCarriesTheRequestExtra() {
        // Spaces and mixed case in " KS_video " must still select Kuaishou, whose events report
        // adnName ks.
        start(mapOf("platform" to " KS_video ", "codeId" to "9001", "lifecycleUuid" to "L1", "extra" to mapOf("taskId" to 7)), "closed")
        assertPlayed("1500", "ks-t1", "com.kwad.sdk.api.proxy.app.KsRewardVideoActivity")
        assertEquals(listOf("loaded", "displayStart", "rewardGranted", "displayEnd", "closed"), names())
        // Every event carries the request's extra as JSON and the lifecycle uuid L1.
        assertTrue(events().all { it["extraJson"] == "{\"taskId\":7}" && it["lifecycleUuid"] == "L1" && it["adnName"] == "ks" })
    }

    @Test
    fun baiduRewardedPlaysThrough() {
        start(mapOf("platform" to "baidu", "codeId" to "bd-1"), "closed")
        assertPlayed("820", "bd-t1", "com.baidu.mobads.sdk.api.MobRewardVideoActivity")
        assertEquals("820", event("closed")["ecpmCent"])
    }

    @Test
    fun tencentRewardedPlaysThrough() {
        // The platform name adnet must select GDT, as the checked reward page shows, and
        // rewardGranted also carries the script's requestId.
        start(mapOf("platform" to "adnet", "codeId" to "g-1"), "closed")
        assertPlayed("2300", "g-t1", "com.qq.e.ads.RewardvideoPortraitADActivity")
        assertEquals("g-req", event("rewardGranted")["requestId"])
        assertTrue("clicked" in names())
    }

    @Test
    fun savedAppIdStartsTheSdk() {
        // The first drain empties the log, so the second drain holds only entries written after
        // it.
        dart.call("magic_app/native", "drainLogs", null)
        // Saving the app id under the platform name tencent is what the GDT start then logs as its
        // appId.
        assertEquals("reply", dart.call(ch, "saveAdPlatformAppId", mapOf("platform" to "tencent", "appId" to "1200777"))!!.kind)
        dart.call(ch, "ensureTencentSdkStarted", null)
        dart.waitMs(300)
        assertEquals("ensureTencentSdkStarted", dart.of("reply", ch).last().name)
        @Suppress("UNCHECKED_CAST")
        val logs = dart.call("magic_app/native", "drainLogs", null)!!.value as List<Map<String, Any?>>
        assertTrue(logs.any { it["message"] == "GDT onStartSuccess appId=1200777" })
    }

    @Test
    fun unknownPlatformAnswersArgAndFailsTheLoad() {
        // An unknown platform answers the call with an ARG error and also emits failedToLoad
        // naming the platform.
        val reply = dart.call(ch, "startRewarded", mapOf("platform" to "vivo", "codeId" to "1"))!!
        assertEquals("error", reply.kind)
        assertEquals("ARG", (reply.value as Map<*, *>)["code"])
        assertEquals("unsupported platform: vivo", event("failedToLoad")["error"])
    }

    @Test
    fun nonNumericKsCodeIdFailsTheLoad() {
        // Kuaishou code ids must be numeric, so abc fails the load before any other event.
        start(mapOf("platform" to "ks", "codeId" to "abc"), "failedToLoad")
        assertEquals(listOf("failedToLoad"), names())
        assertEquals("invalid ks posId", event("failedToLoad")["error"])
    }

    @Test
    fun loadFailureInTheInputFailsTheLoad() {
        // A scripted load error emits only failedToLoad with the script's message, and no ad
        // Activity opens.
        start(mapOf("platform" to "gdt", "codeId" to "g-bad"), "failedToLoad")
        assertEquals(listOf("failedToLoad"), names())
        assertEquals("slot closed", event("failedToLoad")["error"])
        assertTrue(dart.of("activity", null).isEmpty())
    }

    @Test
    fun bridgeInfoListsTheMethods() {
        val info = dart.call(ch, "getBridgeInfo", null)!!.value as Map<*, *>
        assertEquals("adn", info["bridge"])
        // The method list is compared in order, so adding or reordering a method changes this
        // test.
        assertEquals(
            listOf("startRewarded", "saveAdPlatformAppId", "ensureKsSdkStarted", "ensureBaiduSdkStarted", "ensureTencentSdkStarted", "getBridgeInfo"),
            info["supportedMethods"],
        )
    }

    @Test
    fun ksPlayErrorAfterDisplayFailsThePlayBeforeClose() {
        // Script error code 3 becomes failedToPlay after displayStart, and closed still comes
        // last.
        start(mapOf("platform" to "ks", "codeId" to "9002"), "closed")
        assertEquals(listOf("loaded", "displayStart", "failedToPlay", "closed"), names())
        assertEquals("ks play error 3", event("failedToPlay")["error"])
    }
}
