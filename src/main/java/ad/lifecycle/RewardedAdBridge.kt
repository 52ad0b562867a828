/*
 * Runs rewarded-video requests for the Kuaishou, Baidu and Tencent ad SDKs behind one Flutter
 * method channel and reports each ad's lifecycle as maps on one event channel. A startRewarded
 * call stores the request's code id, uuid and extra in shared fields, starts the matching SDK if
 * needed and loads an ad. The per-SDK listener classes call back into this object, which keeps
 * per-request flags and sends events through sendEvent. attach must run before any call, and
 * events are dropped while no event sink is set. Two main-looper timers guard the load and the
 * Kuaishou play start.
 */
package ad.lifecycle

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.baidu.mobads.sdk.api.BDAdConfig
import com.baidu.mobads.sdk.api.BDDialogParams
import com.baidu.mobads.sdk.api.RequestParameters
import com.baidu.mobads.sdk.api.RewardVideoAd
import com.example.magic_app.DiagnosticLog
import com.talrebex.galratix.GalraTixCollector
import galratix.collect.AdShowState
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsCustomController
import com.kwad.sdk.api.KsRewardVideoAd
import com.kwad.sdk.api.KsScene
import com.kwad.sdk.api.KsVideoPlayConfig
import com.kwad.sdk.api.SdkConfig
import com.qq.e.ads.cfg.MultiProcessFlag
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions
import com.qq.e.comm.managers.GDTAdSdk
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object RewardedAdBridge : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * A load that reaches none of loaded, displayStart, closed or a failure within 60 s is
     * reported as failedToLoad; sendEvent cancels this timer on those events.
     */
    private const val LOAD_TIMEOUT_MS = 60000L
    /**
     * Time allowed after showRewardVideoAd for Kuaishou playback to start.
     */
    private const val KS_PLAY_TIMEOUT_MS = 15000L

    // --- State ---
    private var appContext: Context? = null
    /**
     * Queried at each request and again before a Kuaishou show, so the activity current at show
     * time is used when the provider returns one.
     */
    private var activityProvider: (() -> Activity?)? = null
    /**
     * Set by onListen and cleared by onCancel.
     */
    private var eventSink: EventChannel.EventSink? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Guards ksInitInProgress and both pending lists; ksInitDone is also read outside it as a fast
     * path.
     */
    private val ksInitLock = Any()
    private var ksStarted = false
    private var ksInitDone = false
    private var ksInitInProgress = false

    // Callbacks waiting for the KS SDK start to finish
    private val pendingKsCallbacks = ArrayList<() -> Unit>()
    // The failure callbacks of the calls queued behind a running start
    private val pendingKsFailures = ArrayList<(String) -> Unit>()
    /**
     * Baidu per-request flags, reset by startBaidu: granted limits rewardGranted to one send, and
     * rejected blocks the close-time grant after a failed verify.
     */
    internal var baiduRewardGranted = false
    internal var baiduRewardRejected = false
    internal var ksCachedAds: List<KsRewardVideoAd>? = null
    /**
     * Set once displayStart is sent; after that the play timeout and the load timeout both stand
     * down.
     */
    internal var ksDisplayStarted = false
    internal var ksCacheFailed = false
    /**
     * A failure held while a Kuaishou page is on screen, sent as failedToPlay by
     * handleKsDeferredClose when the page closes.
     */
    internal var deferredError: String? = null
    private var loadTimeoutTask: Runnable? = null
    private var ksPlayTimeoutTask: Runnable? = null
    private var baiduInitDone = false
    /**
     * Set by GdtStartListener on success; ensureGdtInit skips starting only while gdtStarted is
     * true and gdtAppIdInUse equals the id readAppId returns.
     */
    internal var gdtStarted = false
    internal var gdtAppIdInUse = ""
    /**
     * Filled when Kuaishou start finishes; saving a different id clears it with ksInitDone, so the
     * next ensureKsInit goes through start again.
     */
    private var ksAppId = ""
    private var baiduAppId = ""

    private var activeCodeId = ""
    private var activeAdnName = ""
    private var activeLifecycleUuid = ""
    /** The request's extra, sent with every event as extraJson; set alongside activeLifecycleUuid. */
    private var activeExtra: Map<*, *>? = null

    // =========================================================================
    // Generic dispatch
    // =========================================================================

    private fun resolveAdnName(platform: String): String {
        // Prefix match: "ks_rv" gives ks, "baidu" gives baidu, and anything else, including an
        // unsupported name, gives tencent.
        return if (platform.startsWith("ks")) "ks"
        else if (platform.startsWith("baidu")) "baidu"
        else "tencent"
    }

    // =========================================================================
    // Channel setup
    // =========================================================================

    fun attach(
        context: Context,
        methodChannel: MethodChannel,
        eventChannel: EventChannel,
        activityProvider: () -> Activity?
    ) {
        // Only the application context is kept, so this process-wide object holds no activity.
        appContext = context.applicationContext
        this.activityProvider = activityProvider
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startRewarded" -> {
                    // Arguments are trimmed and a missing one becomes empty; the platform is also
                    // lowercased, so "KS" matches ks.
                    val platform = (call.argument<String>("platform") ?: "").trim().lowercase()
                    val codeId = (call.argument<String>("codeId") ?: "").trim()
                    val userId = (call.argument<String>("userId") ?: "").trim()
                    val extra = ExtraPayload.getExtra(call)
                    // The uuid and extra are stored before validation, so even a rejected call
                    // replaces those of the previous request.
                    activeLifecycleUuid = (call.argument<String>("lifecycleUuid") ?: "").trim()
                    activeExtra = extra
                    DiagnosticLog.logInfo("AdnRewardedBridge", "startRewarded platform=$platform codeId=$codeId extraKeys=${extra?.keys}")
                    val activity = activityProvider?.invoke()
                    // A missing or finishing activity fails the call before any SDK is touched,
                    // and no event is sent.
                    if (activity == null || activity.isFinishing) {
                        result.error("STATE", "activity unavailable", null)
                        return
                    }
                    if (platform.isEmpty() || codeId.isEmpty()) {
                        result.error("ARG", "platform/codeId required", null)
                        return
                    }
                    activeCodeId = codeId
                    activeAdnName = resolveAdnName(platform)
                    when {
                        platform.startsWith("ks") -> startKsRewarded(activity, codeId, userId)
                        platform.startsWith("baidu") -> startBaidu(activity, codeId, userId)
                        // Example: "tencent_rv", "adnet" and exactly "gdt" reach the Tencent path;
                        // "gdt2" falls through to unsupported.
                        platform.startsWith("tencent") || platform.startsWith("adnet") || platform == "gdt" ->
                            startGdtRewarded(codeId, userId, activity)
                        else -> {
                            sendEvent("failedToLoad", "unsupported platform: $platform")
                            result.error("ARG", "unsupported platform", null)
                            return
                        }
                    }
                    result.success(null)
                }
            "saveAdPlatformAppId" -> {
                val platform = (call.argument<String>("platform") ?: "").trim()
                val appId = (call.argument<String>("appId") ?: "").trim()
                val ctx = appContext
                if (ctx == null || platform.isEmpty() || appId.isEmpty()) {
                    result.error("ARG", "platform/appId required", null)
                    return
                }
                saveAppId(ctx, platform, appId)
                // Saving an id that differs from the one in use marks that SDK as not started, so
                // the next ensure call starts it with the new id; saving the same id changes
                // nothing.
                if (isGdtPlatform(platform) && gdtAppIdInUse.isNotEmpty() && gdtAppIdInUse != appId) {
                    gdtStarted = false
                    gdtAppIdInUse = ""
                }
                // Example: with ksAppId "111", saving "222" for "KS" clears ksInitDone; saving
                // "111" leaves it set.
                if (platform.lowercase().startsWith("ks") && ksAppId.isNotEmpty() && ksAppId != appId) {
                    ksStarted = false
                    ksInitDone = false
                    ksAppId = ""
                }
                if (platform.lowercase().startsWith("baidu") && baiduAppId.isNotEmpty() && baiduAppId != appId) {
                    baiduInitDone = false
                    baiduAppId = ""
                }
                result.success(null)
            }
            "ensureKsSdkStarted" -> {
                val ctx = appContext
                if (ctx == null) {
                    result.error("STATE", "context unavailable", null)
                    return
                }
                // onResult may be queued behind an init already running; on failure that init's
                // message comes back as STATE.
                ensureKsInit(ctx, onResult = { result.success(null) }) { msg ->
                    result.error("STATE", msg, null)
                }
            }
            "ensureBaiduSdkStarted" -> {
                val ctx = appContext
                if (ctx == null) {
                    result.error("STATE", "context unavailable", null)
                    return
                }
                // No failure path here: the call succeeds once ensureBaiduInit's init calls
                // return.
                ensureBaiduInit(ctx) { result.success(null) }
            }
            "ensureTencentSdkStarted" -> {
                val ctx = appContext
                if (ctx == null) {
                    result.error("STATE", "context unavailable", null)
                    return
                }
                // On start failure the listener emits failedToLoad and the call answers STATE.
                ensureGdtInit(ctx, { msg -> result.error("STATE", msg, null) }) { result.success(null) }
            }
            "getBridgeInfo" -> {
                // Keys given here win over any clash in BridgeInfo.base()'s map.
                result.success(BridgeInfo.base() + mapOf(
                    "bridge" to "adn",
                    "supportedMethods" to listOf(
                        "startRewarded",
                        "saveAdPlatformAppId",
                        "ensureKsSdkStarted",
                        "ensureBaiduSdkStarted",
                        "ensureTencentSdkStarted",
                        "getBridgeInfo"
                    )
                ))
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // =========================================================================
    // SDK init
    // =========================================================================

    private fun ensureBaiduInit(context: Context, onReady: () -> Unit) {
        // Done once per app id: baiduInitDone stays true until a different Baidu id is saved.
        if (baiduInitDone) {
            onReady()
            return
        }
        // When GroMore mediation has already started, Baidu counts as ready without its own init,
        // and baiduAppId is left as it was.
        if (CsjGromoreBridge.isSdkStarted()) {
            DiagnosticLog.logInfo("AdnRewardedBridge", "ensureBaiduInit skip: GroMore mediation already started")
            baiduInitDone = true
            onReady()
            return
        }
        val appId = readAppId(context, "baidu", "BAIDU_APP_ID")
        DiagnosticLog.logInfo("AdnRewardedBridge", "ensureBaiduInit appId=$appId")
        BDAdConfig.Builder()
            .setAppName(context.applicationInfo.loadLabel(context.packageManager).toString())
            .setAppsid(appId)
            .setDialogParams(BDDialogParams.Builder().setDlDialogType(0).setDlDialogAnimStyle(0).build())
            .setMtjSwitch(false)
            .setDebug(false)
            .build(context)
            .init()
        // The flags are set only after init returns, so an exception from init leaves
        // baiduInitDone false.
        AdSdkSettings.onBaiduInitialized()
        baiduInitDone = true
        baiduAppId = appId
        onReady()
    }

    private fun ensureGdtInit(context: Context, onFailed: (String) -> Unit = {}, onReady: () -> Unit) {
        val appId = readAppId(context, "tencent", "GDT_APP_ID")
        DiagnosticLog.logInfo("AdnRewardedBridge", "ensureGdtInit appId=$appId started=$gdtStarted inUse=$gdtAppIdInUse")
        // Reuse needs both a started SDK and the same app id; after saveAdPlatformAppId switches
        // ids, gdtStarted is false and start runs again.
        if (gdtStarted && gdtAppIdInUse == appId) {
            onReady()
            return
        }
        MultiProcessFlag.setMultiProcess(false)
        // An init failure is only logged; initWithoutStart and start still run, and start's
        // listener decides the outcome.
        try {
            GDTAdSdk.init(context, appId)
        } catch (e: Exception) {
            DiagnosticLog.logWarning("AdnRewardedBridge", "GDTAdSdk.init: ${e.message}")
        }
        GDTAdSdk.initWithoutStart(context, appId)
        // onReady runs from GdtStartListener only on success; on failure the listener sends
        // failedToLoad and calls onFailed, which startGdtRewarded leaves at its empty default.
        GDTAdSdk.start(GdtStartListener(appId, onReady, onFailed))
    }

    /**
     * The unlocked check is a fast path and the locked one decides. Only the first caller past the
     * lock starts init; later callers just queue onResult and onFailed.
     */
    private fun ensureKsInit(context: Context, onResult: () -> Unit, onFailed: (String) -> Unit) {
        if (ksInitDone) {
            onResult()
            return
        }
        synchronized(ksInitLock) {
            if (ksInitDone) {
                onResult()
                return
            }
            // onResult is queued before the in-progress check, so the starter's own callback is
            // flushed with the rest on success.
            pendingKsCallbacks.add(onResult)
            // A caller joining a running init only queues its failure callback; the starter's
            // onFailed is passed on to initKsDirect or reportKsInitFailure instead.
            if (ksInitInProgress) {
                pendingKsFailures.add(onFailed)
                return
            }
            ksInitInProgress = true
        }
        // If the SDK reports an init that this object has not seen finish, start is tried
        // directly, and applyKsAppId with no argument reads the id back from the SDK.
        if (KsAdSDK.haseInit()) {
            DiagnosticLog.logWarning("AdnRewardedBridge", "ensureKsInit: KsAdSDK.haseInit without prior ksStartSuccess, try start")
            try {
                KsAdSDK.start()
                applyKsAppId()
                flushKsCallbacks()
                return
            } catch (e: Exception) {
                reportKsInitFailure("KsAdSDK start retry failed: ${e.message}", onFailed)
                return
            }
        }
        initKsDirect(context, onFailed)
    }

    private fun initKsDirect(context: Context, onFailed: (String) -> Unit) {
        val appId = readAppId(context, "ks", "KS_APP_ID")
        DiagnosticLog.logInfo("AdnRewardedBridge", "ensureKsInit direct init appId=$appId")
        AdSdkSettings.prepareKsInit()
        KsAdCacheDirs.ensureCacheDirs(context)
        try {
            KsAdSDK.init(
                context,
                SdkConfig.Builder()
                    .appId(appId)
                    .appName("巧手易")
                    .showNotification(true)
                    .debug(false)
                    .customController(ksCustomController())
                    .setStartCallback(KsInitListener(appId, onFailed))
                    .build()
            )
            // The outcome arrives through KsInitListener, which flushes or fails the queue; only a
            // thrown exception is reported here.
            KsAdSDK.start()
        } catch (e: Exception) {
            reportKsInitFailure("KsAdSDK init failed: ${e.message}", onFailed)
        }
    }

    private fun ksCustomController(): KsCustomController = AdSdkSettings.ksCustomController()

    /**
     * Called with the id from KsInitListener, or with none from the retry path; with none,
     * KsAdSDK.getAppId() is read, null gives "", and a throw keeps the previous ksAppId.
     */
    internal fun applyKsAppId(appId: String = "") {
        ksInitDone = true
        ksStarted = true
        if (appId.isNotEmpty()) {
            ksAppId = appId
            return
        }
        ksAppId = try {
            KsAdSDK.getAppId() ?: ""
        } catch (_: Throwable) {
            ksAppId
        }
    }

    internal fun flushKsCallbacks() {
        var callbacks: List<() -> Unit> = emptyList()
        synchronized(ksInitLock) {
            ksInitInProgress = false
            // The queue is copied and cleared under the lock and run later on the main thread,
            // outside the lock; queued failure callbacks are dropped without being called.
            callbacks = pendingKsCallbacks.toList()
            pendingKsCallbacks.clear()
            pendingKsFailures.clear()
        }
        mainHandler.post { callbacks.forEach { it() } }
    }

    /**
     * Clears every queued callback; the onFailed passed here and those of the queued calls are
     * told.
     */
    internal fun reportKsInitFailure(message: String, onFailed: (String) -> Unit) {
        var failures: List<(String) -> Unit> = emptyList()
        synchronized(ksInitLock) {
            ksInitInProgress = false
            pendingKsCallbacks.clear()
            failures = pendingKsFailures.toList()
            pendingKsFailures.clear()
        }
        DiagnosticLog.logError("AdnRewardedBridge", "ensureKsInit failed: $message")
        // Failure callbacks run on the calling thread, while success callbacks are posted to the
        // main thread.
        onFailed(message)
        failures.forEach { it(message) }
    }

    // =========================================================================
    // Rewarded ads: Baidu
    // =========================================================================

    private var baiduRewardShown = false
    /**
     * Set by a non-cache load error; stops a later online result from being shown and makes the
     * play timeout do nothing.
     */
    internal var ksFatalError = false
    /**
     * Set just before showRewardVideoAd; blocks any further show and routes later errors into
     * deferredError.
     */
    internal var ksShown = false

    private fun startBaidu(activity: Activity, codeId: String, userId: String) {
        // Reset per request before mediation start, so each request can grant once.
        baiduRewardGranted = false
        baiduRewardRejected = false
        baiduRewardShown = false
        // Both Baidu and Kuaishou wait for CsjGromoreBridge's mediation start; its failure message
        // becomes failedToLoad.
        CsjGromoreBridge.ensureMediationStarted(
            { initBaiduAndLoad(activity, codeId, userId) },
            { msg -> sendEvent("failedToLoad", msg) }
        )
    }

    private fun initBaiduAndLoad(activity: Activity, codeId: String, userId: String) {
        ensureBaiduInit(activity.applicationContext) {
            loadBaiduAd(activity, codeId, userId)
        }
    }

    private fun loadBaiduAd(activity: Activity, codeId: String, userId: String) {
        // The listener is handed to the ad as it is made, and is given that ad right after.
        val listener = BaiduRewardListener()
        val ad = RewardVideoAd(activity, codeId, listener)
        listener.ad = ad
        if (userId.isNotEmpty()) ad.setUserId(userId)
        if (activeLifecycleUuid.isNotEmpty()) ad.setExtraInfo(activeLifecycleUuid)
        ad.setRequestParameters(
            RequestParameters.Builder().build()
        )
        // The timer starts before load(); once this request's Baidu ad has been shown, the timer
        // task ignores its own firing.
        scheduleLoadTimeout("baidu")
        ad.load()
    }

    internal fun showBaiduAd(ad: RewardVideoAd) {
        // Called from both onAdLoaded and onVideoDownloadSuccess; the first call while the ad
        // reports ready shows it, and the flag keeps a second call from showing it again.
        if (baiduRewardShown || !ad.isReady) return
        baiduRewardShown = true
        ad.show()
    }

    internal fun grantBaiduReward(ad: RewardVideoAd, extra: Map<*, *>?, reason: String) {
        // Both onRewardVerify and a near-complete close lead here. Example: extra {trans_id=9}
        // gives transId "9", and a null extra gives "".
        if (baiduRewardGranted) return
        baiduRewardGranted = true
        val transId = extra?.get("trans_id")?.toString() ?: ""
        DiagnosticLog.logInfo("AdnRewardedBridge", "baidu rewardGranted reason=$reason verify transId=$transId")
        sendEvent(
            "rewardGranted",
            transId = transId,
            adExtInfo = formatExtras(extra),
            ecpmCent = ad.getECPMLevel()?.trim() ?: ""
        )
    }

    // =========================================================================
    // Rewarded ads: GDT
    // =========================================================================

    private fun startGdtRewarded(codeId: String, userId: String, activity: Activity) {
        // Unlike Kuaishou and Baidu, Tencent does not wait for mediation start; a start failure is
        // reported only by GdtStartListener's failedToLoad.
        ensureGdtInit(activity.applicationContext) {
            loadGdtAd(codeId, userId, activity)
        }
    }

    private fun loadGdtAd(codeId: String, userId: String, activity: Activity) {
        val listener = TencentRewardListener()
        // The listener gets the ad right after it is made and before loadAD, since its handlers
        // read it.
        val ad = RewardVideoAD(activity, codeId, listener)
        listener.ad = ad

        val options = ServerSideVerificationOptions.Builder().apply {
            if (userId.isNotEmpty()) setUserId(userId)
            if (activeLifecycleUuid.isNotEmpty()) setCustomData(activeLifecycleUuid)
        }.build()
        ad.setServerSideVerificationOptions(options)
        scheduleLoadTimeout("gdt")
        ad.loadAD()
    }

    internal fun gdtEcpm(ad: RewardVideoAD): String {
        // Example: eCPM 150 gives "150"; 0, a negative value or a throw give "", which sendEvent
        // omits.
        return try { ad.getECPM().takeIf { it > 0 }?.toString() ?: "" } catch (_: Throwable) { "" }
    }

    internal fun gdtRequestId(ad: RewardVideoAD): String {
        return try {
            // A null extra-info map, a missing request_id or a throw give "".
            ad.getExtraInfo()?.get("request_id")?.toString()?.trim() ?: ""
        } catch (_: Throwable) { "" }
    }

    // =========================================================================
    // Rewarded ads: Kuaishou
    // =========================================================================

    private fun startKsRewarded(activity: Activity, codeId: String, userId: String) {
        // resetState runs here and again in loadKsAd, so the previous request's flags and play
        // timer are cleared both before mediation start and right before the load.
        resetState()
        CsjGromoreBridge.ensureMediationStarted(
            { initKsAndLoad(activity, codeId, userId) },
            { msg -> sendEvent("failedToLoad", msg) }
        )
    }

    private fun initKsAndLoad(activity: Activity, codeId: String, userId: String) {
        ensureKsInit(
            activity.applicationContext,
            onResult = { loadKsAd(activity, codeId, userId) },
            onFailed = { msg -> sendEvent("failedToLoad", msg) }
        )
    }

    private fun loadKsAd(activity: Activity, codeId: String, userId: String) {
        // The code id must parse as a Long: "1234" loads, while "abc" fails with invalid ks posId
        // before any timer is set.
        val posId = codeId.toLongOrNull()
        if (posId == null) {
            sendEvent("failedToLoad", "invalid ks posId")
            return
        }
        resetState()
        KsAdCacheDirs.ensureCacheDirs(activity.applicationContext)
        val extraData = mutableMapOf("thirdUserId" to userId)
        // The request uuid travels in the reward callback's extra data under extraData, beside
        // thirdUserId.
        if (activeLifecycleUuid.isNotEmpty()) extraData["extraData"] = activeLifecycleUuid
        val scene = KsScene.Builder(posId)
            .screenOrientation(1)
            .rewardCallbackExtraData(extraData)
            .build()
        DiagnosticLog.logInfo("AdnRewardedBridge", "loadRewardVideoAd posId=$posId ksAppId=$ksAppId")
        scheduleLoadTimeout("ks")
        // A new KsLoadListener is made per request; it shows the first ad of the online result
        // through showKsAdFromList.
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, KsLoadListener(activity))
    }

    internal fun showKsAdFromList(activity: Activity, ads: List<KsRewardVideoAd>?, source: String) {
        if (ksShown) return
        // Prefers the activity the provider gives now over the one captured at request time.
        val targetActivity = activityProvider?.invoke() ?: activity
        if (targetActivity.isFinishing) {
            sendEvent("failedToLoad", "activity finishing")
            return
        }
        // Only the first ad is used; a null or empty list ends the request with failedToLoad.
        val ad = ads?.firstOrNull() ?: run {
            DiagnosticLog.logWarning("AdnRewardedBridge", "ks show skipped source=$source ad=null")
            if (!ksShown) sendEvent("failedToLoad", "ks ad unavailable")
            return
        }
        var enabled = true
        // A throw while reading isAdEnable counts as enabled; false is only logged, and the ad is
        // shown anyway.
        try {
            enabled = ad.isAdEnable
        } catch (_: Throwable) {}
        if (!enabled) {
            DiagnosticLog.logWarning("AdnRewardedBridge", "ks show source=$source isAdEnable=false, try anyway")
        }
        // ksShown is set before the show call, so errors arriving during the show are deferred
        // instead of sent as failedToLoad.
        ksShown = true
        showKsAd(targetActivity, ad, source)
    }

    private fun showKsAd(activity: Activity, ad: KsRewardVideoAd, source: String) {
        // This eCPM is sent with loaded and given to both listeners as the fallback for
        // displayStart.
        val ecpm = try { ad.getECPM().takeIf { it > 0 }?.toString() ?: "" } catch (_: Throwable) { "" }
        DiagnosticLog.logInfo("AdnRewardedBridge", "ks showRewardVideoAd source=$source ecpm=$ecpm")
        sendEvent("loaded", ecpmCent = ecpm)
        ad.setInnerAdInteractionListener(KsInnerAdListener(source, ad, ecpm))
        ad.setRewardAdInteractionListener(KsRewardListener(source, ad, ecpm))
        ad.showRewardVideoAd(
            activity,
            KsVideoPlayConfig.Builder()
                .showLandscape(false)
                .videoSoundEnable(true)
                .build()
        )
        // The play timer starts after the show call; notifyKsDisplayStart, a play error, a close,
        // a fatal load error or resetState cancel it.
        scheduleKsPlayTimeout()
    }

    internal fun notifyKsDisplayStart(ad: KsRewardVideoAd, ecpm: String) {
        // Either listener may call this; the flag lets only the first call send displayStart.
        if (ksDisplayStarted) return
        ksDisplayStarted = true
        cancelKsTimeout()
        var ecpmCent = ecpm
        // A fresh positive eCPM from the ad replaces the one read at show time; zero or a throw
        // keep the earlier value.
        try {
            val value = ad.getECPM()
            if (value > 0) ecpmCent = value.toString()
        } catch (_: Throwable) {}
        sendEvent("displayStart", ecpmCent = ecpmCent)
    }

    internal fun handleKsDeferredClose() {
        // Reading clears the deferred error, so a second close sends no failure; blank text counts
        // as none.
        val error = deferredError?.trim() ?: ""
        deferredError = null
        if (error.isNotEmpty()) {
            DiagnosticLog.logWarning("AdnRewardedBridge", "ks deferred failure on close: $error")
            sendEvent("failedToPlay", error)
        }
    }

    // =========================================================================
    // Load timeouts
    // =========================================================================

    private fun scheduleLoadTimeout(adn: String) {
        cancelLoadTimeout()
        val task = Runnable {
            // Ignored once this request's KS display has started or its Baidu ad has been shown.
            if ((adn == "ks" && ksDisplayStarted) || (adn == "baidu" && baiduRewardShown)) return@Runnable
            DiagnosticLog.logError("AdnRewardedBridge", "adn load watchdog timeout label=$adn codeId=$activeCodeId")
            sendEvent("failedToLoad", "load timeout after ${LOAD_TIMEOUT_MS}ms ($adn)")
        }
        loadTimeoutTask = task
        mainHandler.postDelayed(task, LOAD_TIMEOUT_MS)
    }

    private fun cancelLoadTimeout() {
        loadTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        loadTimeoutTask = null
    }

    private fun scheduleKsPlayTimeout() {
        cancelKsTimeout()
        val task = Runnable {
            // Clears the field first to mark this timer as spent before the checks run.
            ksPlayTimeoutTask = null
            if (ksDisplayStarted || ksFatalError) return@Runnable
            // Not shown: the failure is sent now. Shown: it waits in deferredError until
            // onPageDismiss.
            if (!ksShown) {
                DiagnosticLog.logError("AdnRewardedBridge", "ks play start timeout ${KS_PLAY_TIMEOUT_MS}ms (not shown)")
                sendEvent("failedToLoad", "ks play start timeout")
                return@Runnable
            }
            DiagnosticLog.logError("AdnRewardedBridge", "ks play start timeout ${KS_PLAY_TIMEOUT_MS}ms (shell shown)")
            // 已展示：失败在关闭时上报
            deferredError = "ks play start timeout"
        }
        ksPlayTimeoutTask = task
        mainHandler.postDelayed(task, KS_PLAY_TIMEOUT_MS)
    }

    internal fun cancelKsTimeout() {
        ksPlayTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        ksPlayTimeoutTask = null
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private fun isGdtPlatform(platform: String): Boolean {
        val p = platform.trim().lowercase()
        return p.startsWith("tencent") || p.startsWith("adnet") || p == "gdt"
    }

    internal fun isCacheOnlyError(code: Int, msg: String?): Boolean {
        // Code 40004, or a message containing 40004 or the given Chinese phrase, is a cache-only
        // failure; a null message counts as empty.
        if (code == 40004) return true
        val m = msg?.trim() ?: ""
        return m.contains("40004") || m.contains("视频资源缓存失败")
    }

    /**
     * Example key: platform "ks" and package "com.a" give "ks_appid_com.a". An empty stored value
     * or a read error falls back to defaultAppId.
     */
    private fun readAppId(context: Context, platform: String, defaultAppId: String): String {
        try {
            val key = platform.lowercase() + "_appid_" + context.packageName
            val stored = context.getSharedPreferences("AdAppIdPrefs", Context.MODE_PRIVATE).getString(key, defaultAppId)?.trim() ?: ""
            if (stored.isNotEmpty()) return stored
        } catch (_: Throwable) {}
        return defaultAppId
    }

    private fun saveAppId(context: Context, platform: String, appId: String) {
        try {
            val key = platform.lowercase() + "_appid_" + context.packageName
            // apply() writes in the background, so readAppId sees the new id at once even before
            // it reaches disk.
            context.getSharedPreferences("AdAppIdPrefs", Context.MODE_PRIVATE).edit().putString(key, appId).apply()
            DiagnosticLog.logInfo("AdnRewardedBridge", "saveAdPlatformAppId platform=$platform appId=$appId")
        } catch (e: Exception) {
            DiagnosticLog.logError("AdnRewardedBridge", "saveAdPlatformAppId failed", e)
        }
    }

    /**
     * Also cancels the play timer, so a timer from a previous Kuaishou ad cannot report into the
     * new request.
     */
    private fun resetState() {
        ksCachedAds = null
        ksShown = false
        ksDisplayStarted = false
        ksCacheFailed = false
        ksFatalError = false
        deferredError = null
        cancelKsTimeout()
    }

    internal fun formatExtras(extra: Map<*, *>?): String {
        // Example: {a=1, b=2} gives "a=1,b=2"; null or empty gives "".
        if (extra.isNullOrEmpty()) return ""
        return extra.entries.joinToString(",") { "${it.key}=${it.value}" }
    }

    internal fun sendEvent(
        state: String,
        message: String = "",
        codeId: String = activeCodeId,
        transId: String = "",
        adnName: String = activeAdnName,
        adExtInfo: String = "",
        ecpmCent: String = "",
        requestId: String = "",
        extra: Map<*, *>? = activeExtra
    ) {
        // Any of these events ends the load wait; clicked, displayEnd and rewardGranted leave the
        // timer running.
        when (state) {
            "closed", "loaded", "displayStart", "failedToLoad", "failedToPlay" -> cancelLoadTimeout()
        }
        // The ad's show, until it closes: material collected from its page carries this request's
        // uuid, show id and code id, as GroMore's shows do.
        if (state == "displayStart") {
            // The show id is adnName:uuid, or adnName:current millis when no uuid was given.
            AdShowState.startShow(activeLifecycleUuid, "$adnName:${activeLifecycleUuid.ifEmpty { System.currentTimeMillis().toString() }}")
            GalraTixCollector.onGroMoreRewardVideoShow(codeId, activeLifecycleUuid, null, adnName)
        } else if (state == "closed") {
            AdShowState.clear()
        }
        DiagnosticLog.logInfo("AdnRewardedBridge", "sendEvent event=$state error=$message codeId=$codeId ecpmCent=$ecpmCent transId=$transId")
        // Empty optional fields are left out; event, error, codeId, adnName and bridgeVersion are
        // always present.
        val payload = buildMap<String, Any?> {
            put("event", state)
            put("error", message)
            put("codeId", codeId)
            put("adnName", adnName)
            if (transId.isNotEmpty()) put("transId", transId)
            if (adExtInfo.isNotEmpty()) put("adExtInfo", adExtInfo)
            if (ecpmCent.isNotEmpty()) put("ecpmCent", ecpmCent)
            if (requestId.isNotEmpty()) put("requestId", requestId)
            if (activeLifecycleUuid.isNotEmpty()) put("lifecycleUuid", activeLifecycleUuid)
            put("bridgeVersion", "1")
            ExtraPayload.appendExtraJson(this, extra)
        }
        eventSink?.success(payload)
    }
}
