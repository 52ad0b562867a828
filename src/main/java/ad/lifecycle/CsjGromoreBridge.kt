/*
 * Connects Flutter to the ad SDK imported from com.bytedance.sdk.openadsdk. Calls on the
 * MethodChannel drive SDK setup, rewarded-video loading and showing, and splash ads. Results go
 * back as maps on the EventChannel sink and, when revenue fields are present, as patchLifecycleLog
 * calls. Setup has two stages, init and then start, and each load request waits for start through
 * ensureSdkStart. A rewarded load either shows the ad at once or, when preloading, stores it per
 * codeId with a timestamp for a later showPreloadedRewarded. All state lives in this singleton and
 * is shared with the SDK callbacks: lifecycleUuid tags logger reports for the current ad, and the
 * load and show timeouts are runnables posted to a main-thread handler.
 */
package ad.lifecycle

import ad.lifecycle.AdLifecycleLogger.MediationEcpmSnapshot
import galratix.collect.AdShowState
import galratix.collect.GroMoreShowTracker
import valvabex.AdSourceEventCollector
import valvabex.AdSourceReporter
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.b_2
import com.bytedance.sdk.openadsdk.c
import com.bytedance.sdk.openadsdk.e_2
import com.bytedance.sdk.openadsdk.k0_2
import com.bytedance.sdk.openadsdk.n_2
import com.bytedance.sdk.openadsdk.t_2
import com.bytedance.sdk.openadsdk.u_2
import com.talrebex.galratix.GalraTixCollector
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import y1.g_2

/**
 * 穿山甲（内嵌 GroMore）SDK 桥接封装：init、激励视频、开屏。
 * 本类负责 MethodChannel 调用与 EventChannel 事件透传。
 */
object CsjGromoreBridge : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Log tag shared by this object and its nested callback classes.
     */
    private const val tag = "CsjGromoreBridge"
    /**
     * A load with no callback for 60 s is reported as failedToLoad by the load watchdog.
     */
    private const val loadTimeoutMs = 60_000L
    /** rewardedCache.containsKey + rewardedCacheTime 共同决定是否可秒开 */
    private val rewardedCache = mutableMapOf<String, k0_2>()
    /**
     * Time in milliseconds at which each codeId's ad was stored. hasFreshCache compares it against
     * rewardAdCacheTtlMs.
     */
    private val rewardedCacheTime = mutableMapOf<String, Long>()
    /**
     * A show that raises none of onAdShow, onVideoError or onAdClose within 20 s is reported as
     * failedToPlay.
     */
    private const val showTimeoutMs = 20_000L
    /** 激励视频缓存预估有效期 */
    private const val rewardAdCacheTtlMs = 25 * 60 * 1000L

    /**
     * Application context kept by attach. It is null until attach runs, and most entry points
     * reply with a "context unavailable" error while it is null.
     */
    private var appContext: Context? = null
    /**
     * Called again on every request, so the current activity is fetched and checked for
     * isFinishing at call time.
     */
    private var activityProvider: (() -> Activity?)? = null
    /**
     * Used only by sendLifecycleLog to push patchLifecycleLog calls back to Flutter.
     */
    private var methodChannel: MethodChannel? = null
    /**
     * Set by onListen and cleared by onCancel. While it is null, events are still logged but not
     * delivered.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Runs the watchdogs, ecpm retries, delayed uuid clearing and MethodChannel posts on the main
     * looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Becomes true once the init call has been issued. It is never reset, so init runs at most
     * once per process.
     */
    private var sdkInitialized = false
    /**
     * Set only by SdkStartCallback.success. It stays false after a failed start, so the next
     * request tries start again.
     */
    private var sdkStarted = false
    /**
     * Uuid of the ad session now being tracked. An empty value turns off every AdLifecycleLogger
     * report and the patchLifecycleLog calls.
     */
    private var lifecycleUuid = ""

    /**
     * The single pending load timeout, if any.
     */
    private var loadWatchdog: Runnable? = null
    /**
     * CodeId of the load that owns loadWatchdog. Callbacks compare against it so a load only
     * clears its own watchdog.
     */
    private var loadingCodeId = ""
    /**
     * The single pending show timeout, if any.
     */
    private var showWatchdog: Runnable? = null
    /**
     * Full-screen container added for the current splash ad, kept so the failure and close paths
     * can remove it.
     */
    private var splashLayout: FrameLayout? = null
    /** The extra of the latest preloadRewarded/startRewarded per codeId, sent with its events. */
    private val requestExtras = mutableMapOf<String, Map<*, *>?>()

    /**
     * Must run before any method call is served. It keeps the application context instead of the
     * activity, and registers this object as handler on both channels.
     */
    fun attach(
        context: Context,
        methodChannel: MethodChannel,
        eventChannel: EventChannel,
        activityProvider: () -> Activity?,
    ) {
        appContext = context.applicationContext
        this.activityProvider = activityProvider
        this.methodChannel = methodChannel
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    // region ====== SDK 初始化 / 启动 ======

    fun ensureMediationStarted(onReady: () -> Unit, onFail: (String) -> Unit) {
        // Without a context, onFail receives the reason and neither init nor start runs.
        val ctx = appContext ?: return onFail("context unavailable")
        if (!sdkInitialized) {
            // This path initialises with fixed values, debug off and multi-process on. A later
            // initSdk call is then skipped and its arguments are ignored.
            ensureSdkInit(ctx, "YOUR_CSJ_APP_ID", "巧手易", false, true)
        }
        // Start is requested even when init ran just now; onReady or onFail is called once start
        // resolves.
        ensureSdkStart(onReady, onFail)
    }

    private fun ensureSdkInit(
        context: Context,
        appId: String,
        appName: String,
        debug: Boolean,
        supportMultiProcess: Boolean,
    ) {
        // A second init is skipped whatever arguments it carries, so the first caller's appId and
        // settings stay in force.
        if (sdkInitialized) {
            Log.i(tag, "ensureSdkInit skip: already initialized")
            return
        }
        // prepare() runs before MediationConfig.build() is read inside the builder chain below,
        // and the cache directories exist before the SDK is initialised.
        MediationConfig.prepare()
        KsAdCacheDirs.ensureCacheDirs(context)
        GdtCacheDirs.ensureCacheDirs(context)
        // An empty appName falls back to the same fixed name used by ensureMediationStarted.
        u_2.c(
            context,
            n_2.b_2()
                .a(appId)
                .b(appName.ifEmpty { "巧手易" })
                .k(true)
                .f(debug)
                .i(0)
                .h(supportMultiProcess)
                .d(MediationConfig.build())
                .c(),
        )
        Log.i(tag, "TTAdSdk.init invoked")
        // The flag is set as soon as the call returns, not from any callback.
        sdkInitialized = true
    }

    fun isSdkStarted(): Boolean {
        return sdkStarted
    }

    private fun ensureSdkStart(onReady: () -> Unit, onFail: (String) -> Unit = {}) {
        // When start has already succeeded, onReady runs synchronously on the caller's thread.
        // Otherwise it runs later from SdkStartCallback.success.
        if (sdkStarted) {
            Log.i(tag, "ensureSdkStart skip: already started")
            return onReady()
        }
        Log.i(tag, "TTAdSdk.start invoke")
        // The default onFail does nothing, so callers that leave it out learn of a failure only
        // through the failedToLoad event sent by SdkStartCallback.fail.
        u_2.h(SdkStartCallback(onReady, onFail))
    }

    // endregion

    // region ====== 激励视频 ======

    /** 缓存存在且未超过有效期时返回 true */
    private fun hasFreshCache(codeId: String): Boolean {
        // Both a stored ad and a stored time are required. A codeId with only one of them counts
        // as not cached.
        if (!rewardedCache.containsKey(codeId)) return false
        val cachedAt = rewardedCacheTime[codeId] ?: return false
        // The ttl is 25 × 60 × 1000 = 1,500,000 ms. An ad stored at time T is still fresh at
        // exactly T + 1,500,000 ms (the comparison is <=) and stale 1 ms later.
        return System.currentTimeMillis() - cachedAt <= rewardAdCacheTtlMs
    }

    private fun pruneStaleCache() {
        val now = System.currentTimeMillis()
        // Ids are copied into a list before removal, so the maps are not changed while they are
        // being filtered.
        val staleIds = rewardedCacheTime.filterValues { now - it > rewardAdCacheTtlMs }.keys.toList()
        staleIds.forEach { codeId ->
            Log.i(tag, "prune stale rewarded cache codeId=$codeId")
            discardCached(codeId)
        }
    }

    private fun discardCached(codeId: String) {
        // Both maps are always cleared together, keeping the rule that an entry exists in both or
        // in neither.
        rewardedCache.remove(codeId)
        rewardedCacheTime.remove(codeId)
    }

    private fun discardAllCached() {
        rewardedCache.clear()
        rewardedCacheTime.clear()
        // Also cancels any pending show timeout, so a discard-all stops a late failedToPlay.
        clearShowWatchdog()
    }

    private fun startLoadWatchdog(codeId: String) {
        // Only one load watchdog exists. Starting a new load cancels the previous load's timeout,
        // whatever its codeId.
        clearLoadState()
        loadingCodeId = codeId
        loadWatchdog = Runnable { onLoadTimeout(codeId) }.also {
            mainHandler.postDelayed(it, loadTimeoutMs)
        }
    }

    private fun onLoadTimeout(codeId: String) {
        // If a newer load has taken the watchdog slot, this timeout is ignored. The state is not
        // cleared here, so a late callback for this codeId still clears it.
        if (loadingCodeId != codeId) return
        Log.w(tag, "loadRewarded watchdog timeout codeId=$codeId")
        sendEvent("failedToLoad", "load timeout after ${loadTimeoutMs}ms", codeId)
    }

    private fun clearLoadState() {
        // removeCallbacks stops a timeout that has not fired yet. Clearing the id makes any later
        // callback's comparison fail.
        loadWatchdog?.let { mainHandler.removeCallbacks(it) }
        loadWatchdog = null
        loadingCodeId = ""
    }

    private fun startShowWatchdog(codeId: String) {
        // Only one show watchdog is kept, and starting a new one cancels the old one.
        clearShowWatchdog()
        showWatchdog = Runnable { onShowTimeout(codeId) }.also {
            mainHandler.postDelayed(it, showTimeoutMs)
        }
    }

    private fun clearShowWatchdog() {
        showWatchdog?.let { mainHandler.removeCallbacks(it) }
        showWatchdog = null
    }

    private fun onShowTimeout(codeId: String) {
        Log.w(tag, "showRewarded watchdog timeout codeId=$codeId")
        sendEvent("failedToPlay", "show timeout", codeId)
    }

    /**
     * The watchdog starts before the load call, so a load that never calls back still produces
     * failedToLoad after 60 s.
     */
    private fun loadRewardVideo(
        activity: Activity,
        codeId: String,
        userId: String,
        sceneId: String,
        preloadOnly: Boolean,
    ) {
        Log.i(tag, "loadRewarded codeId=$codeId userId=$userId sceneId=$sceneId uuid=$lifecycleUuid preloadOnly=$preloadOnly")
        startLoadWatchdog(codeId)
        val slot = g_2.b_2()
            .d(false)
            .b(true)
            .c("show_adn_load_error_detail", true)
            .c("callback", "true")
        // The uuid is attached twice, as a slot extra and as the media extra, and only when a
        // session is active.
        if (lifecycleUuid.isNotEmpty()) {
            slot.c("uuid_log", lifecycleUuid)
        }
        val params = b_2.b_3()
            .setCodeId(codeId)
            .setOrientation(1)
            .setUserID(userId)
            .setMediationAdSlot(slot.a())
        if (lifecycleUuid.isNotEmpty()) {
            params.setMediaExtra(lifecycleUuid)
        }
        val loadParams = params.build()
        // preloadOnly travels in RewardLoadCallback and decides later whether the ad is stored or
        // shown at once.
        u_2.a().createAdNative(activity).loadRewardVideoAd(
            loadParams,
            RewardLoadCallback(activity, codeId, sceneId, preloadOnly),
        )
    }

    private class SdkStartCallback(
        private val onReady: () -> Unit,
        private val onFail: (String) -> Unit,
    ) : u_2.a_2 {
        override fun success() {
            // The flag is set before onReady runs, so requests made from onReady skip start.
            sdkStarted = true
            appContext?.let {
                // The cache directories are created again after start, in addition to the calls
                // made before init.
                KsAdCacheDirs.ensureCacheDirs(it)
                GdtCacheDirs.ensureCacheDirs(it)
            }
            Log.i(tag, "TTAdSdk.start success callback")
            onReady()
        }

        override fun fail(code: Int, msg: String?) {
            // sdkStarted stays false. The failure goes to onFail and also out as failedToLoad
            // without a codeId, so it reaches Flutter even when onFail is the default no-op.
            val detail = "TTAdSdk.start failed($code): ${msg.orEmpty()}"
            Log.e(tag, detail)
            onFail(detail)
            sendEvent("failedToLoad", detail)
        }
    }

    /**
     * Handles the outcome of one rewarded load. It keeps the activity, codeId, sceneId and
     * preloadOnly flag the load was started with.
     */
    private class RewardLoadCallback(
        private val activity: Activity,
        private val codeId: String,
        private val sceneId: String,
        private val preloadOnly: Boolean,
    ) : t_2.g_2 {
        override fun onRewardVideoAdLoad(ad: k0_2?) {
            // Only logged. The ad is acted on in onRewardVideoCached.
            Log.i(tag, "onRewardVideoAdLoad ad=${ad != null}")
        }

        override fun onRewardVideoCached(ad: k0_2?) {
            // This load's watchdog is cleared before anything else, so it cannot fire after the ad
            // has arrived, whether or not the ad is null; a later load's watchdog stays.
            if (loadingCodeId == codeId) clearLoadState()
            Log.i(tag, "onRewardVideoCached ad=${ad != null} preloadOnly=$preloadOnly")
            if (ad == null) {
                sendEvent("failedToLoad", "rewarded ad is null", codeId)
                return
            }
            appContext?.let { ctx ->
                if (lifecycleUuid.isNotEmpty()) {
                    AdLifecycleLogger.reportAdLoad(ctx, lifecycleUuid, ad)
                }
            }
            // The mediation snapshot is read once and attached to the loaded event.
            val snapshot = AdLifecycleLogger.readMediationEcpm(ad)
            // A preload stores the ad with its time for hasFreshCache. A direct start sends loaded
            // and shows at once without storing the ad.
            if (preloadOnly) {
                rewardedCache[codeId] = ad
                rewardedCacheTime[codeId] = System.currentTimeMillis()
                sendEvent("loaded", codeId = codeId, snapshot = snapshot)
            } else {
                sendEvent("loaded", codeId = codeId, snapshot = snapshot)
                showRewardVideoFor(activity, ad, sceneId, codeId)
            }
        }

        /**
         * The overload without an ad has no work to do.
         */
        override fun onRewardVideoCached() = Unit

        override fun onError(code: Int, msg: String?) {
            // Like the cached path, this clears the watchdog only when it still belongs to this
            // load.
            if (loadingCodeId == codeId) clearLoadState()
            Log.e(tag, "loadRewardVideoAd onError code=$code msg=$msg")
            sendEvent("failedToLoad", "load failed($code): ${msg.orEmpty()}", codeId)
        }
    }

    /** 预加载：丢弃旧缓存后仅加载，不展示 */
    private fun preloadRewardVideo(activity: Activity, codeId: String, userId: String, sceneId: String) {
        // An older ad for the same codeId is dropped before loading, so hasCachedRewarded reports
        // false until the new ad arrives.
        discardCached(codeId)
        loadRewardVideo(activity, codeId, userId, sceneId, preloadOnly = true)
    }

    /** 展示激励视频，挂载交互回调与展示看门狗 */
    private fun showRewardVideoFor(activity: Activity, ad: k0_2, sceneId: String, codeId: String) {
        Log.i(tag, "showRewarded sceneId=$sceneId codeId=$codeId uuid=$lifecycleUuid")
        // Falls back to the activity's application context when attach has not set one.
        val ctx = appContext ?: activity.applicationContext

        // The collector hook, download listener and watchdog are set up before the listener and
        // the show call, so an immediate onAdShow finds a watchdog to clear.
        notifyMaterialReady(codeId, ad)
        DownloadListenerInstaller.install(ad, ctx, lifecycleUuid)
        startShowWatchdog(codeId)
        ad.setRewardAdInteractionListener(RewardInteractionCallback(ad, codeId, ctx))

        try {
            // A throw from show becomes failedToPlay, and the watchdog is cleared so the timeout
            // does not send a second failure.
            ad.showRewardVideoAd(activity)
        } catch (e: Exception) {
            clearShowWatchdog()
            Log.e(tag, "showRewardVideoAd threw codeId=$codeId", e)
            sendEvent("failedToPlay", e.message ?: "show threw", codeId)
        }
    }

    private fun notifyMaterialReady(codeId: String, ad: k0_2) {
        // Errors from the collector are swallowed so they cannot stop the show.
        runCatching { GalraTixCollector.onGroMoreRewardVideoReady(codeId, ad) }
    }

    /**
     * Receives playback events for one shown ad. Each event is forwarded with its codeId, and the
     * logger is called only while a uuid is set.
     */
    private class RewardInteractionCallback(
        private val ad: k0_2,
        private val codeId: String,
        private val context: Context,
    ) : k0_2.a_2 {
        /**
         * Left empty; reward events are sent from onRewardArrived.
         */
        override fun onRewardVerify(
            verified: Boolean,
            type: Int,
            rewardName: String?,
            rewardAmount: Int,
            transId: String?,
        ) = Unit

        /**
         * A verified reward becomes rewardGranted and an unverified one rewardArrived. Both carry
         * the ecpm, adnName, transId and adExtInfo built from the bundle.
         */
        override fun onRewardArrived(verified: Boolean, type: Int, bundle: Bundle?) {
            val extra = AdLifecycleLogger.buildRewardExtras(bundle)
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportReward(context, lifecycleUuid, ad, bundle, verified)
            }
            sendRewardEvent(
                context,
                if (verified) "rewardGranted" else "rewardArrived",
                ad,
                codeId,
                ecpm = extra.ecpm,
                adnName = extra.adnName,
                transId = extra.transId,
                adExtInfo = extra.adExtInfo,
            )
        }

        override fun onVideoError() {
            // A video error ends the show, so the pending timeout is cancelled before failedToPlay
            // is sent.
            clearShowWatchdog()
            sendEvent("failedToPlay", "video error", codeId)
        }

        override fun onAdClose() {
            clearShowWatchdog()
            GroMoreShowTracker.cancelPeriodicRescans()
            // The uuid is captured before sendRewardEvent, because the delayed clearing below must
            // compare against this ad's uuid.
            val uuid = lifecycleUuid
            sendRewardEvent(context, "closed", ad, codeId) {
                if (lifecycleUuid.isNotEmpty()) {
                    AdLifecycleLogger.reportAdClose(context, lifecycleUuid, ad)
                    AdLifecycleLogger.scheduleSessionRemoval(lifecycleUuid)
                }
            }
            // Source reporting and collector flushing run only for a tracked session, followed by
            // eviction of that uuid and clearing of the show state.
            if (uuid.isNotEmpty()) {
                AdSourceReporter.reportOnce(uuid, codeId, ad)
                AdSourceEventCollector.flush(context, uuid, codeId)
                AdSourceReporter.evictUuid(uuid)
                AdShowState.clear()
            }
            // The uuid is cleared 3 s after close, not at once, so that delayed work can still
            // read it. This covers ecpm retries (12 × 150 ms = 1.8 s) and the beforeSend close
            // report. A newer ad's uuid set meanwhile stays.
            mainHandler.postDelayed({ if (lifecycleUuid == uuid) lifecycleUuid = "" }, 3_000L)
        }

        override fun onVideoComplete() {
            // Marks the end of the video as displayEnd. If ecpm is still missing, the ecpm retry
            // is also started.
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportVideoComplete(context, lifecycleUuid, ad)
            }
            sendRewardEvent(context, "displayEnd", ad, codeId)
        }

        override fun onAdVideoBarClick() {
            // A bar click is logged both as a click and as a detail open before the clicked event
            // is sent.
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportAdClick(context, lifecycleUuid)
                AdLifecycleLogger.reportAdDetailOpen(context, lifecycleUuid)
            }
            sendEvent("clicked", codeId = codeId)
        }

        override fun onSkippedVideo() {
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportAdSkip(context, lifecycleUuid)
            }
            sendEvent("skipped", codeId = codeId)
        }

        override fun onAdShow() {
            // The watchdog is cleared first. The tracker and collector calls are wrapped, so their
            // errors cannot block displayStart.
            clearShowWatchdog()
            runCatching {
                val uuid = lifecycleUuid
                GroMoreShowTracker.onAdShowStarted(ad, uuid)
                GalraTixCollector.onGroMoreRewardVideoShow(
                    codeId,
                    uuid,
                    ad,
                    GroMoreShowTracker.adNetworkName(ad),
                )
            }
            if (lifecycleUuid.isNotEmpty()) {
                // Source reporting and flushing also run at close for the same uuid and codeId.
                AdSourceReporter.reportOnce(lifecycleUuid, codeId, ad)
                AdSourceEventCollector.flush(context, lifecycleUuid, codeId)
            }
            // The logger's show report runs through beforeSend, so it happens before displayStart
            // is emitted.
            sendRewardEvent(context, "displayStart", ad, codeId) {
                if (lifecycleUuid.isNotEmpty()) {
                    AdLifecycleLogger.reportAdShow(context, lifecycleUuid, ad)
                }
            }
        }
    }

    /**
     * 先执行 beforeSend，再发送激励视频事件；回调与快照都没有 ecpm 时启动重试读取。
     */
    private fun sendRewardEvent(
        context: Context,
        event: String,
        ad: k0_2,
        codeId: String,
        ecpm: String = "",
        adnName: String = "",
        transId: String = "",
        adExtInfo: String = "",
        beforeSend: (() -> Unit)? = null,
    ) {
        // beforeSend runs first, so any logger report it makes comes before the event and its
        // patchLifecycleLog call.
        beforeSend?.invoke()
        val snapshot = AdLifecycleLogger.readMediationEcpm(ad)
        sendEvent(
            event,
            codeId = codeId,
            snapshot = snapshot,
            transId = transId,
            adExtInfo = adExtInfo,
            ecpm = ecpm,
            adnName = adnName,
        )
        // A retry starts only when neither the callback value nor the snapshot has an ecpm. It
        // allows 12 reads, one every 150 ms.
        if (ecpm.isEmpty() && snapshot.ecpm.isEmpty()) {
            scheduleRetryEcpm(context, ad, codeId, adnName, transId, adExtInfo, 12)
        }
    }

    /**
     * ecpm 缺失时每 150ms 重新读取一次，读到后补报日志并发送 ecpmUpdate 事件。
     */
    private fun scheduleRetryEcpm(
        context: Context,
        ad: k0_2,
        codeId: String,
        adnName: String,
        transId: String,
        adExtInfo: String,
        attemptsLeft: Int,
    ) {
        // The chain ends when attempts run out or no uuid is set. Starting from 12, the last read
        // happens about 12 × 150 = 1800 ms after the event.
        if (attemptsLeft <= 0 || lifecycleUuid.isEmpty()) return
        mainHandler.postDelayed({
            val snapshot = AdLifecycleLogger.readMediationEcpm(ad)
            // On the first non-empty read, the logger gets the overriding values and ecpmUpdate is
            // sent. An adnName from the callback takes precedence over the snapshot's.
            if (snapshot.ecpm.isNotEmpty()) {
                AdLifecycleLogger.reportWithOverrides(
                    context = context,
                    uuid = lifecycleUuid,
                    ad = ad,
                    ecpmOverride = snapshot.ecpm,
                    adnOverride = adnName.ifEmpty { snapshot.adnName },
                    transId = transId,
                    adExtInfo = adExtInfo,
                )
                sendEvent(
                    "ecpmUpdate",
                    codeId = codeId,
                    snapshot = snapshot,
                    transId = transId,
                    adExtInfo = adExtInfo,
                    adnName = adnName.ifEmpty { snapshot.adnName },
                )
            } else {
                // Each empty read schedules the next attempt with one fewer left, so at most one
                // read is pending per chain.
                scheduleRetryEcpm(context, ad, codeId, adnName, transId, adExtInfo, attemptsLeft - 1)
            }
        }, 150L)
    }

    // endregion

    // region ====== 开屏 ======

    private fun loadSplashAd(activity: Activity, context: Context, codeId: String, fetchDelaySec: Int) {
        // Any container from an earlier splash is removed before a new one is added to the decor
        // view.
        removeSplashLayout()
        val container = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }
        splashLayout = container
        activity.window.decorView.let { decor ->
            (decor as ViewGroup).addView(container)
        }

        // The accepted image size is the full screen size in pixels.
        val params = b_2.b_3()
            .setCodeId(codeId)
            .setImageAcceptedSize(activity.resources.displayMetrics.widthPixels, activity.resources.displayMetrics.heightPixels)
            .build()

        val adNative = u_2.a().createAdNative(activity)
        // The timeout is clamped to 3–10 s: 1 becomes 3, 5 stays 5 and 30 becomes 10.
        val timeoutSec = fetchDelaySec.coerceIn(3, 10)
        adNative.loadSplashAd(
            params,
            SplashLoadCallback(activity, context, codeId, container),
            timeoutSec,
        )
    }

    /**
     * Handles load and render results for one splash request. It keeps the container created for
     * it so the ad can be shown inside.
     */
    private class SplashLoadCallback(
        private val activity: Activity,
        private val context: Context,
        private val codeId: String,
        private val container: FrameLayout,
    ) : t_2.a_2 {
        override fun onSplashLoadSuccess(ad: e_2?) {
            // Load success only logs the ecpm; showing waits for render success.
            Log.i(tag, "splash onSplashLoadSuccess codeId=$codeId")
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportLoadEcpm(context, lifecycleUuid, ad)
            }
        }

        override fun onSplashLoadFail(err: c?) {
            Log.e(tag, "splash onSplashLoadFail codeId=$codeId msg=${err?.msg}")
            // A load failure removes the container, ends the session's logging and sends
            // splashFailedToLoad.
            removeSplashLayout()
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportError(context, lifecycleUuid, err?.msg ?: "splash load failed")
                AdLifecycleLogger.scheduleSessionRemoval(lifecycleUuid)
            }
            sendEvent("splashFailedToLoad", err?.msg ?: "splash load failed", codeId)
        }

        override fun onSplashRenderSuccess(ad: e_2?) {
            // A successful render with a null ad is handled like a render failure.
            if (ad == null) {
                removeSplashLayout()
                sendEvent("splashFailedToRender", "splash ad is null", codeId = codeId)
                return
            }
            showSplash(activity, context, ad, container, codeId)
        }

        override fun onSplashRenderFail(ad: e_2?, err: c?) {
            Log.e(tag, "splash onSplashRenderFail codeId=$codeId msg=${err?.msg}")
            removeSplashLayout()
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportError(context, lifecycleUuid, err?.msg ?: "splash render failed")
                AdLifecycleLogger.scheduleSessionRemoval(lifecycleUuid)
            }
            sendEvent("splashFailedToRender", err?.msg ?: "splash render failed", codeId = codeId)
        }
    }

    private fun showSplash(
        activity: Activity,
        context: Context,
        splashAd: e_2,
        container: FrameLayout,
        codeId: String,
    ) {
        // The listener is set before the ad is shown into the container, so the first show event
        // is received.
        splashAd.setSplashAdListener(SplashInteractionCallback(context, splashAd, codeId))
        splashAd.showSplashView(container)
    }

    /**
     * The callback's ad argument may be null, so every report falls back to the splash ad this
     * listener was created with.
     */
    private class SplashInteractionCallback(
        private val context: Context,
        private val splashAd: e_2,
        private val codeId: String,
    ) : e_2.a_2 {
        override fun onSplashAdShow(ad: e_2?) {
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportShowEcpm(context, lifecycleUuid, ad ?: splashAd)
            }
            sendEvent(
                "splashShown",
                codeId = codeId,
                snapshot = AdLifecycleLogger.readSplashMediationEcpm(ad ?: splashAd),
            )
        }

        override fun onSplashAdClick(ad: e_2?) {
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportClickEcpm(context, lifecycleUuid, ad ?: splashAd)
            }
            sendEvent("splashClicked", codeId = codeId)
        }

        override fun onSplashAdClose(ad: e_2?, closeType: Int) {
            // The close is reported before the container is removed. The uuid is then cleared 3 s
            // later unless a newer session has replaced it.
            if (lifecycleUuid.isNotEmpty()) {
                AdLifecycleLogger.reportSplashClose(context, lifecycleUuid, ad ?: splashAd, closeType)
            }
            removeSplashLayout()
            sendEvent("splashClosed", codeId = codeId)
            val uuid = lifecycleUuid
            mainHandler.postDelayed({ if (lifecycleUuid == uuid) lifecycleUuid = "" }, 3_000L)
        }
    }

    private fun removeSplashLayout() {
        // Does nothing when no container is held, so each failure and close path can call it
        // without checking first.
        val layout = splashLayout ?: return
        val parent = layout.parent
        if (parent is ViewGroup) {
            parent.removeView(layout)
        }
        splashLayout = null
    }

    // endregion

    // region ====== 回调处理 ======

    /** 无小数点且不小于 100 的 ecpm 视为分，换算为元；非正数或无法解析时返回 null */
    private fun parseEcpmYuan(raw: String): Double? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val value = text.toDoubleOrNull() ?: return null
        if (!value.isFinite() || value <= 0.0) return null
        // A raw value with a decimal point, or below 100, is taken as yuan: "99" gives 99.0 and
        // "150.5" gives 150.5.
        if (text.contains('.') || value < 100.0) return value
        // A whole number of 100 or more is divided by 100: "250" gives 2.5.
        return value / 100.0
    }

    // endregion

    // region ====== EventChannel ======

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only one listener is kept. A new listen replaces the previous sink.
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /**
     * Builds and emits one event map. The extra default is looked up by codeId at call time, so
     * events without a codeId carry none, since only non-empty codeIds are stored in
     * requestExtras.
     */
    private fun sendEvent(
        event: String,
        error: String = "",
        codeId: String = "",
        snapshot: MediationEcpmSnapshot = MediationEcpmSnapshot(),
        transId: String = "",
        adExtInfo: String = "",
        ecpm: String = "",
        adnName: String = "",
        extra: Map<*, *>? = requestExtras[codeId],
    ) {
        // An explicit ecpm wins over the snapshot's, and an empty value leaves the field out.
        val ecpmValue = when {
            ecpm.isNotEmpty() -> ecpm
            snapshot.ecpm.isNotEmpty() -> snapshot.ecpm
            else -> ""
        }
        val adnValue = when {
            adnName.isNotEmpty() -> adnName
            snapshot.adnName.isNotEmpty() -> snapshot.adnName
            else -> ""
        }
        Log.i(tag, "sendEvent event=$event error=$error codeId=$codeId ecpm=$ecpmValue adn=$adnValue")
        val payload = mutableMapOf<String, Any?>("event" to event, "error" to error, "codeId" to codeId)
        if (ecpmValue.isNotEmpty()) {
            payload["ecpm"] = ecpmValue
            // ecpmYuan is added only when parsing succeeds, so "0" or "abc" keep ecpm and omit
            // ecpmYuan.
            parseEcpmYuan(ecpmValue)?.let { payload["ecpmYuan"] = it.toString() }
        }
        if (transId.isNotEmpty()) {
            payload["transId"] = transId
        }
        if (adnValue.isNotEmpty()) {
            payload["adnName"] = adnValue
        }
        if (snapshot.requestId.isNotEmpty()) {
            payload["requestId"] = snapshot.requestId
        }
        if (snapshot.slotId.isNotEmpty()) {
            payload["adSlotId"] = snapshot.slotId
        }
        if (snapshot.bestEcpm.isNotEmpty()) {
            payload["bestEcpm"] = snapshot.bestEcpm
        }
        if (adExtInfo.isNotEmpty()) {
            payload["adExtInfo"] = adExtInfo
        }
        // The extra goes in as one extraJson field, so it cannot overwrite bridgeVersion.
        payload["bridgeVersion"] = "1"
        ExtraPayload.appendExtraJson(payload, extra)
        eventSink?.success(payload)
        // Each event is also offered to the lifecycle log, which sends it only under its own
        // conditions.
        sendLifecycleLog(event, ecpmValue, adnValue, snapshot, transId, adExtInfo)
    }

    /** 通过 MethodChannel.invokeMethod 把含收益字段的事件补写到 Flutter 侧 LifecycleLog */
    private fun sendLifecycleLog(
        event: String,
        ecpm: String,
        adnName: String,
        snapshot: MediationEcpmSnapshot,
        transId: String,
        adExtInfo: String,
    ) {
        val uuid = lifecycleUuid
        // Nothing is patched without a session uuid.
        if (uuid.isEmpty()) return
        // At least one revenue field is required, so a clicked event with none of them sends no
        // patch.
        if (ecpm.isNotEmpty() || adnName.isNotEmpty() || snapshot.requestId.isNotEmpty() ||
            snapshot.slotId.isNotEmpty() || transId.isNotEmpty() || adExtInfo.isNotEmpty()
        ) {
            val channel = methodChannel ?: return
            val channelEvent = mutableMapOf<String, Any?>("uuid" to uuid, "event" to event)
            if (ecpm.isNotEmpty()) {
                channelEvent["ecpm"] = ecpm
            }
            if (adnName.isNotEmpty()) {
                channelEvent["adnName"] = adnName
            }
            if (snapshot.requestId.isNotEmpty()) {
                channelEvent["requestId"] = snapshot.requestId
            }
            if (snapshot.slotId.isNotEmpty()) {
                channelEvent["adSlotId"] = snapshot.slotId
            }
            if (snapshot.bestEcpm.isNotEmpty()) {
                channelEvent["bestEcpm"] = snapshot.bestEcpm
            }
            if (transId.isNotEmpty()) {
                channelEvent["transId"] = transId
            }
            if (adExtInfo.isNotEmpty()) {
                channelEvent["adExtInfo"] = adExtInfo
            }
            // The invoke is posted to the main handler because Flutter channel calls must run on
            // the platform main thread, while this may be reached from delayed or SDK callbacks.
            mainHandler.post { channel.invokeMethod("patchLifecycleLog", channelEvent) }
        }
    }

    // endregion

    // region ====== MethodChannel ======

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        Log.i(tag, "onMethodCall method=${call.method}")
        // preloadRewarded, startRewarded and showSplashAd reply success once the work is queued.
        // Their outcome arrives later as events.
        when (call.method) {
            "initSdk" -> {
                val appId = call.argument<String>("appId")?.trim().orEmpty()
                val appName = call.argument<String>("appName")?.trim().orEmpty()
                val debug = call.argument<Boolean>("debug") ?: false
                // Missing flags default to debug off and multi-process on.
                val supportMultiProcess = call.argument<Boolean>("supportMultiProcess") ?: true
                Log.i(tag, "initSdk appId=$appId appName=$appName debug=$debug multi=$supportMultiProcess")
                if (appId.isEmpty()) {
                    result.error("ARG", "appId is empty", null)
                    return
                }
                val ctx = appContext
                if (ctx == null) {
                    result.error("STATE", "context unavailable", null)
                    return
                }
                ensureSdkInit(ctx, appId, appName, debug, supportMultiProcess)
                result.success(null)
            }
            "preloadRewarded" -> {
                val codeId = call.argument<String>("codeId")?.trim().orEmpty()
                val userId = call.argument<String>("userId")?.trim().orEmpty()
                val sceneId = call.argument<String>("sceneId")?.trim().orEmpty()
                val extra = ExtraPayload.getExtra(call)
                Log.i(tag, "preloadRewarded codeId=$codeId userId=$userId sceneId=$sceneId extraKeys=${extra?.keys}")
                val activity = activityProvider?.invoke()
                // The activity is checked before the codeId, so an empty codeId with no activity
                // yields the activity error.
                if (activity == null || activity.isFinishing) {
                    Log.e(tag, "preloadRewarded activity unavailable")
                    result.error("STATE", "activity unavailable", null)
                    return
                }
                if (codeId.isEmpty()) {
                    Log.e(tag, "preloadRewarded codeId empty")
                    result.error("ARG", "codeId is empty", null)
                    return
                }
                // The extra is stored before start, so every event of this load carries it.
                requestExtras[codeId] = extra
                ensureSdkStart(onReady = { preloadRewardVideo(activity, codeId, userId, sceneId) })
                result.success(null)
            }
            "showPreloadedRewarded" -> {
                val codeId = call.argument<String>("codeId")?.trim().orEmpty()
                val sceneId = call.argument<String>("sceneId")?.trim().orEmpty()
                val seed = call.argument<Map<String, Any?>>("lifecycleSeed")
                Log.i(tag, "showPreloadedRewarded codeId=$codeId sceneId=$sceneId")
                val activity = activityProvider?.invoke()
                if (activity == null || activity.isFinishing) {
                    Log.e(tag, "showPreloadedRewarded activity unavailable")
                    result.error("STATE", "activity unavailable", null)
                    return
                }
                // Stale entries are pruned first. The ad is then taken out of the cache, so it can
                // be shown only once and a second show reports cache expired.
                pruneStaleCache()
                if (!hasFreshCache(codeId)) {
                    discardCached(codeId)
                    Log.e(tag, "showPreloadedRewarded cache expired codeId=$codeId")
                    sendEvent("failedToLoad", "cache expired", codeId)
                    result.error("STATE", "cache expired", null)
                    return
                }
                val ad = rewardedCache.remove(codeId)
                rewardedCacheTime.remove(codeId)
                if (ad == null) {
                    Log.e(tag, "showPreloadedRewarded no cached ad for codeId=$codeId")
                    sendEvent("failedToLoad", "no cached ad", codeId)
                    result.error("STATE", "no cached ad", null)
                    return
                }
                // The seed is applied with no explicit uuid, so a seed without a uuid leaves
                // lifecycleUuid empty.
                applyLifecycleSeed(seed)
                showRewardVideoFor(activity, ad, sceneId, codeId)
                result.success(null)
            }
            "hasCachedRewarded" -> {
                val codeId = call.argument<String>("codeId")?.trim().orEmpty()
                pruneStaleCache()
                // An empty codeId always answers false.
                result.success(codeId.isNotEmpty() && hasFreshCache(codeId))
            }
            "discardCachedRewarded" -> {
                val codeId = call.argument<String>("codeId")?.trim().orEmpty()
                // An empty codeId is ignored but still answered with success.
                if (codeId.isNotEmpty()) {
                    discardCached(codeId)
                    Log.i(tag, "discardCachedRewarded codeId=$codeId")
                }
                result.success(null)
            }
            "discardAllCachedRewarded" -> {
                discardAllCached()
                Log.i(tag, "discardAllCachedRewarded")
                result.success(null)
            }
            "ensureMediationStarted" -> {
                if (appContext == null) {
                    result.error("STATE", "context unavailable", null)
                    return
                }
                // The reply is sent only after start succeeds or fails, possibly from the SDK
                // callback.
                ensureMediationStarted({ replySuccess(result) }, { msg -> replyError(result, msg) })
            }
            "startRewarded" -> {
                val codeId = call.argument<String>("codeId")?.trim().orEmpty()
                val userId = call.argument<String>("userId")?.trim().orEmpty()
                val sceneId = call.argument<String>("sceneId")?.trim().orEmpty()
                val uuid = call.argument<String>("lifecycleUuid")?.trim().orEmpty()
                val seed = call.argument<Map<String, Any?>>("lifecycleSeed")
                val extra = ExtraPayload.getExtra(call)
                Log.i(tag, "startRewarded codeId=$codeId userId=$userId sceneId=$sceneId uuid=$uuid extraKeys=${extra?.keys}")
                val activity = activityProvider?.invoke()
                if (activity == null || activity.isFinishing) {
                    Log.e(tag, "startRewarded activity unavailable")
                    result.error("STATE", "activity unavailable", null)
                    return
                }
                if (codeId.isEmpty()) {
                    Log.e(tag, "startRewarded codeId empty")
                    result.error("ARG", "codeId is empty", null)
                    return
                }
                // A uuid inside the seed takes precedence over the lifecycleUuid argument.
                applyLifecycleSeed(seed, uuid)
                requestExtras[codeId] = extra
                ensureSdkStart(onReady = {
                    Log.i(tag, "TTAdSdk.start success, start loading rewarded")
                    loadRewardVideo(activity, codeId, userId, sceneId, false)
                })
                result.success(null)
            }
            "showSplashAd" -> {
                val codeId = call.argument<String>("codeId")?.trim().orEmpty()
                // A missing timeout defaults to 5 s before loadSplashAd clamps it to 3–10.
                val timeoutSec = call.argument<Int>("timeoutSec") ?: 5
                val seed = call.argument<Map<String, Any?>>("lifecycleSeed")
                Log.i(tag, "showSplashAd codeId=$codeId timeoutSec=$timeoutSec uuid=${seed?.get("uuid")}")
                val activity = activityProvider?.invoke()
                if (activity == null || activity.isFinishing) {
                    Log.e(tag, "showSplashAd activity unavailable")
                    result.error("STATE", "activity unavailable", null)
                    return
                }
                if (codeId.isEmpty()) {
                    Log.e(tag, "showSplashAd codeId empty")
                    result.error("ARG", "codeId is empty", null)
                    return
                }
                // The seed's session begins with the activity's application context.
                applyLifecycleSeed(seed, context = activity.applicationContext)
                val context = appContext ?: activity.applicationContext
                ensureSdkStart(onReady = { loadSplashAd(activity, context, codeId, timeoutSec) })
                result.success(null)
            }
            "getBridgeInfo" -> {
                // The advertised list matches the when branches of this method.
                result.success(
                    BridgeInfo.base() + mapOf(
                        "bridge" to "csj",
                        "supportedMethods" to listOf(
                            "initSdk",
                            "preloadRewarded",
                            "showPreloadedRewarded",
                            "hasCachedRewarded",
                            "discardCachedRewarded",
                            "discardAllCachedRewarded",
                            "ensureMediationStarted",
                            "startRewarded",
                            "showSplashAd",
                            "getBridgeInfo",
                        ),
                    ),
                )
            }
            else -> result.notImplemented()
        }
    }

    // endregion

    // region ====== 通用方法 ======

    private fun applyLifecycleSeed(seed: Map<String, Any?>?, explicitUuid: String = "", context: Context? = null) {
        // The seed's uuid wins and the explicit one is the fallback; with neither, lifecycleUuid
        // becomes empty and tracking stops. For example, seed {"uuid": " a1 "} gives "a1".
        val fromSeed = seed?.get("uuid")?.toString()?.trim().orEmpty()
        lifecycleUuid = fromSeed.ifEmpty { explicitUuid }
        // A logger session starts only when a seed exists and a uuid resulted.
        if (seed != null && lifecycleUuid.isNotEmpty()) {
            AdLifecycleLogger.beginSession(seed, context ?: appContext)
        }
    }

    /**
     * Used as the ready callback of ensureMediationStarted so the reply waits for start.
     */
    private fun replySuccess(result: MethodChannel.Result) {
        result.success(null)
    }

    /**
     * Start failures reach Flutter as a STATE error carrying the failure message.
     */
    private fun replyError(result: MethodChannel.Result, msg: String) {
        result.error("STATE", msg, null)
    }

    // endregion
}
