/*
 * Drives the overlay plugin on channel magic_float_overlay the way Dart would, through DartSide,
 * which launches MainActivity before each test and records every reply, invoke and intent as a
 * line. Tests send show or updateSnapshot with a JSON snapshot, then find the bubble among the
 * WindowManager's views, tap it, and advance the main looper's clock to check timed behaviour.
 * runFor idles the looper first and then calls settle, so work posted by timers, and any Activity
 * that work starts, is handled before the assertions. Invokes are read back from the recorded
 * lines in the order they came.
 */
package syberia

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerImpl
import android.widget.TextView
import com.example.magic_app.R
import com.example.magic_app.start.DartSide
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating task bubble on magic_float_overlay, as MainActivity registers the plugin. */
@RunWith(RobolectricTestRunner::class)
class SybeRiaOverlayPluginTest {
    private val dart = DartSide(System.out)

    @Before
    fun launch() {
        dart.launch()
    }

    /**
     * Returns the reply line, or null if the plugin has not answered by the time settle ends.
     */
    private fun call(method: String, args: Any? = null) = dart.call(CH, method, args)

    private fun show(json: String) {
        ShadowSettings.setCanDrawOverlays(true)
        // Permission is granted first; the kind "reply", rather than "error" or "notImplemented",
        // confirms that the snapshot was accepted.
        assertEquals("reply", call("show", DartSide.parse(json))!!.kind)
    }

    /** The bubble's window root, if one is added to the WindowManager. */
    private fun bubble(): View? {
        val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE) as WindowManagerImpl
        // singleOrNull gives null when no window holds btnCircle or more than one does, so tests
        // read null as "no bubble shown".
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views.singleOrNull { it.findViewById<View>(R.id.btnCircle) != null }
    }

    private fun <T : View> view(id: Int): T = bubble()!!.findViewById(id)

    private fun text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The names of the calls the plugin made into Dart on this channel.
     */
    private fun invokes() = dart.of("invoke", CH).map { it.name }

    private fun runFor(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        dart.settle()
    }

    @Test
    fun checkPermissionAnswersWhatAndroidSaysAndShowNeedsIt() {
        // Robolectric starts without overlay permission, so the answer is denied, and the show
        // that follows adds no window.
        assertEquals("denied", call("checkPermission")!!.value)
        call("show", DartSide.parse(ONE))
        assertNull(bubble())
        dart.grantOverlay()
        assertEquals("granted", call("checkPermission")!!.value)
    }

    @Test
    fun showDrawsSeveralItemsAsCanWatchWithBadgeAndOneItemByItsShortTitle() {
        show(TWO)
        // Two items show the generic label, with the item count in the badge.
        assertEquals("可看", text(R.id.tvMainText))
        assertEquals("2", text(R.id.tvBadge))
        assertEquals(View.VISIBLE, view<View>(R.id.tvBadge).visibility)

        show(ONE)
        // The expected label is the first four characters of shortTitle, and with one item the
        // badge is hidden.
        assertEquals("每日签到", text(R.id.tvMainText))
        assertEquals(View.GONE, view<View>(R.id.tvBadge).visibility)
    }

    @Test
    fun tapOnSeveralItemsExpandsTheListAndCollapsesAfterThreeSeconds() {
        show(TWO)
        view<View>(R.id.btnCircle).performClick()
        // settle lets the work posted by the click run, so the invoke is recorded before the
        // assertions.
        dart.settle()
        assertEquals(View.VISIBLE, view<View>(R.id.panelList).visibility)
        assertEquals(listOf("expand"), invokes())

        // 3000 ms of looper time with no further touch collapses the list and reports collapse.
        runFor(3000)
        assertEquals(View.GONE, view<View>(R.id.panelList).visibility)
        assertEquals(listOf("expand", "collapse"), invokes())
    }

    @Test
    fun tapOnOneItemSendsTaskTapWithItsTaskId() {
        show(ONE)
        view<View>(R.id.btnCircle).performClick()
        dart.settle()
        val tap = dart.of("invoke", CH).single()
        assertEquals("taskTap", tap.name)
        // ONE gives taskId as the string "8.0", and the plugin must send it on as the integer 8.
        assertEquals(8, (tap.value as Map<*, *>)["taskId"])
    }

    @Test
    fun allCoolingShowsTheCountdownTickingEachSecond() {
        show(TWO)
        assertEquals("reply", call("updateSnapshot", DartSide.parse(COOLING))!!.kind)
        // remainMs 125000 is 125 s, shown as minutes and seconds: 2:05; each second of looper time
        // takes one off.
        assertEquals("2:05", text(R.id.tvMainText))
        runFor(1000)
        assertEquals("2:04", text(R.id.tvMainText))
        runFor(1000)
        assertEquals("2:03", text(R.id.tvMainText))
    }

    @Test
    fun dismissRemovesTheBubble() {
        show(TWO)
        call("dismiss")
        assertNull(bubble())
    }

    @Test
    fun snapshotThatIsNotJsonAnswersAnErrorAndShowsNothingNew() {
        show(TWO)
        val before = bubble()
        // Malformed JSON passed as a raw String gets an error reply from both methods, while the
        // same bubble view stays with the label from TWO.
        assertEquals("error", call("show", "{not json")!!.kind)
        assertEquals("error", call("updateSnapshot", "[1,")!!.kind)
        assertSame(before, bubble())
        assertEquals("可看", text(R.id.tvMainText))
    }

    @Test
    fun requestPermissionOpensOverlaySettingsAndAnswersOnReturn() {
        // No reply comes yet, because the plugin waits for the user to return from settings.
        // DartSide cannot resolve that settings screen to an Activity class, so it records it as
        // an intent line with its action and data.
        assertNull(call("requestPermission"))
        val opened = dart.of("intent", null).single()
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", opened.name)
        assertEquals("package:com.example.magic_app", opened.value)

        dart.grantOverlay()
        // The pending result is answered once MainActivity resumes with permission.
        assertEquals("granted", dart.of("reply", CH).single().value)
        // Once granted, the answer comes at once.
        assertEquals("granted", call("requestPermission")!!.value)
    }

    @Test
    fun expandedListShowsFiveRowsMoreAndCloseWhichDismisses() {
        show(SEVEN)
        view<View>(R.id.btnCircle).performClick()
        val list = view<ViewGroup>(R.id.panelList)
        // Seven items give seven children: five task rows, the "更多" row at index 5 and the close
        // row at index 6.
        assertEquals(7, list.childCount)
        assertEquals("更多", (list.getChildAt(5) as TextView).text)

        // Two seconds in is inside the 3 s window, and 2000 + 2000 then passes the first deadline
        // of 3000 ms.
        runFor(2000)
        list.getChildAt(0).performClick()
        runFor(2000)
        // The row tap restarted the 3 s timer: still open.
        assertEquals(View.VISIBLE, list.visibility)
        // The close row at index 6 sends dismissTap and removes the bubble once the timers run; no
        // collapse is reported along the way.
        list.getChildAt(6).performClick()
        runFor(3000)
        assertNull(bubble())
        assertEquals(listOf("expand", "taskTap", "dismissTap"), invokes())
    }

    @Test
    fun doneTapsReachCustomerServiceOnlyWithUnreadMessages() {
        show("""{"primary":{"state":"DONE"},"csUnread":false}""")
        view<View>(R.id.btnCircle).performClick()
        dart.settle()
        // In the DONE state without unread messages, a tap sends nothing and only a long press
        // reaches customer service.
        assertEquals(emptyList<String>(), invokes())
        view<View>(R.id.btnCircle).performLongClick()
        dart.settle()
        assertEquals(listOf("csTap"), invokes())

        show("""{"primary":{"state":"DONE"},"csUnread":true}""")
        // With unread messages the red dot shows, and a plain tap sends csTap as well.
        assertEquals(View.VISIBLE, view<View>(R.id.viewRedDot).visibility)
        view<View>(R.id.btnCircle).performClick()
        dart.settle()
        assertEquals(listOf("csTap", "csTap"), invokes())
    }

    private companion object {
        const val CH = "magic_float_overlay"
        /**
         * TWO holds an ad-watching item and a plain task, both clickable and neither cooling down.
         */
        const val TWO = """{"primary":{"state":"CLICKABLE"},"items":[
            {"taskId":7,"title":"看视频","clickable":true,"actionType":"NATIVE_WATCH_AD"},
            {"taskId":8,"title":"每日签到任务","clickable":true}]}"""
        const val ONE = """{"primary":{"state":"CLICKABLE"},"items":[{"taskId":"8.0","shortTitle":"每日签到任务","clickable":true}]}"""
        const val COOLING = """{"primary":{"state":"ALL_COOLING","remainMs":125000},"items":[
            {"taskId":7,"title":"看视频","cooldownRemainMs":125000}]}"""
        /**
         * SEVEN is built with joinToString when the class loads, so it cannot be const; tasks 1 to
         * 7 are titled 任务1 to 任务7.
         */
        val SEVEN = """{"primary":{"state":"CLICKABLE"},"items":[""" +
            (1..7).joinToString(",") { """{"taskId":$it,"title":"任务$it","clickable":true}""" } + "]}"
    }
}
