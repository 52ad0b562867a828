/*
 * Captures native ad material when the ad SDK asks a custom renderer for a view, and later copies
 * that material into a GalraTixRecord. MaterialCaptureRender is installed either globally through
 * ATRewardVideoAutoAd or on a single ad object by reflection. Its callback stores the material in
 * the shared static cache under its placement id and returns null, so no view is supplied.
 * fillRecordFromCache looks up a placement, checks the show id and the entry's age, then copies
 * the fields. Stale entries are evicted, and the cache is trimmed to 16 oldest-first, on every
 * store and lookup.
 */
package ixtedor.hook;

import android.util.Log;
import android.view.View;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNativeAdCustomRender;
import com.anythink.core.api.ATNativeAdInfo;
import com.anythink.core.api.IATThirdPartyMaterial;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * 注册 ATNativeAdCustomRender，在 render 回调时按 placementId 缓存 IATThirdPartyMaterial，
 * 之后由 fillRecordFromCache 把缓存的素材写入 GalraTixRecord。
 */
public abstract class IxteDorMaterialHook {

    private static final long EVICT_TTL_MS = 30_000L;
    private static final int MAX_ENTRIES = 16;

    /**
     * Holds one entry per placement id, so a later render for the same placement replaces the
     * earlier material.
     */
    public static final ConcurrentHashMap<String, CachedMaterial> cache = new ConcurrentHashMap<>();

    public static ConcurrentHashMap<String, CachedMaterial> getCache() {
        return cache;
    }

    public static void cleanup() {
        evictStale();
    }

    public static void registerOnRewardVideoAd(Object rewardVideoAd) {
        if (rewardVideoAd == null) return;
        try {
            // getMethod sees only public methods, inherited ones included, whose parameter type is
            // exactly ATNativeAdCustomRender; if the method is missing or the call fails, the
            // failure is only logged.
            Method m = rewardVideoAd.getClass().getMethod(
                    "setNativeAdCustomRender",
                    ATNativeAdCustomRender.class);
            m.invoke(rewardVideoAd, new MaterialCaptureRender());
        } catch (Throwable t) {
            Log.w("GalraTix-IxteDorHook", "register on reward video ad failed: " + t.getMessage());
        }
    }

    public static void registerRewardVideoRender() {
        try {
            ATRewardVideoAutoAd.setNativeAdCustomRender(new MaterialCaptureRender());
        } catch (Throwable t) {
            Log.w("GalraTix-IxteDorHook", "register reward video auto custom render failed: " + t.getMessage());
        }
    }

    public static boolean fillRecordFromCache(String adPlacementId, String showId,
                                              GalraTixRecord record) {
        if (adPlacementId == null || record == null) return false;
        evictStale();
        CachedMaterial cached = getCache().get(adPlacementId);
        if (cached == null) return false;
        // showId 双侧都有时校验一致；一侧为空时直接接受。
        if (showId != null && cached.showId != null && !showId.equals(cached.showId)) return false;
        // Age is checked again because an entry can pass 30 s between evictStale and here; an
        // entry exactly 30 000 ms old still passes, since the test is strictly greater.
        if (System.currentTimeMillis() - cached.timestamp > EVICT_TTL_MS) {
            getCache().remove(adPlacementId);
            return false;
        }
        copyMaterialToRecord(cached.material, record);
        return true;
    }

    public static final class MaterialCaptureRender implements ATNativeAdCustomRender {
        public MaterialCaptureRender() {}

        @Override
        public View getMediationViewFromNativeAd(ATNativeAdInfo adInfo, ATAdInfo atAdInfo) {
            try {
                if (adInfo == null) return null;
                IATThirdPartyMaterial material = adInfo.getGalraTix();
                // Without material, or without an ATAdInfo to supply the key, nothing is cached.
                if (material == null || atAdInfo == null) return null;
                String placementId = null;
                String showId = null;
                try { placementId = atAdInfo.getPlacementId(); } catch (Throwable ignored) {}
                try { showId = atAdInfo.getShowId(); } catch (Throwable ignored) {}
                if (placementId != null) {
                    getCache().put(placementId,
                            new CachedMaterial(showId, material));
                    cleanup();
                }
            } catch (Throwable t) {
                Log.w("GalraTix-IxteDorHook", "capture ixtedor material failed: " + t.getMessage());
            }
            // Returning null means no custom view is supplied, so the callback only captures.
            return null;
        }
    }

    public static void evictStale() {
        long now = System.currentTimeMillis();
        // A ConcurrentHashMap allows removal while iterating, because its iterators never throw
        // ConcurrentModificationException.
        for (Map.Entry<String, CachedMaterial> e : getCache().entrySet()) {
            if (now - e.getValue().timestamp > EVICT_TTL_MS) {
                getCache().remove(e.getKey());
            }
        }
        // 超出上限时逐个移除最旧的条目
        while (getCache().size() > MAX_ENTRIES) {
            // Each pass scans every entry for the smallest timestamp, so n excess entries cost n
            // full scans; on a tie, the first one met is removed.
            String oldest = null; long oldestTs = Long.MAX_VALUE;
            for (Map.Entry<String, CachedMaterial> e : getCache().entrySet()) {
                long ts = e.getValue().timestamp;
                if (ts < oldestTs) { oldestTs = ts; oldest = e.getKey(); }
            }
            if (oldest == null) break;
            getCache().remove(oldest);
        }
    }

    public static void copyMaterialToRecord(IATThirdPartyMaterial material, GalraTixRecord record) {
        if (material == null) return;
        // Each getter has its own try, so one failing field leaves the others copied; a null
        // string keeps the record's existing value instead of clearing it.
        try { String v = material.getTitle(); if (v != null) record.title = v; } catch (Throwable ignored) {}
        try { String v = material.getDescriptionText(); if (v != null) record.description = v; } catch (Throwable ignored) {}
        try { String v = material.getCallToActionText(); if (v != null) record.ctaText = v; } catch (Throwable ignored) {}
        try { String v = material.getAdvertiserName(); if (v != null) record.advertiserName = v; } catch (Throwable ignored) {}
        try { String v = material.getIconImageUrl(); if (v != null) record.iconUrl = v; } catch (Throwable ignored) {}
        try { String v = material.getMainImageUrl(); if (v != null) record.mainImageUrl = v; } catch (Throwable ignored) {}
        try { String v = material.getVideoUrl(); if (v != null) record.videoUrl = v; } catch (Throwable ignored) {}
        try {
            List<String> imgs = material.getImageUrlList();
            if (imgs != null && !imgs.isEmpty()) record.imageUrlListJson = new JSONArray(imgs).toString();
        } catch (Throwable ignored) {}
        try { record.materialType = material.getNativeType(); } catch (Throwable ignored) {}
        try { record.interactionType = material.getNativeAdInteractionType(); } catch (Throwable ignored) {}
        // The duration is multiplied by 1000 and rounded, so 2.5 gives 2500.
        try { record.videoDurationMs = Math.round(material.getVideoDuration() * 1000); } catch (Throwable ignored) {}
        // Width and height share one try, so if the height getter throws, the width is already
        // written.
        try {
            record.mainImageWidth = material.getMainImageWidth();
            record.mainImageHeight = material.getMainImageHeight();
        } catch (Throwable ignored) {}
        try {
            record.videoWidth = material.getVideoWidth();
            record.videoHeight = material.getVideoHeight();
        } catch (Throwable ignored) {}
        try { String v = material.getDomain(); if (v != null) record.landingPageUrl = v; } catch (Throwable ignored) {}
        try {
            Map<String, Object> info = material.getNetworkInfoMap();
            if (info != null && !info.isEmpty()) {
                // Network info is appended after "|" to any existing rawJson, so copying into the
                // same record again adds to it.
                if (record.rawJson == null) record.rawJson = "netinfo=" + info;
                else record.rawJson = record.rawJson + "|netinfo=" + info;
            }
        } catch (Throwable ignored) {}
    }

    public static final class CachedMaterial {
        public final String showId;
        public final IATThirdPartyMaterial material;
        public final long timestamp;

        public CachedMaterial(String showId, IATThirdPartyMaterial material) {
            this.showId = showId;
            this.material = material;
            // The time is taken when the render callback stores the entry, and it drives both the
            // age limit and oldest-first trimming.
            this.timestamp = System.currentTimeMillis();
        }
    }
}
