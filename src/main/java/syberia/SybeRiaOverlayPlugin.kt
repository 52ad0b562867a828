/*
 * Shows a floating task bubble over the Flutter app when asked on the "magic_float_overlay"
 * channel, and reports taps back over the same channel. The JSON snapshot sent with "show" or
 * "updateSnapshot" is kept in memory. updateView reads it to choose the bubble's size, icon, text,
 * badge and rotating ring, and to fill an expandable panel of task tiles. A one-second handler
 * loop lowers the snapshot's remaining times in place. expandState is shared by the click
 * handlers, the auto-collapse timer and updateView, and all of them run on the main looper.
 */
package syberia

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.example.magic_app.R

import g7.a_2

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import j7.b_2

import k7.g_2

import l7.c

import org.json.JSONObject

/**
 * Implements both the engine and activity lifecycles: the application context serves permission
 * checks and pixel sizing, while the current activity is needed to build the overlay and to move
 * its task forward.
 */
class SybeRiaOverlayPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Set only in onAttachedToEngine; sendEvent and onDetachedFromEngine read it, so they must not
     * run before attachment.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context; when it is null, dpToPx falls back to a density of 3.
     */
    private var context: Context? = null
    /**
     * Null between a detach and the next attach, during which showOverlay and bringToFront do
     * nothing and requestPermission answers "denied".
     */
    private var activity: Activity? = null

    /**
     * Replaced as a whole on each "show" or "updateSnapshot". Between updates, advanceCountdown
     * edits it in place, so countdowns keep moving locally until the next payload.
     */
    private var snapshot: JSONObject? = null

    // 0 = collapsed, 1 = task list expanded
    private var expandState = 0

    /**
     * The null check in updateView uses this field so that repeated redraws do not stack several
     * animators on the ring.
     */
    private var rotateAnimator: ObjectAnimator? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Kept as a single instance so that removeCallbacks can cancel a collapse that is still
     * pending.
     */
    private val collapseRunnable = Runnable { collapse() }

    // Ticks the countdowns once per second
    private val countdownTask = object : Runnable {
        override fun run() {
            // Redraws only in the all-cooling state, where the bubble text and the cooling tiles
            // show the remaining times. In other states the ticks change the data silently.
            val changed = advanceCountdown()
            if (changed && snapshot?.optJSONObject("primary")?.optString("state") == "ALL_COOLING") {
                refreshSnapshot()
            }
            // Reschedules itself, so the loop keeps running until stopCountdown removes it from
            // the handler.
            mainHandler.postDelayed(this, 1000)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "magic_float_overlay")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removes the self-rescheduling tick so that it no longer fires after the engine detaches.
        stopCountdown()
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * During a configuration change, calls that need an activity are skipped until
     * onReattachedToActivityForConfigChanges sets it again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "checkPermission" -> result.success(if (hasOverlayPermission()) "granted" else "denied")
            "requestPermission" -> requestPermission(result)
            "show" -> {
                // A fresh "show" always starts collapsed, whatever the panel state was before.
                snapshot = call.arguments.toJsonObject()
                expandState = 0
                showOverlay()
                result.success(null)
            }
            "updateSnapshot" -> {
                snapshot = call.arguments.toJsonObject()
                // If a_2.a.d returns true for the tag, the existing view is redrawn; otherwise the
                // overlay is built again from scratch.
                if (a_2.a.d("magic_task_float")) {
                    refreshSnapshot()
                } else {
                    showOverlay()
                }
                result.success(null)
            }
            "dismiss" -> {
                // Does the same teardown as onCloseClick, but sends no event back to Dart.
                expandState = 0
                mainHandler.removeCallbacks(collapseRunnable)
                stopCountdown()
                rotateAnimator?.cancel()
                a_2.a.a("magic_task_float", true)
                result.success(null)
            }
            "bringToFront" -> {
                bringToFront()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    private fun hasOverlayPermission(): Boolean {
        val ctx = context ?: return false
        // Any exception from c.a counts as no permission, as does a missing context.
        return runCatching { c.a(ctx) }.getOrDefault(false)
    }

    private fun requestPermission(result: Result) {
        val act = activity
        if (act == null) {
            result.success("denied"); return
        }
        runCatching {
            // PermissionCallback answers the result later. If c.f throws, onFailure answers
            // "denied" instead.
            c.f(act, PermissionCallback(result))
        }.onFailure {
            result.success("denied")
        }
    }

    /**
     * Returns silently when there is no activity or no permission; the "show" caller still
     * receives success(null).
     */
    private fun showOverlay() {
        val act = activity ?: return
        if (!hasOverlayPermission()) return
        // The new view gets its own ring, so the old animator is dropped and updateView creates a
        // fresh one.
        rotateAnimator?.cancel()
        rotateAnimator = null
        a_2.a.a("magic_task_float", true)
        // Vertical offset of 36% of the screen height; for example, a 2400 px high screen gives
        // 864 px.
        val offsetY = (act.resources.displayMetrics.heightPixels * 0.36).toInt()
        // The chain takes the layout, the gravity TOP|END with offsets -DP_12 and offsetY, and the
        // same tag that the other a_2.a calls use. Its inflate callback draws the new view from
        // the snapshot.
        a_2.a.e(act)
            .i(R.layout.magic_task_float) { view -> onFloatViewInflated(view) }
            .l(SHOW_ALL_TIME)
            .m(RESULT_HORIZONTAL)
            .k(false, false)
            .e(null)
            .g(act.javaClass)
            .h(Gravity.TOP or Gravity.END, -DP_12, offsetY)
            .j(Gravity.END)
            .n("magic_task_float")
            .f(true)
            .o()
        startCountdown()
    }

    private fun onFloatViewInflated(view: View) {
        updateView(view)
    }

    private fun refreshSnapshot() {
        // If a_2.a.c returns null for the tag, nothing is redrawn.
        val view = a_2.a.c("magic_task_float") ?: return
        updateView(view)
    }

    /**
     * Rebuilds the bubble and the panel from the current snapshot and expandState. It runs on
     * every redraw of the same root, so each step must be safe to repeat.
     */
    private fun updateView(root: View) {
        val data = snapshot ?: return
        // A missing "primary" object makes state default to "DONE", which gives the small blank
        // bubble.
        val primary = data.optJSONObject("primary") ?: JSONObject()
        val state = primary.optString("state", "DONE")
        val remainMs = primary.optLong("remainMs", 0L)
        val csUnread = data.optBoolean("csUnread", false)
        // Clickable items drive the bubble. Cooling items are those with a positive cooldown that
        // are not clickable.
        val items = getClickableItems()
        val coolingItems = getCoolingItems()

        val isDone = state == "DONE"
        val isAllCooling = state == "ALL_COOLING"

        val btnCircle = root.findViewById<View>(R.id.btnCircle)
        val tvIcon = root.findViewById<TextView>(R.id.tvIcon)
        val tvMainText = root.findViewById<TextView>(R.id.tvMainText)
        val tvBadge = root.findViewById<TextView>(R.id.tvBadge)
        val viewRedDot = root.findViewById<View>(R.id.viewRedDot)
        val tvCountdown = root.findViewById<View>(R.id.tvCountdown)
        val panelList = root.findViewById<LinearLayout>(R.id.panelList)

        (root as? LinearLayout)?.let {
            it.clipChildren = false
            it.clipToPadding = false
        }
        (btnCircle as? FrameLayout)?.let {
            it.clipChildren = false
            it.clipToPadding = false
        }

        val params = btnCircle.layoutParams
        // Four cases. DONE gives a blank 48dp circle. ALL_COOLING shows remainMs as m:ss. Exactly
        // one clickable item shows its short title of up to 4 characters. Any other case,
        // including zero clickable items, shows a fixed label.
        if (isDone) {
            params.width = dpToPx(48)
            params.height = dpToPx(48)
            btnCircle.setBackgroundResource(R.drawable.magic_float_circle_secondary)
            tvIcon.text = ""
            tvMainText.text = ""
        } else if (isAllCooling) {
            params.width = dpToPx(56)
            params.height = dpToPx(56)
            btnCircle.setBackgroundResource(R.drawable.magic_float_circle_purple)
            tvIcon.setTextColor(Color.parseColor("#5A3A6A"))
            tvIcon.text = "⌛"
            tvMainText.setTextColor(Color.parseColor("#5A3A6A"))
            tvMainText.text = formatCountdown(remainMs)
        } else if (items.size == 1) {
            val item = items[0]
            val isWatchAd = item.optString("actionType") == "NATIVE_WATCH_AD"
            params.width = dpToPx(56)
            params.height = dpToPx(56)
            btnCircle.setBackgroundResource(R.drawable.magic_float_circle)
            tvIcon.setTextColor(Color.WHITE)
            tvIcon.text = if (isWatchAd) "▶" else "›"
            tvMainText.setTextColor(Color.WHITE)
            tvMainText.text = getShortTitle(item, 4)
        } else {
            params.width = dpToPx(56)
            params.height = dpToPx(56)
            btnCircle.setBackgroundResource(R.drawable.magic_float_circle)
            tvIcon.setTextColor(Color.WHITE)
            tvIcon.text = "▶"
            tvMainText.setTextColor(Color.WHITE)
            tvMainText.text = "可看"
        }
        btnCircle.layoutParams = params
        // At density 3, a 56dp circle is 168 px, so the text gets (168 × 0.78) = 131 px of width.
        fitTextSize(tvMainText, params.width, 11f)

        viewRedDot.visibility = if (csUnread) View.VISIBLE else View.GONE

        // The count badge appears only when there are two or more clickable items outside the DONE
        // and ALL_COOLING states.
        if (!isDone && !isAllCooling && items.size >= 2) {
            tvBadge.visibility = View.VISIBLE
            tvBadge.text = items.size.toString()
        } else {
            tvBadge.visibility = View.GONE
        }

        // The ring turns a full 360° every 2.4 s at a constant speed while at least one clickable
        // item is shown. Otherwise it is stopped and reset to 0°.
        val shouldRotate = !isDone && !isAllCooling && items.isNotEmpty()
        tvCountdown.visibility = if (shouldRotate) View.VISIBLE else View.GONE
        if (shouldRotate) {
            if (rotateAnimator == null) {
                rotateAnimator = ObjectAnimator.ofFloat(tvCountdown, View.ROTATION, 0f, 360f).apply {
                    duration = 2400
                    interpolator = LinearInterpolator()
                    repeatCount = ObjectAnimator.INFINITE
                    start()
                }
            }
        } else {
            rotateAnimator?.cancel()
            rotateAnimator = null
            tvCountdown.rotation = 0f
        }

        // If the panel is expanded but has nothing to list, expandState drops back to 0 so that
        // the next tap expands instead of collapsing.
        val showList = expandState == 1 && (items.isNotEmpty() || (isAllCooling && coolingItems.isNotEmpty()))
        if (expandState == 1 && !showList) expandState = 0
        panelList.visibility = if (showList) View.VISIBLE else View.GONE

        if (showList) {
            // The panel is cleared first because updateView refills the same container on every
            // redraw.
            panelList.removeAllViews()
            // In ALL_COOLING the panel lists cooling items; otherwise it lists clickable ones. At
            // most five tiles are shown, so 7 items give 5 tiles, a more button and the close
            // button.
            val displayList = if (isAllCooling) coolingItems else items
            displayList.take(5).forEach { item ->
                panelList.addView(createItemView(panelList.context, item, isAllCooling))
            }
            if (displayList.size > 5) {
                panelList.addView(createMoreButton(panelList.context))
            }
            panelList.addView(createCloseButton(panelList.context))
        }

        // The listeners are set again on every redraw and capture this redraw's state and items.
        // While the panel is expanded, any tap only collapses it.
        btnCircle.setOnClickListener {
            if (expandState != 0) {
                expandState = 0
                updateView(root)
                return@setOnClickListener
            }
            when {
                // In DONE, a tap sends csTap only if there are unread messages; otherwise it does
                // nothing.
                isDone -> if (csUnread) sendEvent("csTap")
                items.size == 1 -> sendEvent("taskTap", items[0])
                else -> {
                    expandState = 1
                    updateView(root)
                    scheduleAutoCollapse()
                    sendEvent("expand")
                }
            }
        }
        // A long press always sends csTap, whatever the state.
        btnCircle.setOnLongClickListener {
            sendEvent("csTap"); true
        }
    }

    /**
     * Builds a 48dp tile. A cooling tile shows its own cooldownRemainMs and ignores taps. A long
     * press on any tile shows a toast with the full title and restarts the collapse timer.
     */
    private fun createItemView(context: Context, item: JSONObject, isCooling: Boolean): View {
        val isWatchAd = item.optString("actionType") == "NATIVE_WATCH_AD"
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundResource(if (isCooling) R.drawable.magic_float_item_cooling_bg else R.drawable.magic_float_item_bg)
            layoutParams = LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)).apply {
                bottomMargin = dpToPx(8)
            }

            val icon = TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                text = if (isCooling) "⌛" else if (isWatchAd) "▶" else "›"
                setTextColor(if (isCooling) Color.parseColor("#7A6A80") else Color.WHITE)
            }
            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 10f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(if (isCooling) Color.parseColor("#7A6A80") else Color.WHITE)
                text = if (isCooling) formatCountdown(item.optLong("cooldownRemainMs")) else getShortTitle(item, 3)
            }
            fitTextSize(label, dpToPx(48), 10f)

            addView(icon)
            addView(label)

            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (!isCooling) {
                    sendEvent("taskTap", item)
                    // Each tap restarts the 3 s timer, so the panel stays open while it is in use.
                    scheduleAutoCollapse()
                }
            }
            setOnLongClickListener {
                Toast.makeText(context, getItemTitle(item), Toast.LENGTH_SHORT).show()
                scheduleAutoCollapse()
                true
            }
        }
    }

    /**
     * Sends taskTap with no item, so taskId, actionType and adTaskType all reach Dart as null.
     */
    private fun createMoreButton(context: Context): View {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)).apply {
                bottomMargin = dpToPx(8)
            }
            gravity = Gravity.CENTER
            text = "更多"
            textSize = 10f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#8A4DFF"))
            setBackgroundResource(R.drawable.magic_float_more_on_panel_bg)
            setOnClickListener {
                sendEvent("taskTap")
            }
        }
    }

    private fun createCloseButton(context: Context): View {
        return TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(dpToPx(32), dpToPx(32))
            gravity = Gravity.CENTER
            text = "✕"
            textSize = 12f
            setTextColor(Color.parseColor("#7A6A80"))
            setBackgroundResource(R.drawable.magic_float_close_bg)
            setOnClickListener {
                onCloseClick(it)
            }
        }
    }

    /**
     * Like "dismiss", but it also tells Dart with dismissTap and clears the animator field.
     */
    private fun onCloseClick(view: View) {
        expandState = 0
        mainHandler.removeCallbacks(collapseRunnable)
        sendEvent("dismissTap")
        stopCountdown()
        rotateAnimator?.cancel()
        rotateAnimator = null
        a_2.a.a("magic_task_float", true)
    }

    private fun collapse() {
        // If the panel is already collapsed, a timer that fires late sends no event.
        if (expandState == 0) return
        expandState = 0
        refreshSnapshot()
        sendEvent("collapse")
    }

    private fun scheduleAutoCollapse() {
        // Removing the pending collapse first means there is only ever one, firing 3 s after the
        // last interaction.
        mainHandler.removeCallbacks(collapseRunnable)
        mainHandler.postDelayed(collapseRunnable, 3000)
    }

    private fun startCountdown() {
        // Removing the task first keeps two tick loops from running at once when the overlay is
        // shown again.
        mainHandler.removeCallbacks(countdownTask)
        mainHandler.postDelayed(countdownTask, 1000)
    }

    private fun stopCountdown() {
        mainHandler.removeCallbacks(countdownTask)
    }

    /**
     * Subtracts 1000 ms from each positive remaining time and clamps it at 0; for example, 1500
     * becomes 500, then 0. It returns true if any value was positive before the tick. The
     * cooldowns of clickable items are lowered too.
     */
    private fun advanceCountdown(): Boolean {
        val data = snapshot ?: return false
        var changed = false
        data.optJSONObject("primary")?.let {
            val remain = it.optLong("remainMs", 0L)
            if (remain > 0) {
                it.put("remainMs", (remain - 1000).coerceAtLeast(0L))
                changed = true
            }
        }
        data.optJSONArray("items")?.let { items ->
            for (i in 0 until items.length()) {
                items.optJSONObject(i)?.let {
                    val remain = it.optLong("cooldownRemainMs", 0L)
                    if (remain > 0) {
                        it.put("cooldownRemainMs", (remain - 1000).coerceAtLeast(0L))
                        changed = true
                    }
                }
            }
        }
        return changed
    }

    private fun dpToPx(dp: Int): Int {
        // For example, 48dp at density 2.75 gives 132 px.
        val density = context?.resources?.displayMetrics?.density ?: 3f
        return (dp * density).toInt()
    }

    /**
     * Sets the text width to 78% of widthPx through new LinearLayout params. On API 26 and above,
     * the text size shrinks uniformly from defaultSizeSp down to 8sp in 1sp steps; on older
     * versions the size is fixed.
     */
    private fun fitTextSize(textView: TextView, widthPx: Int, defaultSizeSp: Float) {
        textView.apply {
            setSingleLine(true)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams((widthPx * FIT_TEXT_RATIO).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        if (Build.VERSION.SDK_INT >= 26) {
            textView.setAutoSizeTextTypeUniformWithConfiguration(8, defaultSizeSp.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
        } else {
            textView.textSize = defaultSizeSp
        }
    }

    private fun getClickableItems(): List<JSONObject> {
        return getItems().filter { it.optBoolean("clickable", false) }
    }

    private fun getCoolingItems(): List<JSONObject> {
        // An item that is clickable and also has a cooldown counts only as clickable.
        return getItems().filter { it.optLong("cooldownRemainMs", 0L) > 0 && !it.optBoolean("clickable", false) }
    }

    private fun getItems(): List<JSONObject> {
        val items = snapshot?.optJSONArray("items") ?: return emptyList()
        return buildList {
            // Entries that are not JSON objects are skipped, so indexes may not match the raw
            // array.
            for (i in 0 until items.length()) {
                items.optJSONObject(i)?.let {
                    add(it)
                }
            }
        }
    }

    private fun getItemTitle(item: JSONObject): String {
        val title = item.optString("title").trim()
        // Uses the trimmed full title; if it is empty, it falls back to the 3-character short
        // title.
        return title.ifEmpty { getShortTitle(item, 3) }
    }

    /**
     * Prefers shortTitle and falls back to title when it is blank. An empty result gives a fixed
     * default label; a longer one is cut, so "ABCDEF" with maxLen 4 gives "ABCD".
     */
    private fun getShortTitle(item: JSONObject, maxLen: Int): String {
        val title = item.optString("shortTitle").ifBlank { item.optString("title") }.trim()
        return when {
            title.isEmpty() -> "任务"
            title.length <= maxLen -> title
            else -> title.substring(0, maxLen)
        }
    }

    /**
     * Minutes are not capped: 125000 ms gives "2:05", 3725000 ms gives "62:05" and a negative
     * value gives "0:00".
     */
    private fun formatCountdown(ms: Long): String {
        val totalSeconds = (ms / 1000).coerceAtLeast(0)
        return "${totalSeconds / 60}:${(totalSeconds % 60).toString().padStart(2, '0')}"
    }

    private fun sendEvent(type: String, item: JSONObject? = null) {
        // The three keys are always present; a missing item or a blank value gives null.
        val args = hashMapOf<String, Any?>(
            "taskId" to parseTaskId(item),
            "actionType" to item?.optString("actionType")?.takeIf { it.isNotBlank() },
            "adTaskType" to item?.optString("adTaskType")?.takeIf { it.isNotBlank() },
        )
        // Posted to the main looper because invokeMethod has to be called on the platform thread.
        mainHandler.post { channel.invokeMethod(type, args) }
    }

    /**
     * Numbers are truncated to Int. Other values are cut at the first dot, so "42.0" gives 42 and
     * "abc" gives null. Zero or negative ids also give null.
     */
    private fun parseTaskId(item: JSONObject?): Int? {
        item ?: return null
        return when (val raw = item.opt("taskId")) {
            null -> null
            is Int -> raw
            is Long -> raw.toInt()
            is Number -> raw.toInt()
            else -> raw.toString().substringBefore('.').toIntOrNull()
        }?.takeIf { it > 0 }
    }

    /**
     * A Map or a JSON string becomes an object, while null and any other type give an empty one. A
     * malformed string makes the JSONObject constructor throw JSONException.
     */
    private fun Any?.toJsonObject(): JSONObject {
        return when (this) {
            is Map<*, *> -> JSONObject(this)
            is String -> JSONObject(this)
            else -> JSONObject()
        }
    }

    private fun bringToFront() {
        val act = activity ?: return
        runCatching {
            // If moving the task to the front throws, the activity's decor view requests focus
            // instead.
            val activityManager = act.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.moveTaskToFront(act.taskId, 0)
        }.onFailure {
            act.window.decorView.requestFocus()
        }
    }

    /**
     * Turns the boolean passed to it into the "granted" or "denied" string that the channel
     * answers with.
     */
    class PermissionCallback(private val result: Result) : g_2 {
        override fun a(granted: Boolean) {
            result.success(if (granted) "granted" else "denied")
        }
    }

    private companion object {
        val RESULT_HORIZONTAL = b_2.RESULT_HORIZONTAL
        val SHOW_ALL_TIME = j7.a_2.ALL_TIME
        /**
         * Passed negated as the horizontal offset in showOverlay, exactly as written and without
         * dpToPx.
         */
        const val DP_12 = 12
        const val FIT_TEXT_RATIO = 0.78f
    }
}
