/*
 * Qumeng plugin. It finds the multi-ad object on the adapter, by exact type first and then by
 * package prefix, and reads its getters by reflection. String values go through asString and
 * convergeString, so they only fill record fields still null. The material and interaction types
 * are overwritten whenever the SDK returns a number. The small static helpers keep each getter
 * call free of exceptions; a missing getter simply yields null.
 */
package ad.material.extract;

import android.util.Log;

import adplatform.AdPlatforms;

import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;

/**
 * Qumeng 插件。素材从 adapter 上类型为 IMultiAdObject（或 com.qumeng.* 前缀）的字段读取：
 *
 * <pre>
 *   IMultiAdObject
 *     ├── getTitle()
 *     ├── getDesc()
 *     ├── getImageUrls() : List&lt;String&gt;
 *     ├── getVideoUrl()
 *     ├── getVideoCoverImage()
 *     ├── getMaterialType()
 *     ├── getInteractionType()
 *     ├── getVideoDuration()
 *     ├── getLandingPageUrl()
 *     ├── getDownloadUrl()
 *     ├── getAppName()
 *     ├── getAppPackageName()
 *     ├── getAppLogoUrl()
 *     └── getIdeaId()
 * </pre>
 */
public final class QumengExtractor implements MaterialExtractor {

    private static final String TAG = "GalraTix-Qumeng";

    @Override
    public String getPlatform() {
        return "QUMENG";
    }

    @Override
    public boolean matchesChannel(int channelId, String channelName) {
        // Matching uses the channel name only; channelId is ignored.
        return AdPlatforms.matchesPlatform(channelName, "qumeng");
    }

    @Override
    public boolean extractInto(Object adapter, GalraTixRecord record) {
        Object multiAd = readFirstField(adapter,
                "com.qumeng.advlib.core.IMultiAdObject", "com.qumeng.");
        if (multiAd == null) {
            record.extractFailReason = "no IMultiAdObject";
            return false;
        }
        try {
            // A missing method gives null from call, asString drops non-strings and empty strings,
            // and convergeString keeps any value the record already has.
            record.title = convergeString(record.title, asString(call(multiAd, "getTitle")));
            record.description = convergeString(record.description, asString(call(multiAd, "getDesc")));
            record.videoUrl = convergeString(record.videoUrl, asString(call(multiAd, "getVideoUrl")));
            record.videoCoverUrl = convergeString(record.videoCoverUrl,
                    asString(call(multiAd, "getVideoCoverImage")));
            record.landingPageUrl = convergeString(record.landingPageUrl,
                    asString(call(multiAd, "getLandingPageUrl")));
            record.downloadUrl = convergeString(record.downloadUrl,
                    asString(call(multiAd, "getDownloadUrl")));
            record.appName = convergeString(record.appName,
                    asString(call(multiAd, "getAppName")));
            record.appPackageName = convergeString(record.appPackageName,
                    asString(call(multiAd, "getAppPackageName")));
            record.iconUrl = convergeString(record.iconUrl,
                    asString(call(multiAd, "getAppLogoUrl")));

            Object imgs = call(multiAd, "getImageUrls");
            if (imgs instanceof List && !((List<?>) imgs).isEmpty()) {
                // The JSON list always replaces the earlier one, but mainImageUrl is only set from
                // the first element when it is still null and that element is a String.
                record.imageUrlListJson = new JSONArray((List<?>) imgs).toString();
                Object first = ((List<?>) imgs).get(0);
                if (first instanceof String && record.mainImageUrl == null) {
                    record.mainImageUrl = (String) first;
                }
            }

            Object duration = call(multiAd, "getVideoDuration");
            // Zero means unset. Values up to 1000 are taken as seconds, e.g. 15 becomes 15000 ms,
            // while 20000 stays 20000.
            if (duration instanceof Number && record.videoDurationMs == 0) {
                long v = ((Number) duration).longValue();
                // 不超过 1000 时按秒处理
                record.videoDurationMs = v > 1000 ? v : v * 1000;
            }
            Object matType = call(multiAd, "getMaterialType");
            if (matType instanceof Number) {
                // Unlike the string fields, any number returned here overwrites the existing type.
                record.materialType = ((Number) matType).intValue();
            }
            Object interType = call(multiAd, "getInteractionType");
            if (interType instanceof Number) {
                record.interactionType = ((Number) interType).intValue();
            }
            Object ideaId = call(multiAd, "getIdeaId");
            if (ideaId != null && record.creativeId == null) {
                // Converted with String.valueOf, so a numeric id such as 12345 is stored as
                // "12345".
                record.creativeId = String.valueOf(ideaId);
            }
        } catch (Throwable t) {
            // The helpers already swallow reflection errors, so this catch covers failures outside
            // them, such as building the JSON array.
            Log.w(TAG, "extract failed: " + t.getMessage());
            record.extractFailReason = "qumeng: " + t.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Only public no-arg methods are found, including inherited ones; nothing is cached. Any
     * failure, or a method returning null, gives null.
     */
    public static Object call(Object target, String method) {
        try {
            Method m = target.getClass().getMethod(method);
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String asString(Object o) {
        // Empty strings map to null so that convergeString treats them as absent.
        return (o instanceof String && !((String) o).isEmpty()) ? (String) o : null;
    }

    public static String convergeString(String current, String fromSdk) {
        // The existing record value always wins; the SDK value is used only when the current value
        // is null.
        if (current != null) return current;
        return fromSdk;
    }

    /** 先按精确类型、再按类型前缀查找字段并读取其值。 */
    public static Object readFirstField(Object target, String exactType, String typePrefix) {
        // The exact type is tried first, because the prefix match takes whichever com.qumeng field
        // is found first.
        if (target == null) return null;
        Field f = ReflectUtil.findFieldByExactType(target, exactType);
        if (f == null) f = ReflectUtil.findFieldByTypePrefix(target, typePrefix);
        if (f != null) return ReflectUtil.readField(target, f);
        return null;
    }
}
