package com.talrebex.galratix;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import ad.material.heuristic.LifecycleHook;
import galratix.collect.AdShowState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * 素材采集协调者：安装生命周期钩子，按 ADN 维护当前展示的记录，抽取后内容有变化才交给监听者。
 */
public final class GalraTixCollector {

    private static final String TAG = "GalraTix-Collector";

    private static LifecycleHook lifecycleHook;
    private static Application application;
    private static OnGalraTixCollectedListener listener;

    /** The current show's records, one per ADN. */
    private static final Map<String, GalraTixRecord> records = new HashMap<>();
    /** The ad Activity the current records were collected from; null before the first. */
    private static WeakReference<Activity> recordsActivity;
    /** The JSON each record had when it was last handed on. */
    private static final Map<GalraTixRecord, String> handedOn = new WeakHashMap<>();

    /** What the GroMore show knows: its ad, code id, lifecycle uuid and ADN name. */
    private static WeakReference<Object> showAd = new WeakReference<>(null);
    private static String showCodeId;
    private static String showUuid;
    private static String showAdnName;

    private GalraTixCollector() {
    }

    /** 注册生命周期钩子（同一 Application 只注册一次），并保存监听者。 */
    public static synchronized void install(Application app, OnGalraTixCollectedListener l) {
        listener = l;
        if (lifecycleHook == null) {
            lifecycleHook = new LifecycleHook();
        }
        if (application != app) {
            app.registerActivityLifecycleCallbacks(lifecycleHook);
            application = app;
        }
    }

    public static LifecycleHook getLifecycleHook() {
        return lifecycleHook;
    }

    /** 视图树就绪：为该 ADN 的当前记录播种、抽取、定状态，内容有变化时交给监听者。 */
    public static synchronized void onViewTreeCollectedByNetwork(String adn, Consumer<GalraTixRecord> filler) {
        // Another ad Activity than the one the records came from is another ad: its records start
        // anew, and the GroMore show that went before it is over.
        Activity activity = lifecycleHook != null ? lifecycleHook.activityRef.get() : null;
        if (activity != null && recordsActivity != null && recordsActivity.get() != activity) {
            records.clear();
            clearShow();
        }
        if (activity != null) {
            recordsActivity = new WeakReference<>(activity);
        }
        GalraTixRecord record = records.get(adn);
        if (record == null) {
            record = new GalraTixRecord();
            record.collectTime = System.currentTimeMillis();
            record.extractSource = "METADATA_ONLY";
            record.extractFailReason = "waiting view tree";
            records.put(adn, record);
        }
        seed(record, adn);
        filler.accept(record);
        updateStatus(record);
        handOnIfChanged(record);
    }

    /** 记录经 WebView 补全后再交一次。 */
    public static synchronized void onMaterialEnriched(GalraTixRecord record) {
        if (record == null) return;
        updateStatus(record);
        handOn(record);
    }

    /** 广告页暂停：该 ADN 的记录有变化时再交一次。 */
    public static synchronized void onAdSurfacePaused(String adn) {
        GalraTixRecord record = records.get(adn);
        if (record != null) {
            handOnIfChanged(record);
        }
    }

    /** GroMore 激励视频就绪：开始新一次展示的记录。 */
    public static synchronized void onGroMoreRewardVideoReady(String codeId, Object ad) {
        startShow(codeId, ad);
    }

    /** GroMore 激励视频展示：同一广告沿用就绪时开始的记录，补上 uuid 与 ADN 并播种。 */
    public static synchronized void onGroMoreRewardVideoShow(String codeId, String lifecycleUuid, Object ad,
            String adnName) {
        // A show with no ad object of its own (a direct ADN's) is always a new show.
        if (ad == null || showAd.get() != ad) {
            startShow(codeId, ad);
        }
        showCodeId = codeId;
        showUuid = lifecycleUuid;
        showAdnName = adnName;
        for (Map.Entry<String, GalraTixRecord> e : records.entrySet()) {
            seed(e.getValue(), e.getKey());
        }
    }

    private static void startShow(String codeId, Object ad) {
        records.clear();
        recordsActivity = null;
        clearShow();
        showAd = new WeakReference<>(ad);
        showCodeId = codeId;
    }

    private static void clearShow() {
        showAd = new WeakReference<>(null);
        showCodeId = null;
        showUuid = null;
        showAdnName = null;
    }

    /** Fills only what is still blank, from AdShowState and the GroMore show. */
    private static void seed(GalraTixRecord record, String adn) {
        if (isBlank(record.lifecycleUuid)) {
            String uuid = AdShowState.INSTANCE.getCurrentLifecycleUuid();
            record.lifecycleUuid = !isBlank(uuid) ? uuid : (isBlank(showUuid) ? null : showUuid);
        }
        if (isBlank(record.showId)) {
            String showId = AdShowState.INSTANCE.getCurrentShowId();
            record.showId = isBlank(showId) ? null : showId;
        }
        if (isBlank(record.adCodeId) && !isBlank(showCodeId)) {
            record.adCodeId = showCodeId;
        }
        // The GroMore show names the network that served; the ADN of the ad page stands in for it.
        if (!isBlank(showAdnName)) {
            record.networkName = showAdnName;
        } else if (isBlank(record.networkName)) {
            record.networkName = adn;
        }
    }

    private static void updateStatus(GalraTixRecord record) {
        boolean found = record.title != null || record.description != null || record.ctaText != null
                || record.mainImageUrl != null || record.videoUrl != null || record.iconUrl != null
                || record.landingPageUrl != null || record.deeplinkUrl != null
                || record.hasMainImage || record.hasVideoView || record.hasIcon;
        record.extractStatus = found ? "SUCCESS" : "FAILED";
    }

    private static void handOnIfChanged(GalraTixRecord record) {
        if (GalraTixJson.toJson(record).equals(handedOn.get(record))) return;
        handOn(record);
    }

    private static void handOn(GalraTixRecord record) {
        OnGalraTixCollectedListener l = listener;
        if (l != null) {
            try {
                l.onGalraTixCollected(record);
            } catch (Throwable e) {
                Log.w(TAG, "listener failed: " + e.getMessage());
            }
        }
        // Taken after the listener, which may still fill the record's uuid and show id.
        handedOn.put(record, GalraTixJson.toJson(record));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
