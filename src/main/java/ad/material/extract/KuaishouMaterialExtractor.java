/*
 * Pulls ad creative data (title, description, media URLs, ids, sizes and type codes) out of an ad
 * SDK's reward or splash ad object by reflection and writes it into a GalraTixRecord. extractInto
 * first locates the SDK ad object inside the caller's ad source. It then feeds the record from
 * several sources in a fixed order: native type getters, the ad-info data object, the media extra
 * map, a bounded walk of the object graph, and a list of known getters. Almost every setter writes
 * a field only while it is still null or zero, so earlier sources take priority over later ones.
 * At the end, button text is moved to ctaText, unusable values are cleared, and missing ids are
 * recovered from the text collected in rawJson.
 */
package ad.material.extract;

import android.util.Base64;
import android.util.Log;

import com.talrebex.galratix.GalraTixRecord;

import adplatform.AdPlatforms;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every helper is static and changes only the record passed in, so one
 * instance can serve any number of ad sources.
 */
public final class KuaishouMaterialExtractor implements MaterialExtractor {

    private static final String TAG = "GalraTix-KuaishouExtractor";

    @Override
    public String getPlatform() {
        return "KUAISHOU";
    }

    @Override
    public boolean matchesChannel(int channel, String mediaInfoName) {
        // Matches either on the numeric channel value 28 or when AdPlatforms.matchesPlatform
        // accepts the media info name for this platform's key.
        return channel == 28
                || AdPlatforms.matchesPlatform(mediaInfoName, "kuaishou");
    }

    /**
     * Returns false when the source is null, when no SDK ad object can be located, or when an
     * exception escapes the pipeline; the last two cases also set extractFailReason. Once an
     * object is located and nothing throws, the result is true even if no material was found, and
     * then only extractFailReason records the emptiness.
     */
    @Override
    public boolean extractInto(Object adSource, GalraTixRecord record) {
        if (adSource == null) {
            return false;
        }
        Object ksAd = locateKsAd(adSource);
        if (ksAd == null) {
            record.extractFailReason = "no KsRewardVideoAd/KsSplashScreenAd field";
            return false;
        }
        // All steps share one catch of Throwable, so a failure partway through returns false, but
        // the record keeps every field that earlier steps had already filled.
        try {
            // 0) 原生类型字段直读
            extractTypeFields(ksAd, record);

            // 1) 结构化提取 KSAdInfoData（getKSAdInfoDatas() 列表优先）
            List<?> adInfoDataList = asList(invokeGetter(ksAd, "getKSAdInfoDatas"));
            // Both the list getter and the single getter are tried. When the list is non-empty,
            // its first element replaces the single value; the other list elements are not read
            // here.
            Object adInfoData = invokeGetter(ksAd, "getKSAdInfoData");
            if (adInfoDataList != null && !adInfoDataList.isEmpty()) {
                adInfoData = adInfoDataList.get(0);
            }
            if (adInfoData != null) {
                extractFromKsAdInfo(adInfoData, record);
            }

            // 2) mediaExtraInfo（tag -> value）定向提取
            extractMediaExtra(ksAd, record);

            // 3) 穿透 AdTemplate 对象图
            Object adTemplate = findObjectByClassName(ksAd, "AdTemplate", 4);
            // One identity map is shared by the AdTemplate walk and the whole-object walk below.
            // Objects already visited under AdTemplate are skipped the second time, and the
            // 96-object budget in extractFromObjectGraph covers both walks together. Identity
            // comparison keeps distinct but equal objects apart without calling their equals or
            // hashCode.
            Map<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
            if (adTemplate != null) {
                extractFromObjectGraph(adTemplate, record, 5, visited);
            }
            // 4) 万能兜底：遍历 KsRewardVideoAd 整张对象图
            extractFromObjectGraph(ksAd, record, 5, visited);

            // 5) 通过已知 getter 做定向字段映射（补齐对象图未命中的字段）
            extractFromGetters(ksAd, record);
            // The getter pass makes sure the known getters are applied to these two objects even
            // if the shared visited map or its size limit made the walks skip them; it only fills
            // fields that are still unset.
            if (adTemplate != null) {
                extractFromGetters(adTemplate, record);
            }
            // 6) 归一 & 清洗 & 过滤无效数据 & 从 raw 回填 id
            normalizeCtaFields(record);
            // Order matters here. normalizeCtaFields moves button text first, so sanitizeRecord
            // then checks it as ctaText. sanitizeRecord may append a wrapped landing URL to
            // rawJson as ks_click before fillIdsFromRaw searches rawJson for ids.
            sanitizeRecord(record);
            fillIdsFromRaw(record);

            // Emptiness ignores ids, type codes, and landing and download URLs, so a record
            // holding only those is still reported as empty in extractFailReason, although true is
            // returned.
            boolean empty = record.title == null && record.mainImageUrl == null
                    && record.videoUrl == null && record.videoCoverUrl == null
                    && record.iconUrl == null && record.imageUrlListJson == null
                    && record.description == null;
            if (empty) {
                record.extractFailReason = "KSAdInfoData empty ("
                        + (adInfoDataList == null ? "null" : "size=" + adInfoDataList.size())
                        + "); ksAd=" + ksAd.getClass().getName();
            } else if (adInfoData == null) {
                // When material was found without any ad-info data object, a fail reason left
                // earlier on the record is cleared; when ad-info data existed, extractFailReason
                // is left as it was.
                record.extractFailReason = null;
            }
            Log.i(TAG, "ksAd=" + ksAd.getClass().getName()
                    + " datas=" + (adInfoDataList == null ? "null" : adInfoDataList.size())
                    + " video=" + (record.videoUrl != null)
                    + " image=" + (record.mainImageUrl != null)
                    + " title=" + record.title);
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "extract failed: " + e.getMessage());
            record.extractFailReason = "kuaishou: " + e.getMessage();
            return false;
        }
    }

    /** 依次按两个精确类型、再按类型前缀查找字段并读取其值 */
    public static Object readFieldByType(Object obj, String exactType, String fallbackType,
                                         String typePrefix) {
        // Lookup order is the exact type, then the exact fallback type, then a match on typePrefix
        // through ReflectUtil. Any reflection error is logged and yields null, the same as no
        // match.
        try {
            // 优先按 SDK 静态类型命中字段，再退化按包名前缀
            Field hit = ReflectUtil.findFieldByExactType(obj, exactType);
            if (hit == null) {
                hit = ReflectUtil.findFieldByExactType(obj, fallbackType);
            }
            if (hit == null) {
                hit = ReflectUtil.findFieldByTypePrefix(obj, typePrefix);
            }
            if (hit != null) {
                return ReflectUtil.readField(obj, hit);
            }
        } catch (Throwable e) {
            Log.w(TAG, "locate KsAd failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Prefers a field typed as the reward ad, then as the splash ad, then any field matching the
     * SDK API package prefix. If none matches, it searches two levels of the object graph for an
     * object exposing a public no-arg getKSAdInfoDatas method.
     */
    public static Object locateKsAd(Object adSource) {
        Object ksAd = readFieldByType(adSource, "com.kwad.sdk.api.KsRewardVideoAd",
                "com.kwad.sdk.api.KsSplashScreenAd", "com.kwad.sdk.api.");
        if (ksAd != null) {
            return ksAd;
        }
        // 兜底：在对象图里找能响应 getKSAdInfoDatas 的对象（即 KsRewardVideoAd/KsSplashScreenAd）
        return findObjectWithMethod(adSource, "getKSAdInfoDatas", 2,
                new IdentityHashMap<Object, Boolean>());
    }

    public static Object findObjectWithMethod(Object obj, String methodName, int depth,
                                              Map<Object, Boolean> visited) {
        // A null value, exhausted depth or an already-visited object ends the branch. Platform
        // classes and classes named like listeners or callbacks are never searched or returned.
        if (obj == null || depth < 0 || visited.containsKey(obj)) {
            return null;
        }
        Class<?> c = obj.getClass();
        if (isSystemClassName(c.getName())) {
            return null;
        }
        // Marking the object before the method test means each object is checked once per search,
        // even when it is reachable through several fields.
        visited.put(obj, Boolean.TRUE);
        try {
            // getMethod finds only public methods, including inherited ones, that take no
            // parameters. A missing method throws; the exception is swallowed and the search goes
            // on into the fields.
            c.getMethod(methodName);
            return obj;
        } catch (Throwable ignore) {
        }
        // The match test above still runs at depth 0. With depth 2, the search therefore checks
        // the source, its field values and their field values, but opens fields only on the first
        // two levels.
        if (depth == 0) {
            return null;
        }
        // Walks the class and each superclass up to Object, so inherited private fields are
        // searched too. Primitive and array fields are skipped.
        for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            Field[] fields;
            try {
                fields = cur.getDeclaredFields();
            } catch (Throwable e) {
                // If a class's fields cannot be listed, the whole search returns null instead of
                // trying the remaining classes.
                return null;
            }
            for (Field f : fields) {
                Class<?> type = f.getType();
                if (type.isPrimitive() || type.isArray()) {
                    continue;
                }
                try {
                    // setAccessible can fail on restricted members; the failure is ignored and the
                    // read is still attempted.
                    f.setAccessible(true);
                } catch (Throwable ignore) {
                }
                Object v = ReflectUtil.readField(obj, f);
                Object hit = findObjectWithMethod(v, methodName, depth - 1, visited);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** 按类名片段向下递归查找对象（不依赖字段名） */
    public static Object findObjectByClassName(Object obj, String namePart, int depth) {
        // Each call starts a fresh visited map, so separate searches share no state. Called with
        // depth 4 from the SDK ad object, it finds matches up to four references away, and the
        // first match in field order wins.
        return findObjectByClassNameRecursive(obj, namePart, depth, new IdentityHashMap<Object, Boolean>());
    }

    public static Object findObjectByClassNameRecursive(Object obj, String namePart, int depth,
                                                        Map<Object, Boolean> visited) {
        if (obj == null || depth < 0 || visited.containsKey(obj)) return null;
        Class<?> c = obj.getClass();
        String name = c.getName();
        if (isSystemClassName(name)) return null;
        visited.put(obj, Boolean.TRUE);
        // The name test comes after the system-class filter, so a platform class is never returned
        // even if its name contains the fragment. Matching is by substring anywhere in the fully
        // qualified name.
        if (name.contains(namePart)) return obj;
        for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            Field[] fields;
            try {
                fields = cur.getDeclaredFields();
            } catch (Throwable e) {
                return null;
            }
            for (Field f : fields) {
                if (f.getType().isPrimitive()) continue;
                try {
                    f.setAccessible(true);
                } catch (Throwable ignore) {
                }
                Object v = ReflectUtil.readField(obj, f);
                Object hit = findObjectByClassNameRecursive(v, namePart, depth - 1, visited);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** 递归遍历对象图（字段 + Map + List + 可调用的 getter），统一做字段名/取值判定 */
    public static void extractFromObjectGraph(Object obj, GalraTixRecord record, int depth,
                                              Map<Object, Boolean> visited) {
        // The size check caps one walk, and every walk sharing the same map, at 96 marked objects.
        // Strings and JSON values are handled before marking, so they do not count toward the cap.
        if (obj == null || depth < 0 || visited.containsKey(obj) || visited.size() >= 96) {
            return;
        }
        // A text value is both offered as a media URL and, when it looks like a JSON object,
        // parsed for keyed fields.
        if (obj instanceof CharSequence) {
            String text = String.valueOf(obj);
            collectUrl(text, record);
            extractFromJsonString(text, record);
            return;
        }
        // JSON containers are handed to the JSON walkers, which have their own item limits,
        // instead of being walked field by field.
        if (obj instanceof JSONObject) {
            extractFromJsonObject((JSONObject) obj, record);
            return;
        }
        if (obj instanceof JSONArray) {
            extractFromJsonArray((JSONArray) obj, record);
            return;
        }
        Class<?> c = obj.getClass();
        String cn = c.getName();
        if (isSystemClassName(cn)) {
            return;
        }
        // Objects are marked only after the system-class filter, so platform objects never use up
        // the 96-object budget.
        visited.put(obj, Boolean.TRUE);
        // Ad-info data objects are read only through their dedicated getters; their fields are not
        // walked.
        if (cn.contains("KSAdInfoData")) {
            extractFromKsAdInfo(obj, record);
            return;
        }
        // The known getters and toJson are tried on every non-platform object that is reached,
        // including maps and lists, before their contents are inspected.
        extractFromGetters(obj, record);
        if (obj instanceof Map) {
            extractFromMap((Map<?, ?>) obj, record);
            return;
        }
        if (obj instanceof Iterable) {
            // The counter lets 13 items through: n is 12 on the 13th item, and the break fires on
            // the 14th, when n has reached 13.
            int n = 0;
            for (Object item : (Iterable<?>) obj) {
                if (n++ > 12) {
                    break;
                }
                extractFromObjectGraph(item, record, depth - 1, visited);
            }
            return;
        }
        // Ad model classes pass their own depth on to their fields, so chains of model objects do
        // not use up depth; other classes pass depth - 1. The visited map and its 96-object cap
        // still bound the walk.
        boolean structural = isAdModelClassName(cn);
        int next = structural ? depth : depth - 1;
        for (Class<?> cur = c; cur != null && cur != Object.class && visited.size() < 96;
             cur = cur.getSuperclass()) {
            Field[] fields;
            try {
                fields = cur.getDeclaredFields();
            } catch (Throwable e) {
                return;
            }
            for (Field f : fields) {
                Class<?> type = f.getType();
                String fieldName = f.getName();
                // Fields whose names contain Listener, Callback or Context are skipped by name
                // before they are read.
                if (fieldName.contains("Listener") || fieldName.contains("Callback")
                        || fieldName.contains("Context")) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                } catch (Throwable ignore) {
                }
                Object fieldValue = ReflectUtil.readField(obj, f);
                // Primitive fields and boxed numbers or booleans are never recursed into. Only
                // numbers are mapped, using the lower-cased field name; for example, a field
                // videoWidth holding 720 sets record.videoWidth if it is still 0.
                if (type.isPrimitive() || fieldValue instanceof Number
                        || fieldValue instanceof Boolean) {
                    if (fieldValue instanceof Number) {
                        parseNumericField(fieldName.toLowerCase(Locale.ROOT),
                                String.valueOf(fieldValue), record);
                    }
                    continue;
                }
                // A string field is tried three ways: as a media URL, under its field name through
                // assignFieldByKey, and as embedded JSON.
                if (fieldValue instanceof String) {
                    String str = (String) fieldValue;
                    collectUrl(str, record);
                    assignFieldByKey(fieldName, str, record);
                    extractFromJsonString(str, record);
                    continue;
                }
                // Any other value goes one level deeper; nulls end at once, and platform types are
                // dropped there by the class-name filter.
                extractFromObjectGraph(fieldValue, record, next, visited);
            }
        }
    }

    /** 判断是否为广告数据模型类（结构层不额外消耗深度） */
    public static boolean isAdModelClassName(String name) {
        // Substring tests on the fully qualified class name. A match means the walk into that
        // object's fields keeps its current depth instead of decreasing it.
        return name.contains("AdTemplate") || name.contains("AdInfo") || name.contains("AdBase")
                || name.contains("AdConversion") || name.contains("GalraTix")
                || name.contains("MaterialFeature") || name.contains("response.model");
    }

    /** 提取 KSAdInfoData 结构化字段 */
    public static void extractFromKsAdInfo(Object adInfoData, GalraTixRecord record) {
        // Every value is written only while the record field is still unset, so values set earlier
        // keep priority. The title prefers the product name over the app name, while appName
        // prefers the app name over the product name.
        String adDesc = asNonEmptyString(invokeGetter(adInfoData, "getAdDescription"));
        if (record.description == null) {
            record.description = adDesc;
        }
        String productName = asNonEmptyString(invokeGetter(adInfoData, "getProductName"));
        String appName = asNonEmptyString(invokeGetter(adInfoData, "getAppName"));
        if (record.title == null) {
            record.title = firstNonNull(productName, appName);
        }
        if (record.appName == null) {
            record.appName = firstNonNull(appName, productName);
        }
        String adSource = asNonEmptyString(invokeGetter(adInfoData, "getAdSource"));
        // The ad source becomes the advertiser only if it passes isPlainText, so values such as
        // "true" or "12345" are not used.
        if (isPlainText(adSource) && record.advertiserName == null) {
            record.advertiserName = adSource;
        }
        String video = asNonEmptyString(invokeGetter(adInfoData, "getVideoUrl"));
        if (video != null && record.videoUrl == null) {
            record.videoUrl = video;
        }
        String videoCover = asNonEmptyString(invokeGetter(adInfoData, "getVideoCoverImageUrl"));
        if (videoCover != null && record.videoCoverUrl == null) {
            record.videoCoverUrl = videoCover;
        }
        Object imageUrls = invokeGetter(adInfoData, "getImageUrlArray");
        if (imageUrls instanceof List) {
            List<?> list = (List<?>) imageUrls;
            if (!list.isEmpty()) {
                // Builds an array string by quoting each element's string form; for example, two
                // URLs a and b give ["a","b"]. The first element also becomes the main image when
                // it is a String.
                StringBuilder sb = new StringBuilder("[");
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append("\"").append(list.get(i)).append("\"");
                }
                sb.append("]");
                if (record.imageUrlListJson == null) {
                    record.imageUrlListJson = sb.toString();
                }
                Object first = list.get(0);
                if (first instanceof String && record.mainImageUrl == null) {
                    record.mainImageUrl = (String) first;
                }
            }
        }
        String icon = asNonEmptyString(invokeGetter(adInfoData, "getAppIconUrl"));
        // An existing icon is replaced only when it is an excluded SDK resource URL, and an
        // excluded URL is never taken as the new icon.
        if (icon != null && !isExcludedUrl(icon) && (record.iconUrl == null || isExcludedUrl(record.iconUrl))) {
            record.iconUrl = icon;
        }
        // 素材类型 / 交互方式
        Object materialType = invokeGetter(adInfoData, "getMaterialType");
        if (materialType instanceof Number && record.materialType == 0) {
            record.materialType = ((Number) materialType).intValue();
        }
        Object interactionType = invokeGetter(adInfoData, "getInteractionType");
        if (interactionType instanceof Number && record.interactionType == 0) {
            record.interactionType = ((Number) interactionType).intValue();
        }
        Object convertType = invokeGetter(adInfoData, "getConvertType");
        // getConvertType is a second source for interactionType, used only while interactionType
        // is still 0 after the getter above.
        if (convertType instanceof Number && record.interactionType == 0) {
            record.interactionType = ((Number) convertType).intValue();
        }
        // 创意/算法 id
        Object creativeId = invokeGetter(adInfoData, "getCreativeId");
        if (creativeId != null && record.creativeId == null) {
            record.creativeId = String.valueOf(creativeId);
        }
        Object llsid = invokeGetter(adInfoData, "getLlsid");
        // The llsid is appended to rawJson as ks_llsid= unless that exact text is already present,
        // and it also becomes offerId when offerId is unset.
        if (llsid != null) {
            String llStr = String.valueOf(llsid);
            appendRawJson(record, "ks_llsid=" + llStr);
            if (record.offerId == null) {
                record.offerId = llStr;
            }
        }
    }

    /** 通过原生 getter 直读 materialType / interactionType */
    public static void extractTypeFields(Object ksAd, GalraTixRecord record) {
        // Runs first in extractInto, so these SDK-level values win over any type codes found
        // later, because later writers only fill fields that are still zero.
        Object materialType = invokeGetter(ksAd, "getMaterialType");
        if (materialType instanceof Number && record.materialType == 0) {
            record.materialType = ((Number) materialType).intValue();
        }
        Object interactionType = invokeGetter(ksAd, "getInteractionType");
        if (interactionType instanceof Number && record.interactionType == 0) {
            record.interactionType = ((Number) interactionType).intValue();
        }
    }

    /** 遍历已知 getter 做定向字段映射（补充对象图未命中字段） */
    public static void extractFromGetters(Object obj, GalraTixRecord record) {
        if (obj == null) {
            return;
        }
        // Each getter is invoked reflectively and skipped when it is absent, fails or returns
        // null. The "get" prefix is stripped to form the key; for example, getVideoDuration
        // returning 30 is parsed under the key videoduration and sets videoDurationMs to 30000.
        for (String methodName : getterNames) {
            Object value = invokeGetter(obj, methodName);
            if (value == null) {
                continue;
            }
            String key = methodName.startsWith("get") && methodName.length() > 3
                    ? methodName.substring(3) : methodName;
            if (value instanceof Number) {
                parseNumericField(key.toLowerCase(Locale.ROOT), String.valueOf(value), record);
                continue;
            }
            if (value instanceof Boolean) {
                continue;
            }
            // 同名映射到语义字段
            assignFieldByKey(key, String.valueOf(value), record);
        }
        // toJson 收口
        Object jsonValue = invokeGetter(obj, "toJson");
        if (jsonValue instanceof JSONObject) {
            extractFromJsonObject((JSONObject) jsonValue, record);
        } else if (jsonValue instanceof String) {
            extractFromJsonString((String) jsonValue, record);
        }
    }

    /**
     * extractFromGetters tries these names in this order, and each field is filled once, so an
     * earlier getter wins. Here getAppName is tried before getProductName for the title, the
     * reverse of the preference in extractFromKsAdInfo.
     */
    public static final String[] getterNames = {
            "getVideoUrl", "getAppIconUrl", "getAppName", "getProductName", "getAdDescription",
            "getAppPackageName", "getCreativeId", "getDeeplinkUrl", "getH5Url", "getClickUrl",
            "getDownloadUrl", "getAppDownloadUrl", "getCoverUrl", "getVideoCoverImageUrl",
            "getMaterialUrl", "getCorporationName", "getLlsid", "getVideoDuration", "getAppVersion",
            "getMarketUrl", "getAdActionDescription", "getActionDescription", "getVideoWidth",
            "getVideoHeight", "getPhotoId", "getCampaignId", "getAdvertiserId",
            "getEndCardUrl", "getWebUri"
    };

    /**
     * isCtaText treats a value as button text only when its trimmed form equals one of these
     * labels exactly.
     */
    public static final String[] ctaButtonTexts = {
            "了解详情", "查看详情", "立即下载", "立即打开", "免费安装", "立即领取"
    };

    /** 从 mediaExtraInfo 做语义字段映射，并把摘要追加到 rawJson */
    public static void extractMediaExtra(Object ksAd, GalraTixRecord record) {
        // Only a Map result is used. Each entry is mapped by its key, and a summary of the whole
        // map is also recorded in rawJson.
        Object mediaExtraInfo = invokeGetter(ksAd, "getMediaExtraInfo");
        if (!(mediaExtraInfo instanceof Map)) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) mediaExtraInfo;
        extractFromMap(map, record);
        String summary = describeMap(map);
        if (summary != null) {
            String extra = "ks_extra=" + summary;
            // The summary is appended directly with a "|" separator, without the duplicate check
            // that appendRawJson performs.
            record.rawJson = record.rawJson != null ? record.rawJson + "|" + extra : extra;
        }
    }

    /** 从 Map 做语义字段映射 */
    public static void extractFromMap(Map<?, ?> map, GalraTixRecord record) {
        if (map == null || map.isEmpty()) {
            return;
        }
        // The counter lets at most 41 entries through. Nested maps are mapped recursively, each
        // with its own counter.
        int count = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (count++ > 40) {
                break;
            }
            String key = entry.getKey() == null ? "" : String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map) {
                extractFromMap((Map<?, ?>) value, record);
                continue;
            }
            if (value instanceof Number) {
                parseNumericField(key.toLowerCase(Locale.ROOT), String.valueOf(value), record);
                continue;
            }
            if (value instanceof Boolean) {
                continue;
            }
            // Values that are not maps, numbers, booleans or strings are skipped, as are empty
            // strings and the literal "null".
            String s = (value instanceof String) ? (String) value : null;
            if (s == null || s.isEmpty() || "null".equals(s)) {
                continue;
            }
            assignFieldByKey(key, s, record);
        }
    }

    /** 把 Map 摘要成 {key=value,...} 字符串（跳过 byte[]/int[]，单值截断到 256 字符） */
    public static String describeMap(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder(128);
        sb.append('{');
        int count = 0;
        boolean first = true;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Up to 31 entries are examined. byte[] and int[] values are skipped but still count
            // toward that limit. A value longer than 256 characters is cut to its first 256
            // characters plus "...".
            if (count++ > 30) break;
            Object value = entry.getValue();
            if (value instanceof byte[] || value instanceof int[]) continue;
            if (!first) sb.append(',');
            sb.append(entry.getKey()).append('=');
            String s = value == null ? "null" : String.valueOf(value);
            if (s.length() > 256) s = s.substring(0, 256) + "...";
            sb.append(s);
            first = false;
        }
        sb.append('}');
        return sb.toString();
    }

    /** 判定是否为 SDK 自带页面/图标等非素材资源 URL */
    public static boolean isExcludedUrl(String url) {
        // Lower-cases the URL, then matches fixed substrings. Callers use the result to keep
        // SDK-supplied pages and icons out of the image, icon and end card fields.
        String normalized = url.toLowerCase(Locale.ROOT);
        return normalized.contains("ks-ad-ssp")
                || normalized.contains("h5_guide")
                || normalized.contains("ad-union-")
                || normalized.contains("/s1/htmls/")
                || normalized.contains("ad-universe")
                || normalized.contains("incentivevideo")
                || normalized.contains("playdetail")
                || normalized.contains("topbar")
                || normalized.contains("rewardicon");
    }

    private static Object invokeGetter(Object obj, String methodName) {
        try {
            // getMethod looks up a public no-arg method, including inherited ones. A missing
            // method, an access error or an exception thrown by the getter all come back as null,
            // which callers treat as no value.
            Method m = obj.getClass().getMethod(methodName);
            return m.invoke(obj);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void extractFromJsonString(String json, GalraTixRecord record) {
        if (json == null) {
            return;
        }
        String text = json.trim();
        // Only trimmed text that starts with '{' and is at least 20 characters long is parsed, so
        // short strings and JSON arrays are ignored; parse errors are swallowed.
        if (text.length() < 20 || text.charAt(0) != '{') {
            return;
        }
        try {
            extractFromJsonObject(new JSONObject(text), record);
        } catch (Throwable ignore) {
        }
    }

    public static void extractFromJsonObject(JSONObject obj, GalraTixRecord record) {
        if (obj == null) {
            return;
        }
        int count = 0;
        Iterator<String> keys = obj.keys();
        // At most 120 keys are read per object. Nested objects and arrays are followed recursively
        // with their own limits, numbers are mapped by their lower-cased key, and strings go
        // through assignFieldByKey.
        while (keys.hasNext() && count++ < 120) {
            String key = keys.next();
            Object value;
            try {
                // opt is guarded so that one failing key does not stop the loop.
                value = obj.opt(key);
            } catch (Throwable e) {
                continue;
            }
            if (value == null || JSONObject.NULL.equals(value)) {
                continue;
            }
            if (value instanceof JSONObject) {
                extractFromJsonObject((JSONObject) value, record);
            } else if (value instanceof JSONArray) {
                extractFromJsonArray((JSONArray) value, record);
            } else if (value instanceof Number) {
                parseNumericField(key.toLowerCase(Locale.ROOT), String.valueOf(value), record);
            } else if (value instanceof Boolean) {
                // ignore
            } else if (value instanceof String) {
                assignFieldByKey(key, (String) value, record);
            }
        }
    }

    public static void extractFromJsonArray(JSONArray array, GalraTixRecord record) {
        if (array == null) {
            return;
        }
        // Only the first 12 items are read. String items are tried as URLs and as embedded JSON
        // objects; other kinds, such as numbers or nested arrays, are ignored.
        int len = Math.min(array.length(), 12);
        for (int i = 0; i < len; i++) {
            Object item;
            try {
                item = array.opt(i);
            } catch (Throwable e) {
                continue;
            }
            if (item instanceof JSONObject) {
                extractFromJsonObject((JSONObject) item, record);
            } else if (item instanceof String) {
                String text = (String) item;
                collectUrl(text, record);
                extractFromJsonString(text, record);
            }
        }
    }

    /** 判定是否为"标记/统计/曝光" URL */
    private static boolean isTrackingUrl(String url) {
        // Lower-cased substring match against fixed log, marker and placeholder fragments.
        // collectUrl and appendImageUrl reject such URLs, and sanitizeRecord clears them from the
        // landing, download and media fields.
        String s = url.toLowerCase(Locale.ROOT);
        return s.contains("ad_mark") || s.contains("ad_gray_mark")
                || s.contains("ks-ad-ssp/ad_")
                || s.contains("/log/click") || s.contains("/log/impress")
                || s.contains("open.e.kuaishou.com/rest/e/v2/open/log")
                || s.contains("__pr__") || s.contains("__width__")
                || s.contains("__type__") || s.contains("adlog=");
    }

    public static void collectUrl(String value, GalraTixRecord record) {
        if (value == null) {
            return;
        }
        String url = value.trim();
        // Only trimmed http(s) strings of at least 8 characters that are not tracking URLs are
        // classified. Video is tested before image, so a URL matching both goes to videoUrl.
        if (url.length() < 8 || !isHttpUrl(url) || isTrackingUrl(url)) {
            return;
        }
        String lower = url.toLowerCase(Locale.ROOT);

        if (isVideoUrl(lower)) {
            if (record.videoUrl == null) {
                record.videoUrl = url;
            }
            return;
        }
        if (isImageUrl(lower) && !isExcludedUrl(lower)) {
            // Any .jpg or .jpeg URL, and any URL containing "cover", counts as a cover image.
            boolean isCover = lower.contains(".jpg") || lower.contains(".jpeg")
                    || lower.contains("cover");
            // Icon-like URLs fill iconUrl, or replace an excluded one, and are still added to the
            // image list.
            if (lower.contains("appicon") || lower.contains("app_icon")
                    || lower.contains("app-icon")) {
                if (record.iconUrl == null || isExcludedUrl(record.iconUrl)) {
                    record.iconUrl = url;
                }
                appendImageUrl(record, url);
                return;
            }
            if (isCover) {
                // The first cover fills videoCoverUrl; a later, different cover becomes the main
                // image if that is still unset.
                if (record.videoCoverUrl == null) {
                    record.videoCoverUrl = url;
                } else if (record.mainImageUrl == null && !url.equals(record.videoCoverUrl)) {
                    record.mainImageUrl = url;
                }
                appendImageUrl(record, url);
                return;
            }
            // Other images fill the slots in order: main image, then icon, then cover. For
            // example, a.png then b.png give mainImageUrl a.png and, if no icon was set, iconUrl
            // b.png.
            if (record.mainImageUrl == null) {
                record.mainImageUrl = url;
            } else if (record.iconUrl == null && !url.equals(record.mainImageUrl)) {
                record.iconUrl = url;
            } else if (record.videoCoverUrl == null && !url.equals(record.mainImageUrl)
                    && !url.equals(record.iconUrl)) {
                record.videoCoverUrl = url;
            }
            appendImageUrl(record, url);
        }
    }

    private static boolean isVideoUrl(String url) {
        return url.contains(".mp4") || url.contains(".m3u8") || url.contains(".mov")
                || url.contains("video/") || url.contains(".ts");
    }

    private static boolean isImageUrl(String url) {
        return url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png")
                || url.contains(".webp") || url.contains(".gif") || url.contains("image/");
    }

    public static void appendImageUrl(GalraTixRecord record, String url) {
        if (url == null || isExcludedUrl(url) || isTrackingUrl(url)) return;
        // Backslashes and double quotes are escaped so the URL can sit inside a JSON string.
        String escaped = url.replace("\\", "\\\\").replace("\"", "\\\"");
        // A null or too-short list is replaced by a one-element array; otherwise the new URL is
        // inserted before the last ']', so ["a"] plus b becomes ["a","b"]. The duplicate check
        // compares the unescaped URL with the stored text.
        if (record.imageUrlListJson == null || record.imageUrlListJson.length() < 2) {
            record.imageUrlListJson = "[\"" + escaped + "\"]";
            return;
        }
        if (record.imageUrlListJson.contains(url)) return;
        int end = record.imageUrlListJson.lastIndexOf(']');
        if (end <= 0) {
            record.imageUrlListJson = "[\"" + escaped + "\"]";
            return;
        }
        record.imageUrlListJson = record.imageUrlListJson.substring(0, end) + ",\"" + escaped + "\"]";
    }

    public static void appendRawJson(GalraTixRecord record, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        // This is a substring check: a value already contained anywhere in rawJson is not appended
        // again, so repeated ids are kept only once.
        if (record.rawJson != null && record.rawJson.contains(value)) {
            return;
        }
        record.rawJson = record.rawJson == null
                ? value : record.rawJson + "|" + value;
    }

    /** 按字段名语义映射（Map 键 / 对象字段名 / JSON 键共用） */
    public static void assignFieldByKey(String key, String value, GalraTixRecord record) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return;
        }
        // Every non-empty value is first offered to collectUrl, whatever its key. After that, the
        // first matching key branch below handles the value and returns, so branch order decides
        // which field a key feeds.
        String lower = key.toLowerCase(Locale.ROOT);
        collectUrl(trimmed, record);
        // Keys ending in enable, enabled, flag or type, other than material or interaction types,
        // go only to numeric parsing; for example, "adType" never reaches the text branches.
        if (isFlagKey(lower)) {
            parseNumericField(lower, trimmed, record);
            return;
        }
        // Title keys include app and product names. Keys containing "package" are excluded so they
        // reach the package branch. Only app and product keys also set appName; a plain "title"
        // key does not.
        if ((containsAny(lower, "productname", "product_name", "appname", "app_name",
                "adtitle", "itemtitle") || lower.equals("title")) && !lower.contains("package")) {
            if (isPlainText(trimmed) && !isHttpUrl(trimmed)) {
                if (record.title == null) record.title = trimmed;
                if (containsAny(lower, "appname", "app_name", "product")
                        && record.appName == null) record.appName = trimmed;
            }
            return;
        }
        if (containsAny(lower, "addescription", "ad_description", "productdesc")
                || lower.equals("desc") || lower.equals("description")) {
            if (record.description == null && isPlainText(trimmed) && !isHttpUrl(trimmed)) {
                record.description = trimmed;
            }
            return;
        }
        // One value can fill both advertiserName and publisher, each only if it is still unset.
        if (containsAny(lower, "corporation", "advertisername", "brandname", "developername")) {
            if (record.advertiserName == null && isPlainText(trimmed) && !isHttpUrl(trimmed)) {
                record.advertiserName = trimmed;
            }
            if (record.publisher == null && isPlainText(trimmed) && !isHttpUrl(trimmed)) {
                record.publisher = trimmed;
            }
            return;
        }
        if (containsAny(lower, "actiondescription", "actionbar", "calltoaction", "ctatext")) {
            if (record.ctaText == null && isPlainText(trimmed) && !isHttpUrl(trimmed)) {
                record.ctaText = trimmed;
            }
            return;
        }
        if ((lower.contains("package") || lower.equals("pkg")) && !isHttpUrl(trimmed)) {
            if (record.appPackageName == null && isPackageName(trimmed)) {
                record.appPackageName = trimmed;
            }
            return;
        }
        // When appVersion is already set, this branch does not match, so the key is tested against
        // the later branches.
        if (containsAny(lower, "appversion", "app_version", "versionname") && record.appVersion == null) {
            if (isPlainText(trimmed) && !isHttpUrl(trimmed)) {
                record.appVersion = trimmed;
            }
            return;
        }
        // String creative ids need at least 4 characters, and keys mentioning video are excluded.
        if (containsAny(lower, "creativeid", "creative_id") && !lower.contains("video")) {
            if (record.creativeId == null && trimmed.length() >= 4) {
                record.creativeId = trimmed;
            }
            return;
        }
        if (containsAny(lower, "deeplink", "deep_link", "dpurl", "dp_url")) {
            if (record.deeplinkUrl == null && isDeeplinkUrl(trimmed)) {
                record.deeplinkUrl = trimmed;
            }
            return;
        }
        // Landing URLs are unwrapped. When unwrapping changes the URL, the wrapped form is kept in
        // rawJson as ks_click. An existing landing URL that contains "ext=" may be replaced by a
        // later value.
        if (containsAny(lower, "clickurl", "click_url", "landing", "targeturl", "h5url", "h5_url")) {
            if (isHttpUrl(trimmed) && !isTrackingUrl(trimmed)) {
                String real = unwrapRedirectUrl(trimmed);
                if (!real.equals(trimmed)) {
                    appendRawJson(record, "ks_click=" + trimmed);
                }
                if (record.landingPageUrl == null || record.landingPageUrl.contains("ext=")) {
                    record.landingPageUrl = real;
                }
            }
            return;
        }
        if (containsAny(lower, "downloadurl", "download_url", "apkurl")) {
            // Download URLs must be http(s), must not be tracking URLs, and must not contain
            // "download-confirm".
            if (record.downloadUrl == null && isHttpUrl(trimmed) && !isTrackingUrl(trimmed)
                    && !trimmed.toLowerCase(Locale.ROOT).contains("download-confirm")) {
                record.downloadUrl = trimmed;
            }
            return;
        }
        if (containsAny(lower, "marketurl", "market_url", "appstore")) {
            if (record.appStoreUrl == null && (isHttpUrl(trimmed) || trimmed.startsWith("market://"))) {
                record.appStoreUrl = trimmed;
            }
            return;
        }
        if (containsAny(lower, "endcard", "end_card")) {
            if (record.endcardUrl == null && isHttpUrl(trimmed) && !isTrackingUrl(trimmed)
                    && !isExcludedUrl(trimmed)) {
                record.endcardUrl = trimmed;
            }
            return;
        }
        if (containsAny(lower, "videoduration", "video_duration") || lower.equals("duration")) {
            // Duration strings are parsed as numbers; for example, "15" under the key duration
            // gives 15000 ms.
            parseNumericField(lower, trimmed, record);
            return;
        }
        if (containsAny(lower, "llsid", "ll_sid")) {
            appendRawJson(record, "ks_llsid=" + trimmed);
            if (record.offerId == null) {
                record.offerId = trimmed;
            }
        }
    }

    /** 按（小写）键名把正数值映射到时长/尺寸/类型/id 字段 */
    public static void parseNumericField(String key, String value, GalraTixRecord record) {
        long number;
        try {
            // The value is parsed as a double and truncated toward zero, so "12.9" gives 12. Zero,
            // negative and unparsable values are ignored, which keeps 0 as the unset marker for
            // numeric fields.
            number = (long) Double.parseDouble(value.trim());
            if (number <= 0L) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        // For example, 15 becomes 15000 ms while 15000 stays 15000. The key "duration" must match
        // exactly, while "videoduration" may appear anywhere in the key.
        if ((key.contains("videoduration") || key.equals("duration")) && record.videoDurationMs == 0L) {
            // 不超过 1000 视为秒，换算为毫秒
            record.videoDurationMs = number > 1000L ? number : 1000L * number;
        }
        if (key.contains("videowidth") && record.videoWidth == 0) {
            record.videoWidth = (int) number;
        }
        if (key.contains("videoheight") && record.videoHeight == 0) {
            record.videoHeight = (int) number;
        }
        if (key.contains("materialtype") && record.materialType == 0) {
            record.materialType = (int) number;
        }
        if ((key.contains("interactiontype") || key.contains("converttype")) && record.interactionType == 0) {
            record.interactionType = (int) number;
        }
        // Numeric creative ids must be at least 10000, and keys mentioning video are excluded.
        if (key.contains("creativeid") && !key.contains("video") && record.creativeId == null && number >= 10000L) {
            record.creativeId = Long.toString(number);
        }
        // Several of these tests can match in one call. Photo, campaign and advertiser ids are
        // recorded only in rawJson.
        if (key.contains("llsid")) {
            appendRawJson(record, "ks_llsid=" + number);
            if (record.offerId == null) {
                record.offerId = Long.toString(number);
            }
        }
        if (key.contains("photoid")) {
            appendRawJson(record, "ks_photoId=" + number);
        }
        if (key.contains("campaignid")) {
            appendRawJson(record, "ks_campaignId=" + number);
        }
        if (key.contains("advertiserid")) {
            appendRawJson(record, "ks_advertiserId=" + number);
        }
    }

    public static boolean isFlagKey(String lower) {
        // Expects a key that is already lower-cased; for example, "materialtype" and
        // "interactiontype" are not flags, but "adtype" is.
        return lower.endsWith("enable") || lower.endsWith("enabled") || lower.endsWith("flag")
                || (lower.endsWith("type") && !lower.contains("material")
                && !lower.contains("interaction"));
    }

    private static boolean isHttpUrl(String value) {
        return value.startsWith("http://") || value.startsWith("https://");
    }

    public static boolean containsAny(String target, String... fragments) {
        for (String fragment : fragments) {
            if (target.contains(fragment)) return true;
        }
        return false;
    }

    /** 判定字符串是否是纯文本（排除布尔/空值字面量、纯数字与短色值） */
    public static boolean isPlainText(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.length() < 2) return false;
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if ("true".equals(lower) || "false".equals(lower) || "null".equals(lower)
                || "undefined".equals(lower) || "yes".equals(lower) || "no".equals(lower)
                || "none".equals(lower)) {
            return false;
        }
        if (trimmed.matches("^-?\\d+(\\.\\d+)?$")) return false;
        // Rejects null, strings shorter than 2 characters, boolean-like and null-like literals,
        // plain integers or decimals such as "-3.5", and strings starting with '#' of at most 9
        // characters such as "#FF00AA"; "#FFFFFF00AA", with 11 characters, counts as text.
        return !trimmed.startsWith("#") || trimmed.length() > 9;
    }

    /** 判定字符串是否是深链接 */
    private static boolean isDeeplinkUrl(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.length() < 6) return false;
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if ("true".equals(lower) || "false".equals(lower)) return false;
        // "://" must appear after at least one character. Non-http schemes count as deep links at
        // once; http(s) URLs count only if they are not tracking URLs.
        if (trimmed.indexOf("://") <= 0) return false;
        if (!(lower.startsWith("http://") || lower.startsWith("https://"))) {
            return true;
        }
        return !isTrackingUrl(trimmed);
    }

    /** 解析 ext= 参数中 Base64 编码的真实落地页；非包裹链返回原地址 */
    public static String unwrapRedirectUrl(String url) {
        if (url == null) return null;
        try {
            // Only the first "ext" parameter is used, read up to the next '&', then URL-decoded and
            // Base64-decoded. The result replaces the URL only if it is an http(s) address; any
            // failure returns the input unchanged.
            int extIndex = url.indexOf("?ext=");
            if (extIndex < 0) extIndex = url.indexOf("&ext=");
            if (extIndex >= 0) {
                // Adding 5 skips "?ext=" or "&ext=", which have the same length; the value then
                // ends at the next '&'.
                String ext = url.substring(extIndex + 5);
                int amp = ext.indexOf('&');
                if (amp >= 0) ext = ext.substring(0, amp);
                ext = URLDecoder.decode(ext, "UTF-8");
                byte[] bytes = Base64.decode(ext, Base64.DEFAULT);
                String real = new String(bytes, "UTF-8").trim();
                if (real.startsWith("http://") || real.startsWith("https://")) {
                    return real;
                }
            }
        } catch (Throwable ignore) {
        }
        return url;
    }

    /** 判定是否为 Java 包名格式 */
    public static boolean isPackageName(String value) {
        // Requires at least two dot-separated segments, each starting with a letter:
        // "com.example.app" passes, while "app" and "com.1x" do not.
        return value.matches("^[a-zA-Z][\\w]*(\\.[a-zA-Z][\\w]*)+$");
    }

    /** 二道防线：清理非纯文本的文案字段与埋点/排除类 URL */
    public static void sanitizeRecord(GalraTixRecord record) {
        // isPlainText(null) is false, so null fields simply stay null here.
        if (!isPlainText(record.ctaText)) record.ctaText = null;
        if (!isPlainText(record.advertiserName)) record.advertiserName = null;
        if (record.deeplinkUrl != null && !isDeeplinkUrl(record.deeplinkUrl)) record.deeplinkUrl = null;
        // landingPage 为纯曝光埋点 URL -> 清空；为 302 包裹链 -> 解析出真实落地页
        if (record.landingPageUrl != null) {
            // Blank or tracking landing URLs are dropped. Others are passed through
            // unwrapRedirectUrl; a changed result replaces the field, and the wrapped form is kept
            // in rawJson as ks_click.
            if (record.landingPageUrl.trim().isEmpty() || isTrackingUrl(record.landingPageUrl)) {
                record.landingPageUrl = null;
            } else {
                String real = unwrapRedirectUrl(record.landingPageUrl);
                if (!real.equals(record.landingPageUrl)) {
                    appendRawJson(record, "ks_click=" + record.landingPageUrl);
                    record.landingPageUrl = real;
                }
            }
        }
        if (record.downloadUrl != null && (isTrackingUrl(record.downloadUrl)
                || record.downloadUrl.toLowerCase(Locale.ROOT).contains("download-confirm"))) {
            record.downloadUrl = null;
        }
        // 图片/视频字段：曝光/统计/排除资源一律丢
        if (record.mainImageUrl != null && (isTrackingUrl(record.mainImageUrl) || isExcludedUrl(record.mainImageUrl))) {
            record.mainImageUrl = null;
        }
        if (record.iconUrl != null && (isTrackingUrl(record.iconUrl) || isExcludedUrl(record.iconUrl))) {
            record.iconUrl = null;
        }
        if (record.videoCoverUrl != null && isTrackingUrl(record.videoCoverUrl)) record.videoCoverUrl = null;
        if (record.videoUrl != null && isTrackingUrl(record.videoUrl)) record.videoUrl = null;
    }

    /** 标准化 CTA 字段：把按钮文案从 title/description 移到对的字段 */
    public static void normalizeCtaFields(GalraTixRecord record) {
        // The description is moved, and cleared, when it is exactly a button label. The title is
        // only copied, and only when it differs from a known appName, so the title keeps its
        // value.
        if (isCtaText(record.description) && record.ctaText == null) {
            record.ctaText = record.description;
            record.description = null;
        }
        if (isCtaText(record.title) && record.appName != null
                && !record.appName.equals(record.title) && record.ctaText == null) {
            record.ctaText = record.title;
        }
    }

    public static boolean isCtaText(String value) {
        if (value == null) return false;
        for (String cta : ctaButtonTexts) {
            if (cta.equals(value.trim())) return true;
        }
        return false;
    }

    /** 判定是否为系统类名或回调类名 */
    private static boolean isSystemClassName(String name) {
        // Prefix tests exclude platform and language runtime classes; substring tests exclude any
        // class whose name contains Listener or Callback anywhere.
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.") || name.startsWith("dalvik.") || name.startsWith("kotlin.")
                || name.contains("Listener") || name.contains("Callback");
    }

    /** 补齐 creativeId / offerId */
    public static void fillIdsFromRaw(GalraTixRecord record) {
        // creativeId is looked for first in the deep link, then in rawJson, as an "ma" value of at
        // least 6 digits. offerId falls back to the digits after the first "ks_llsid=" in rawJson.
        if (record.creativeId == null) {
            String id = extractIdFromUrl(record.deeplinkUrl, "ma");
            if (id == null) {
                id = extractIdFromUrl(record.rawJson, "ma");
            }
            if (id != null) record.creativeId = id;
        }
        if (record.offerId == null) {
            String id = extractDigitsAfter(record.rawJson, "ks_llsid=");
            if (id != null) record.offerId = id;
        }
    }

    private static String asNonEmptyString(Object value) {
        // Empty strings and non-string values are both treated as missing.
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    public static List<?> asList(Object value) {
        return value instanceof List ? (List<?>) value : null;
    }

    public static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    public static String extractIdFromUrl(String text, String key) {
        if (text == null || key == null) return null;
        // 先尝试 URL 解码（最多 3 层）
        String decoded = text;
        // URL-decodes up to three times, stopping as soon as a pass changes nothing or throws;
        // doubly encoded text such as "%253D" therefore ends as "=".
        for (int i = 0; i < 3; i++) {
            try {
                String d = URLDecoder.decode(decoded, "UTF-8");
                if (d.equals(decoded)) break;
                decoded = d;
            } catch (Throwable ignore) {
                break;
            }
        }
        // The key must follow ?, &, a double quote or a single quote, so "xma=123456" is not
        // matched. "...&ma=1234567" yields "1234567", while "ma=12345" has too few digits.
        Matcher m = Pattern.compile("[?&\"']" + Pattern.quote(key) + "=(\\d{6,})")
                .matcher(decoded);
        if (m.find()) {
            return m.group(1);
        }
        // JSON 格式："key":123456
        m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(\\d{6,})")
                .matcher(decoded);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    public static String extractDigitsAfter(String text, String key) {
        if (text == null || key == null) return null;
        // Only the first occurrence of the key is examined: "a|ks_llsid=987654|b" gives "987654",
        // but "ks_llsid=x|ks_llsid=42" gives null, because the first occurrence is not followed by
        // digits.
        int idx = text.indexOf(key);
        if (idx < 0) return null;
        int start = idx + key.length();
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end > start) return text.substring(start, end);
        return null;
    }
}
