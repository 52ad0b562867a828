/*
 * Copies structured material from the AT SDK's third-party material interface into the record.
 * Unlike the ADX and Qumeng paths, it overwrites record fields whenever the SDK returns a usable
 * value, so running it after another extractor replaces that extractor's values. Each getter sits
 * in its own try, so one failing getter leaves the fields before and after it intact. Pass-through
 * network info and app info are handled last, with network info appended to rawJson.
 */
package ad.material.extract;

import com.anythink.core.api.ATAdAppInfo;
import com.anythink.core.api.IATThirdPartyMaterial;
import com.talrebex.galratix.GalraTixRecord;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 从 AT 的 {@code IATThirdPartyMaterial} 读取已结构化的素材字段并填入 record。
 * 每个字段单独 try/catch，单个字段失败不影响其余字段。
 */
public abstract class AtMaterialExtractor implements MaterialExtractor {

    /**
     * 入口：内部走 {@link #fillRecordFromMaterial} 同一流程。
     */
    public static void extractFromMaterial(IATThirdPartyMaterial material, GalraTixRecord record) {
        // Both entry points share a single code path, so a change made in fillRecordFromMaterial
        // applies to both.
        fillRecordFromMaterial(material, record);
    }

    public static void fillRecordFromMaterial(IATThirdPartyMaterial material, GalraTixRecord record) {
        // A null material or record makes the call a no-op with no fail reason.
        if (material == null || record == null) return;

        // ---- 非空字段直接写入 record ----
        try { String v = material.getTitle(); if (v != null && !v.isEmpty()) record.title = v; } catch (Throwable ignore) {}
        try { String v = material.getDescriptionText(); if (v != null && !v.isEmpty()) record.description = v; } catch (Throwable ignore) {}
        try { String v = material.getCallToActionText(); if (v != null && !v.isEmpty()) record.ctaText = v; } catch (Throwable ignore) {}
        try { String v = material.getAdvertiserName(); if (v != null && !v.isEmpty()) record.advertiserName = v; } catch (Throwable ignore) {}
        try { String v = material.getIconImageUrl(); if (v != null && !v.isEmpty()) record.iconUrl = v; } catch (Throwable ignore) {}
        try { String v = material.getMainImageUrl(); if (v != null && !v.isEmpty()) record.mainImageUrl = v; } catch (Throwable ignore) {}
        try { String v = material.getVideoUrl(); if (v != null && !v.isEmpty()) record.videoUrl = v; } catch (Throwable ignore) {}
        try {
            List<String> urls = material.getImageUrlList();
            if (urls != null && !urls.isEmpty()) {
                // The list is stored as a JSON array string, e.g. ["u1","u2"].
                record.imageUrlListJson = new JSONArray(urls).toString();
            }
        } catch (Throwable ignore) {}

        try {
            // Assigned without a check, so a 0 from the SDK still replaces an earlier type.
            record.materialType = material.getNativeType();
        } catch (Throwable ignore) {}
        try {
            record.interactionType = material.getNativeAdInteractionType();
        } catch (Throwable ignore) {}
        try {
            // The SDK gives the duration in seconds.
            record.videoDurationMs = Math.round(material.getVideoDuration() * 1000);
        } catch (Throwable ignore) {}

        try {
            int w = material.getMainImageWidth(), h = material.getMainImageHeight();
            // Only positive sizes are kept; zero or negative leaves the earlier width or height.
            if (w > 0) record.mainImageWidth = w;
            if (h > 0) record.mainImageHeight = h;
        } catch (Throwable ignore) {}
        try {
            int w = material.getVideoWidth(), h = material.getVideoHeight();
            if (w > 0) record.videoWidth = w;
            if (h > 0) record.videoHeight = h;
        } catch (Throwable ignore) {}
        // The domain value is stored in landingPageUrl.
        try { String v = material.getDomain(); if (v != null && !v.isEmpty()) record.landingPageUrl = v; } catch (Throwable ignore) {}

        // 各子渠道透传信息塞进 rawJson 备查
        try {
            Map<String, Object> netInfo = material.getNetworkInfoMap();
            if (netInfo != null && !netInfo.isEmpty()) {
                String entry = "netinfo=" + netInfo;
                // The map's toString is appended after a "|" when rawJson already holds text.
                record.rawJson = record.rawJson == null ? entry : record.rawJson + "|" + entry;
            }
        } catch (Throwable ignore) {}

        // 广告主 App 信息
        try {
            ATAdAppInfo appInfo = material.getAdAppInfo();
            if (appInfo != null) {
                // These app fields are checked only for null, so an empty string does overwrite an
                // earlier value.
                try { String v = appInfo.getAppName(); if (v != null) record.appName = v; } catch (Throwable ignore) {}
                try { String v = appInfo.getAppPackageName(); if (v != null) record.appPackageName = v; } catch (Throwable ignore) {}
                try { String v = appInfo.getAppVersion(); if (v != null) record.appVersion = v; } catch (Throwable ignore) {}
                // getPublisher has no inner try; if it throws, the outer catch keeps the three app
                // fields already set.
                String v = appInfo.getPublisher();
                if (v != null) record.publisher = v;
            }
        } catch (Throwable ignore) {}
    }
}
