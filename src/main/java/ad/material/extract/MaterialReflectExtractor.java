/*
 * Pulls ad creative data out of live ad SDK objects by reflection and writes it into a
 * GalraTixRecord: texts, image and video URLs, app details, ids, sizes and durations. Each field
 * is filled only while it is still null or zero. extractInto locates a reward video ad or native
 * ad object in the source's field graph, reads getters through extractFromAdData, and falls back
 * to a bounded field scan that classifies URL-like strings. harvestGraph is a separate, throttled
 * walk over objects and views that also gathers Chinese text snippets for a heuristic. Keyed data
 * funnels into extractKeyValue, and URLs no key claims end in classifyUrl, while the static fields
 * hold state that harvestGraph resets and reads within one walk.
 */
package ad.material.extract;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.talrebex.galratix.GalraTixRecord;

import ad.material.heuristic.GalraTixHeuristic;
import adplatform.AdPlatforms;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance methods form the MaterialExtractor contract. All extraction helpers are static, so
 * extractFromAny builds a throwaway instance only to reach extractInto.
 */
public final class MaterialReflectExtractor implements MaterialExtractor {

    private static final String TAG = "GalraTix-Csj";
    // Last harvest time per instance, used to throttle repeated graph walks.
    public static final Map<Object, Long> recentHarvests = Collections.synchronizedMap(new WeakHashMap<Object, Long>());
    /**
     * Comma-joined simple class names of the native ad objects met during the latest harvestGraph
     * walk. It is null when none were met and is reset at the start of each walk.
     */
    public static volatile String modelNames = null;
    /**
     * Distinct trimmed strings of 2 to 60 characters containing CJK ideographs, gathered by
     * walkGraph through addTextSnippet and capped at 80. The list is cleared at the start of each
     * harvestGraph.
     */
    public static final List<String> textSnippets = new ArrayList<String>();
    /**
     * Package name of the app holding the object given to the latest harvestGraph, or null if that
     * object was neither an Activity nor a View. extractKeyValue ignores package values equal to
     * it.
     */
    public static volatile String hostPackageName = null;

    /**
     * Invokes the ad's declared no-arg getMediaExtraInfo and, if it returns a Map, feeds every
     * entry through extractKeyValue. Any other return type gives false, and a failed call is
     * logged as a warning and also gives false.
     */
    public static boolean extractMediaExtra(Object csjAd, GalraTixRecord record) {
        try {
            Method m = ReflectUtil.findDeclaredNoArgMethod(csjAd, "getMediaExtraInfo");
            if (m == null) return false;
            Object result = m.invoke(csjAd);
            if (result instanceof Map) {
                return extractFromMap((Map<?, ?>) result, record);
            }
        } catch (Throwable e) {
            Log.w(TAG, "getMediaExtraInfo failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Tries a fixed series of no-arg getters on the ad data object. Each step only fills fields
     * that are still empty, so earlier steps win over later ones for the same record field. The
     * result is true if any single step reported a hit, and a null object yields false without
     * reading anything.
     */
    public static boolean extractFromAdData(Object adData, GalraTixRecord record) {
        if (adData == null) return false;
        boolean found = false;
        // Each String result goes to extractKeyValue under the given key, so the key, not the
        // getter, decides which record field receives it.
        found |= extractStringMethod(adData, "", record, "title");
        found |= extractStringMethod(adData, "", record, "description");
        found |= extractStringMethod(adData, "pp", record, "app_name");
        found |= extractStringMethod(adData, "", record, "button_text");
        found |= extractStringMethod(adData, "", record, "market_url");
        found |= extractStringMethod(adData, "", record, "target_url");
        found |= extractStringMethod(adData, "", record, "icon_url");
        found |= extractStringMethod(adData, "", record, "package_name");
        found |= extractStringMethod(adData, "", record, "");
        found |= extractStringMethod(adData, "", record, "");
        // Getters declared to return a JSONObject are unpacked key by key through extractFromJson.
        found |= extractFromJsonMethod(adData, "", record);
        found |= extractFromJsonMethod(adData, "", record);
        found |= extractVideoInfo(adData, record);
        found |= extractImageList(adData, record);
        found |= extractAppInfo(adData, record);
        return found;
    }

    /**
     * Reads a nested object from the ad data and copies up to four trimmed strings from it into
     * downloadUrl, appName, appPackageName and deeplinkUrl, but only where those are still null. A
     * deeplink value is accepted only if it contains "://", and accepting it returns true at once.
     */
    public static boolean extractAppInfo(Object adData, GalraTixRecord record) {
        Object app = invokeGetter(adData, "");
        if (app == null) return false;
        boolean found = false;
        // getTrimmedString yields null for non-String, empty or whitespace-only results, so the
        // null checks below also skip blank values.
        String downloadUrl = getTrimmedString(app, "");
        if (downloadUrl != null && record.downloadUrl == null) {
            record.downloadUrl = downloadUrl;
            found = true;
        }
        String appName = getTrimmedString(app, "");
        if (appName != null && record.appName == null) {
            record.appName = appName;
            found = true;
        }
        String appPkg = getTrimmedString(app, "");
        if (appPkg != null && record.appPackageName == null) {
            record.appPackageName = appPkg;
            found = true;
        }
        String deeplinkUrl = getTrimmedString(app, "");
        if (deeplinkUrl != null && record.deeplinkUrl == null && deeplinkUrl.contains("://")) {
            record.deeplinkUrl = deeplinkUrl;
            return true;
        }
        return found;
    }

    /**
     * Checks the method's declared return type before invoking it, so methods that return anything
     * other than a JSONObject are never called. Any reflection failure is swallowed and reported
     * as false.
     */
    public static boolean extractFromJsonMethod(Object obj, String methodName, GalraTixRecord record) {
        try {
            Method m = ReflectUtil.findDeclaredNoArgMethod(obj, methodName);
            if (m == null) return false;
            Class<?> returnType = m.getReturnType();
            if (!JSONObject.class.isAssignableFrom(returnType)) return false;
            Object result = m.invoke(obj);
            if (result instanceof JSONObject) {
                return extractFromJson((JSONObject) result, record);
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Invokes a no-arg method declared to return String and hands the trimmed, non-empty result to
     * extractKeyValue under key. A missing method, a different return type, a null or blank
     * result, or any thrown error all give false.
     */
    public static boolean extractStringMethod(Object obj, String methodName, GalraTixRecord record, String key) {
        try {
            Method m = ReflectUtil.findDeclaredNoArgMethod(obj, methodName);
            // When the first lookup fails, it is retried with the first four characters of the
            // name dropped, provided the name is longer than four characters and passes the prefix
            // test.
            if (m == null && methodName.startsWith("") && methodName.length() > 4) {
                m = ReflectUtil.findDeclaredNoArgMethod(obj, methodName.substring(4));
            }
            if (m == null) return false;
            Class<?> returnType = m.getReturnType();
            if (returnType != String.class) return false;
            Object result = m.invoke(obj);
            if (!(result instanceof String)) return false;
            String val = ((String) result).trim();
            if (val.isEmpty()) return false;
            return extractKeyValue(key, val, record);
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Gets a video object from the ad data and reads video fields from one of its fields. A second
     * field is tried only if the first yielded nothing.
     */
    public static boolean extractVideoInfo(Object adData, GalraTixRecord record) {
        Object videoObj = invokeGetter(adData, "");
        if (videoObj == null) return false;
        Object videoData = getFieldValue(videoObj, "");
        boolean found = extractVideoFields(videoData, record);
        if (!found) {
            videoData = getFieldValue(videoObj, "");
            found = extractVideoFields(videoData, record);
        }
        return found;
    }

    /**
     * Copies the video URL, cover, end card, duration and dimensions from the video data object
     * into empty record fields. Storing the video URL also sets materialType to 2, whatever it
     * held before.
     */
    public static boolean extractVideoFields(Object videoData, GalraTixRecord record) {
        if (videoData == null) return false;
        boolean found = false;
        String videoUrl = getTrimmedString(videoData, "");
        if (videoUrl != null && record.videoUrl == null) {
            record.videoUrl = videoUrl;
            record.materialType = 2;
            found = true;
        }
        String coverUrl = getTrimmedString(videoData, "");
        if (coverUrl != null && record.videoCoverUrl == null) {
            record.videoCoverUrl = coverUrl;
            found = true;
        }
        String endcardUrl = getTrimmedString(videoData, "");
        if (endcardUrl != null && record.endcardUrl == null) {
            record.endcardUrl = endcardUrl;
            found = true;
        }
        Number duration = getNumberValue(videoData, "");
        // Duration is read as seconds, so 15.4 becomes 15400 ms. Results outside 1 to 300000 ms
        // are dropped, and the videoDurationMs == 0 check keeps any earlier duration.
        if (duration != null && duration.doubleValue() > 0 && record.videoDurationMs == 0) {
            long durationMs = Math.round(duration.doubleValue() * 1000);
            if (durationMs > 0 && durationMs <= 300000) {
                record.videoDurationMs = durationMs;
                found = true;
            }
        }
        // getIntValue returns -1 for missing or non-numeric values, so the positive checks below
        // skip them.
        int width = getIntValue(videoData, "");
        int height = getIntValue(videoData, "");
        if (width > 0 && record.videoWidth == 0) {
            record.videoWidth = width;
            found = true;
        }
        if (height > 0 && record.videoHeight == 0) {
            record.videoHeight = height;
            found = true;
        }
        return found;
    }

    /**
     * Collects each non-blank URL from an image list. The first URL becomes the main image, with
     * its width and height when positive, but only if no main image was set before. For example,
     * three images set materialType to 3 when it was still 0 and store all three URLs as a JSON
     * array string, while a single image sets neither.
     */
    public static boolean extractImageList(Object adData, GalraTixRecord record) {
        Object imgList = invokeGetter(adData, "");
        if (!(imgList instanceof List)) return false;
        List<?> list = (List<?>) imgList;
        if (list.isEmpty()) return false;
        boolean found = false;
        List<String> urls = new ArrayList<String>();
        for (Object img : list) {
            if (img == null) continue;
            String url = getTrimmedString(img, "");
            if (url == null) continue;
            urls.add(url);
            if (record.mainImageUrl == null) {
                record.mainImageUrl = url;
                record.hasMainImage = true;
                int w = getIntValue(img, "");
                int h = getIntValue(img, "");
                if (w > 0) record.mainImageWidth = w;
                if (h > 0) record.mainImageHeight = h;
            }
            found = true;
        }
        // materialType 3 is applied only when no type was set yet. imageUrlListJson is written
        // once, and later calls leave it untouched.
        if (urls.size() > 1) {
            if (record.materialType == 0) record.materialType = 3;
            if (record.imageUrlListJson == null) {
                record.imageUrlListJson = new JSONArray(urls).toString();
            }
        }
        return found;
    }

    /**
     * Static entry point that returns false for null arguments. It also catches any error thrown
     * by extractInto, logs it and returns false.
     */
    public static boolean extractFromAny(Object obj, GalraTixRecord record) {
        if (obj == null || record == null) return false;
        try {
            return new MaterialReflectExtractor().extractInto(obj, record);
        } catch (Throwable e) {
            Log.w(TAG, "extractFromAny failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs three stages on an already located ad object: the media-extra map, then the native ad
     * object reachable from it, then the URL string scan if no core field is filled yet. Because
     * each stage only fills empty fields, the media-extra values take precedence.
     */
    public static boolean extractAll(Object csjAd, GalraTixRecord record) {
        boolean found = false;
        try {
            found |= extractMediaExtra(csjAd, record);
        } catch (Throwable e) {
            Log.w(TAG, "media extra failed: " + e.getMessage());
        }
        Object adData = findMediationObject(csjAd, 0);
        if (adData != null) {
            found |= extractFromAdData(adData, record);
        }
        if (!hasCoreFields(record)) {
            found |= harvestStrings(csjAd, record);
        }
        return found;
    }

    @Override
    public String getPlatform() {
        return "CSJ_REFLECT";
    }

    @Override
    public boolean matchesChannel(int adAdn, String rawSdkName) {
        // Matches when adAdn equals 15 or when AdPlatforms.matchesPlatform accepts rawSdkName.
        return adAdn == 15 || AdPlatforms.matchesPlatform(rawSdkName, "");
    }

    /**
     * Tries sources from most specific to most generic and skips the later stages once any core
     * field is present. A reward video ad found within three levels of fields goes through
     * extractAll; otherwise a source that is itself a native ad is read directly. Next a native ad
     * object is searched for, and last the URL string scan runs on the ad object or the source.
     * The result is true only if some stage found data and the record ends with a core field, so a
     * hit on width or duration alone yields false.
     */
    @Override
    public boolean extractInto(Object sourceBean, GalraTixRecord record) {
        if (sourceBean == null || record == null) return false;
        Object csjAd = findAdObject(sourceBean, 0);
        boolean found = false;
        if (csjAd != null) {
            found |= extractAll(csjAd, record);
        } else if (isNativeAd(sourceBean)) {
            found |= extractFromAdData(sourceBean, record);
        }
        if (!hasCoreFields(record)) {
            Object mediationObj = findMediationObject(sourceBean, 0);
            if (mediationObj != null) {
                found |= extractFromAdData(mediationObj, record);
            }
        }
        if (!hasCoreFields(record)) {
            Object target = csjAd != null ? csjAd : sourceBean;
            found |= harvestStrings(target, record);
        }
        return found && hasCoreFields(record);
    }

    /**
     * True if any of the thirteen fields also counted by countFilledFields is non-null. Sizes,
     * durations, types, offerId and dspId are not considered.
     */
    public static boolean hasCoreFields(GalraTixRecord record) {
        return record.title != null
                || record.description != null
                || record.ctaText != null
                || record.iconUrl != null
                || record.mainImageUrl != null
                || record.videoUrl != null
                || record.videoCoverUrl != null
                || record.landingPageUrl != null
                || record.deeplinkUrl != null
                || record.downloadUrl != null
                || record.appName != null
                || record.appPackageName != null
                || record.creativeId != null;
    }

    /**
     * Starts a scan limited to four levels below the root and a visited set of at most 120
     * objects. found is a one-element array so all recursive calls can raise one shared flag. An
     * error stops the scan, but hits already made stay in the record because fields are written in
     * place.
     */
    public static boolean harvestStrings(Object rootAd, GalraTixRecord record) {
        boolean[] found = new boolean[]{false};
        try {
            IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
            scanGraphStrings(rootAd, record, 4, visited, found, 0);
        } catch (Throwable e) {
            Log.w(TAG, "harvest failed: " + e.getMessage());
        }
        return found[0];
    }

    /**
     * Recursively scans fields and map entries for URL-like strings, using the field name or map
     * key as the classification key. Non-map objects are recorded by identity in visited so cycles
     * stop. Each recursive call lowers depth by one and passes the current visited size as
     * visitedCount.
     */
    public static void scanGraphStrings(Object obj, GalraTixRecord record, int depth,
                                         IdentityHashMap<Object, Boolean> visited, boolean[] found, int visitedCount) {
        if (obj == null || depth < 0 || visitedCount >= 120) return;
        Class<?> cls = obj.getClass();
        String clsName = cls.getName();
        if (isSkippedClass(clsName)) return;
        if (obj instanceof CharSequence) {
            String s = obj.toString().trim();
            if (s.length() > 7 && (s.contains("://") || s.startsWith("http"))) {
                found[0] |= classifyUrl("", s, record);
            }
            return;
        }
        if (obj instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) obj;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) {
                    found[0] |= extractUrlValue(String.valueOf(e.getKey()), (String) v, record);
                } else {
                    scanGraphStrings(v, record, depth - 1, visited, found, visited.size());
                }
            }
            return;
        }
        // The visited check comes after the Map branch, so a map is re-entered each time it is
        // reached. The 120 cap applies to distinct non-map objects.
        if (visited.containsKey(obj) || visited.size() >= 120) return;
        visited.put(obj, Boolean.TRUE);
        while (cls != null && cls != Object.class && depth >= 0) {
            Field[] fields;
            try {
                fields = cls.getDeclaredFields();
            } catch (Throwable e) {
                return;
            }
            for (Field f : fields) {
                int mod = f.getModifiers();
                // Static fields, primitives, enums, boxed numbers and Booleans cannot hold URLs,
                // so they are skipped without being read.
                if ((mod & Modifier.STATIC) != 0) continue;
                Class<?> type = f.getType();
                if (type.isPrimitive() || type.isEnum() || Number.class.isAssignableFrom(type) || Boolean.class == type) {
                    continue;
                }
                try {
                    // A failing setAccessible is ignored, and the read is still attempted through
                    // ReflectUtil.readField.
                    f.setAccessible(true);
                } catch (Throwable ignored) {
                }
                Object v = ReflectUtil.readField(obj, f);
                if (v instanceof String) {
                    found[0] |= extractUrlValue(f.getName(), (String) v, record);
                } else if (v != null) {
                    scanGraphStrings(v, record, depth - 1, visited, found, visited.size());
                }
            }
            // Superclass fields are scanned too, up to but not including Object.
            cls = cls.getSuperclass();
        }
    }

    /**
     * Accepts a trimmed value of at least eight characters that contains "://" or starts with
     * "http" in lower case. It then classifies the original-case value with the lower-cased key.
     */
    public static boolean extractUrlValue(String key, String v, GalraTixRecord record) {
        if (v == null) return false;
        String val = v.trim();
        if (val.length() < 8) return false;
        String lower = val.toLowerCase(Locale.ROOT);
        if (!lower.contains("://") && !lower.startsWith("http")) return false;
        return classifyUrl(key == null ? "" : key.toLowerCase(Locale.ROOT), val, record);
    }

    /**
     * Class names that scanGraphStrings refuses to enter: JDK, Android and Dalvik packages,
     * further prefixes, and any name containing Listener, Callback or Context.
     */
    public static boolean isSkippedClass(String clsName) {
        return clsName.startsWith("java.")
                || clsName.startsWith("javax.")
                || clsName.startsWith("android.")
                || clsName.startsWith("androidx.")
                || clsName.startsWith("dalvik.")
                || clsName.startsWith("")
                || clsName.startsWith("")
                || clsName.startsWith("")
                || clsName.contains("Listener")
                || clsName.contains("Callback")
                || clsName.contains("Context");
    }

    /**
     * Depth-first search through instance fields for the first object isRewardVideoAd accepts,
     * checking the object itself first. There is no visited set, so the limit of three levels
     * below the start is what ends cycles. A failure such as a refused setAccessible abandons the
     * rest of that object's fields and returns null from that level.
     */
    public static Object findAdObject(Object obj, int depth) {
        if (obj == null || depth > 3) return null;
        if (isRewardVideoAd(obj)) return obj;
        try {
            Class<?> cls = obj.getClass();
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if ((mod & Modifier.STATIC) != 0) continue;
                    Class<?> fc = f.getType();
                    if (fc.isPrimitive() || fc.isEnum()) continue;
                    f.setAccessible(true);
                    Object value = ReflectUtil.readField(obj, f);
                    if (value == null) continue;
                    if (isRewardVideoAd(value)) {
                        return value;
                    }
                    // Each non-null field is searched recursively before the next field is read,
                    // so a deep match in an early field beats a shallow match in a later one.
                    Object found = findAdObject(value, depth + 1);
                    if (found != null) return found;
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Looks for a native ad object within three levels below the start. It tries, in order, the
     * object itself, the result of getMediationManager, the first non-null field whose type name
     * passes the name tests, and finally a depth-first search through every instance field.
     */
    public static Object findMediationObject(Object obj, int depth) {
        if (obj == null || depth > 3) return null;
        if (isNativeAd(obj)) return obj;
        Object mgr = invokeGetter(obj, "getMediationManager");
        if (mgr != null) {
            Object found = findMediationObject(mgr, depth + 1);
            if (found != null) return found;
        }
        try {
            Class<?> cls = obj.getClass();
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if ((mod & Modifier.STATIC) != 0) continue;
                    Class<?> fc = f.getType();
                    if (fc.isPrimitive() || fc.isEnum()) continue;
                    String typeName = fc.getName();
                    if (typeName.endsWith("") ||
                            typeName.endsWith("") ||
                            typeName.contains("")) {
                        f.setAccessible(true);
                        Object value = ReflectUtil.readField(obj, f);
                        // A field picked by its declared type name is returned as it is, without
                        // checking isNativeAd on the value.
                        if (value != null) return value;
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable e) {
        }
        // This loop runs only if the type-name pass found nothing. It recurses into every non-null
        // field, so it can read again objects the first pass already read.
        try {
            Class<?> cls = obj.getClass();
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if ((mod & Modifier.STATIC) != 0) continue;
                    Class<?> fc = f.getType();
                    if (fc.isPrimitive() || fc.isEnum()) continue;
                    f.setAccessible(true);
                    Object value = ReflectUtil.readField(obj, f);
                    if (value == null) continue;
                    Object found = findMediationObject(value, depth + 1);
                    if (found != null) return found;
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Walks the object graph from anyInstance and reports whether the count of filled core fields
     * grew. Records that already have title, description, CTA text, video URL and an image or icon
     * are returned false untouched. The same instance is not walked again within 2500 ms.
     */
    public static boolean harvestGraph(Object anyInstance, GalraTixRecord record) {
        if (anyInstance == null || record == null) return false;
        if (record.title != null && record.description != null
                && record.ctaText != null && record.videoUrl != null
                && (record.mainImageUrl != null || record.iconUrl != null)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = recentHarvests.get(anyInstance);
        // recentHarvests is a WeakHashMap, so keys are compared with equals and dropped once the
        // instance is collected. A throttled call returns false without touching the record.
        if (last != null && now - last < 2500L) return false;
        recentHarvests.put(anyInstance, now);
        // hostPackageName, modelNames and textSnippets are static and are reset here, so
        // extractKeyValue and the heuristic work with values from this walk.
        hostPackageName = getPackageNameOf(anyInstance);
        int before = countFilledFields(record);
        modelNames = null;
        textSnippets.clear();
        try {
            IdentityHashMap<Object, Boolean> visited = new IdentityHashMap<Object, Boolean>();
            int[] counts = new int[]{0, 0};
            // The walk goes nine levels deep and stops adding objects at 240. counts[0] tallies
            // native ad objects and counts[1] JSON objects, but only modelNames and textSnippets
            // are read afterwards.
            walkGraph(anyInstance, record, 9, visited, counts);
        } catch (Throwable e) {
            Log.w(TAG, "harvestFromGraph failed: " + e.getMessage());
        }
        // The snippets reach GalraTixHeuristic only when the walk started from a View and at least
        // one of title, description and CTA text is still missing.
        if (anyInstance instanceof View
                && (record.title == null || record.description == null || record.ctaText == null)) {
            GalraTixHeuristic.assignTextFields(textSnippets, record);
        }
        int after = countFilledFields(record);
        // A summary such as csjGraph=FrameLayout;models=0;text=3;fields=2->5 is appended to
        // rawJson, unless the same text is already there.
        appendRawJson(record, "csjGraph=" + anyInstance.getClass().getSimpleName() + ";models="
                + (modelNames == null ? "0" : modelNames) + ";text=" + textSnippets.size()
                + ";fields=" + before + "->" + after);
        Log.d(TAG, "harvestGraph " + anyInstance.getClass().getName()
                + " fields " + before + "->" + after + " models=" + modelNames);
        return after > before;
    }

    /**
     * References are unwrapped, and native ad objects go to extractFromAdData with their simple
     * class name added to modelNames. JSONObjects and Maps go to the key-value extractors, and
     * none of these is walked further. Arrays are walked element by element without being recorded
     * as visited. Other objects are skipped by class name unless they are Views, and then their
     * ViewGroup children and every instance field down to Object are visited.
     */
    public static void walkGraph(Object obj, GalraTixRecord record, int depth,
                                  IdentityHashMap<Object, Boolean> visited, int[] counts) {
        // The 240 cap counts identity entries in visited, which every branch except the array one
        // adds to.
        if (obj == null || depth < 0 || visited.containsKey(obj) || visited.size() >= 240) return;
        if (obj instanceof Reference) {
            visited.put(obj, Boolean.TRUE);
            Object referent = ((Reference<?>) obj).get();
            if (referent != null) {
                walkGraph(referent, record, depth - 1, visited, counts);
            }
            return;
        }
        if (isNativeAd(obj)) {
            visited.put(obj, Boolean.TRUE);
            counts[0]++;
            modelNames = (modelNames == null ? "" : modelNames + ",") + obj.getClass().getSimpleName();
            extractFromAdData(obj, record);
            return;
        }
        if (obj instanceof JSONObject) {
            visited.put(obj, Boolean.TRUE);
            counts[1]++;
            extractFromJsonObject((JSONObject) obj, record);
            return;
        }
        if (obj instanceof Map) {
            visited.put(obj, Boolean.TRUE);
            extractFromMapObject((Map<?, ?>) obj, record);
            return;
        }
        if (obj instanceof Object[]) {
            Object[] arr = (Object[]) obj;
            for (Object e : arr) {
                if (e != null) walkGraph(e, record, depth - 1, visited, counts);
            }
            return;
        }
        Class<?> cls = obj.getClass();
        String clsName = cls.getName();
        if (!(obj instanceof View) && isSkippedClassName(clsName)) return;
        visited.put(obj, Boolean.TRUE);
        if (obj instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) obj;
            try {
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child != null) {
                        walkGraph(child, record, depth - 1, visited, counts);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // The cap is checked again for each class level, so a large object can push visited past
        // 240 within one level.
        while (cls != null && cls != Object.class && visited.size() < 240) {
            Field[] fields;
            try {
                fields = cls.getDeclaredFields();
            } catch (Throwable e) {
                return;
            }
            for (Field f : fields) {
                int mod = f.getModifiers();
                if ((mod & Modifier.STATIC) != 0) continue;
                Class<?> type = f.getType();
                // Fields typed as Class are skipped along with primitives and enums, so the walk
                // does not climb into class metadata.
                if (type.isPrimitive() || type == Class.class || type.isEnum()) continue;
                try {
                    f.setAccessible(true);
                } catch (Throwable ignored) {
                }
                Object v = ReflectUtil.readField(obj, f);
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    // Blank strings and strings of 2000 or more characters are skipped. The others
                    // go through extractKeyValue with the field name as key and are offered as
                    // text snippets.
                    if (s.isEmpty() || s.length() >= 2000) continue;
                    extractKeyValue(f.getName(), s, record);
                    addTextSnippet(s);
                } else if (v != null && !(v instanceof Boolean) && !(v instanceof Number)) {
                    walkGraph(v, record, depth - 1, visited, counts);
                }
            }
            cls = cls.getSuperclass();
        }
    }

    /**
     * Tests only the runtime class name against two suffixes, so no SDK class needs to be
     * loadable.
     */
    public static boolean isNativeAd(Object obj) {
        if (obj == null) return false;
        String clsName = obj.getClass().getName();
        return clsName.endsWith("") || clsName.endsWith("");
    }

    /**
     * Wrapper used by walkGraph that returns exactly what extractFromMap returns.
     */
    public static boolean extractFromMapObject(Map<?, ?> map, GalraTixRecord record) {
        return extractFromMap(map, record);
    }

    /**
     * Accepts an object whose class or a superclass implements the TTRewardVideoAd interface, when
     * that interface can be loaded. It also accepts one whose class name contains TTRewardVideoAd
     * or passes the suffix tests.
     */
    public static boolean isRewardVideoAd(Object ad) {
        if (ad == null) return false;
        String clsName = ad.getClass().getName();
        if (classImplements(ad.getClass(), "com.bytedance.sdk.openadsdk.TTRewardVideoAd")) {
            return true;
        }
        return clsName.contains("TTRewardVideoAd")
                || clsName.endsWith("")
                || clsName.endsWith("");
    }

    /**
     * Counts the same thirteen fields that hasCoreFields checks. harvestGraph compares the count
     * before and after its walk.
     */
    public static int countFilledFields(GalraTixRecord record) {
        int count = 0;
        if (record.title != null) count++;
        if (record.description != null) count++;
        if (record.ctaText != null) count++;
        if (record.iconUrl != null) count++;
        if (record.mainImageUrl != null) count++;
        if (record.videoUrl != null) count++;
        if (record.videoCoverUrl != null) count++;
        if (record.landingPageUrl != null) count++;
        if (record.deeplinkUrl != null) count++;
        if (record.downloadUrl != null) count++;
        if (record.appName != null) count++;
        if (record.appPackageName != null) count++;
        if (record.creativeId != null) count++;
        return count;
    }

    /**
     * Returns the package of the Activity, or of the Context behind a View. It returns null for
     * any other object or if the lookup throws.
     */
    public static String getPackageNameOf(Object obj) {
        try {
            Context ctx = null;
            if (obj instanceof Activity) {
                ctx = (Activity) obj;
            } else if (obj instanceof View) {
                ctx = ((View) obj).getContext();
            }
            if (ctx != null) return ctx.getPackageName();
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Passes every top-level key and its raw value to extractKeyValue, which recurses into nested
     * objects, arrays and JSON-looking strings.
     */
    public static boolean extractFromJson(JSONObject json, GalraTixRecord record) {
        if (json == null) return false;
        boolean found = false;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            found |= extractKeyValue(key, json.opt(key), record);
        }
        return found;
    }

    /**
     * A JSONObject element contributes its "url" property, classified under the array's key, and
     * then all of its own keys. A String element is classified under the array's key. Other
     * element types, such as numbers or nested arrays, are ignored.
     */
    public static boolean extractFromJsonArray(String key, JSONArray array, GalraTixRecord record) {
        if (array == null || array.length() == 0) return false;
        boolean found = false;
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            if (item instanceof JSONObject) {
                JSONObject child = (JSONObject) item;
                String propertyUrl = child.optString("url", "");
                if (!propertyUrl.isEmpty()) {
                    found |= classifyUrl(key, propertyUrl, record);
                }
                found |= extractFromJson(child, record);
            } else if (item instanceof String) {
                found |= classifyUrl(key, (String) item, record);
            }
        }
        return found;
    }

    /**
     * Wrapper used by walkGraph that returns exactly what extractFromJson returns.
     */
    public static boolean extractFromJsonObject(JSONObject json, GalraTixRecord record) {
        return extractFromJson(json, record);
    }

    /**
     * Each key is converted with String.valueOf, so a null key reaches extractKeyValue as the text
     * "null".
     */
    public static boolean extractFromMap(Map<?, ?> map, GalraTixRecord record) {
        if (map == null || map.isEmpty()) return false;
        boolean found = false;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            found |= extractKeyValue(String.valueOf(entry.getKey()), entry.getValue(), record);
        }
        return found;
    }

    /**
     * Picks the URL field a value fills, testing the value's scheme first and then the lower-cased
     * key; the first matching rule wins. It returns true even when the target field was already
     * set, and a null key would throw at the key tests. Tracking URLs are rejected before any rule
     * runs.
     */
    public static boolean classifyUrl(String key, String value, GalraTixRecord record) {
        if (value == null) return false;
        // A protocol-relative value gets the https: prefix before any test runs.
        if (value.startsWith("//")) value = "https:" + value;
        String valLower = value.toLowerCase(Locale.ROOT);
        if (isTrackingUrl(valLower)) return false;

        boolean keyIsVideo = key.contains("video") || key.contains("play") || key.contains("");
        boolean keyIsIcon = key.contains("icon") || key.contains("logo");
        boolean keyIsCover = key.contains("cover") || key.contains("poster");
        boolean keyIsImg = key.contains("image") || key.contains("img") || key.contains("picture");
        boolean keyIsDl = key.contains("download") || key.contains("apk");
        boolean keyIsDp = key.contains("deeplink") || key.contains("deep_link")
                || key.contains("scheme") || key.contains("quick_app");
        boolean keyIsLp = key.contains("click") || key.contains("landing")
                || key.contains("target") || key.contains("market")
                || key.contains("web");

        if (valLower.startsWith("tbopen://") || valLower.startsWith("")
                || valLower.startsWith("openapp.") || valLower.startsWith("")) {
            if (record.deeplinkUrl == null) record.deeplinkUrl = value;
            return true;
        }

        // Any non-web scheme is treated as a deeplink.
        if (valLower.contains("://") && !valLower.startsWith("http://")
                && !valLower.startsWith("https://") && !valLower.startsWith("file://")) {
            if (record.deeplinkUrl == null) record.deeplinkUrl = value;
            return true;
        }

        if (!valLower.startsWith("http://") && !valLower.startsWith("https://")) {
            return false;
        }

        // From here the rules run in fixed priority: video, cover, icon, image, download,
        // deeplink, landing page, image by file extension, and last the landing page for any web
        // URL left over.
        if (keyIsVideo || valLower.contains("") || valLower.contains("") || valLower.contains("")) {
            if (record.videoUrl == null) {
                record.videoUrl = value;
                if (record.materialType == 0) record.materialType = 2;
            }
            return true;
        }
        if (keyIsCover) {
            if (record.videoCoverUrl == null) record.videoCoverUrl = value;
            return true;
        }
        if (keyIsIcon) {
            if (record.iconUrl == null) { record.iconUrl = value; record.hasIcon = true; }
            return true;
        }
        if (keyIsImg) {
            if (record.mainImageUrl == null) { record.mainImageUrl = value; record.hasMainImage = true; }
            return true;
        }
        if (keyIsDl) {
            if (record.downloadUrl == null) record.downloadUrl = value;
            return true;
        }
        if (keyIsDp) {
            if (record.deeplinkUrl == null) record.deeplinkUrl = value;
            return true;
        }
        if (keyIsLp) {
            if (record.landingPageUrl == null) record.landingPageUrl = value;
            return true;
        }
        if (valLower.contains(".jpg") || valLower.contains(".png") || valLower.contains("")
                || valLower.contains(".jpeg") || valLower.contains(".gif")) {
            if (record.mainImageUrl == null) { record.mainImageUrl = value; record.hasMainImage = true; }
            return true;
        }
        if (record.landingPageUrl == null) record.landingPageUrl = value;
        return true;
    }

    /**
     * Substring test for tracking, logging and monitoring paths. The caller must pass an already
     * lower-cased value for the tests to match.
     */
    public static boolean isTrackingUrl(String valLower) {
        return valLower.contains("win_notice")
                || valLower.contains("gdt_mview")
                || valLower.contains("/log?")
                || valLower.contains("ping?")
                || valLower.contains("")
                || valLower.contains("")
                || valLower.contains("")
                || valLower.contains("")
                || valLower.contains("/track?")
                || valLower.contains("monitor?")
                || valLower.contains("gdt_stats")
                || valLower.contains("")
                || valLower.contains("");
    }

    /**
     * Central dispatcher for one key and value. Strings shaped like a JSON object or array are
     * parsed and recursed into, and fall through to plain handling if parsing fails. JSONObject,
     * Map, JSONArray and List values recurse. Other Strings and Numbers are matched on the
     * lower-cased key in fixed order, and unclaimed keys go to classifyUrl. True means the key was
     * recognised, not that a field changed.
     */
    public static boolean extractKeyValue(String key, Object value, GalraTixRecord record) {
        if (key == null || value == null) return false;
        boolean found = false;

        if (value instanceof String) {
            String s = ((String) value).trim();
            // A parsed nested object returns its own result directly, so the outer key plays no
            // part in how its entries are classified.
            if (s.length() > 2 && s.startsWith("{") && s.endsWith("}")) {
                try {
                    JSONObject nested = new JSONObject(s);
                    return extractFromJson(nested, record);
                } catch (Throwable ignored) {
                }
            }
            if (s.length() > 2 && s.startsWith("[") && s.endsWith("]")) {
                try {
                    JSONArray arr = new JSONArray(s);
                    return extractFromJsonArray(key, arr, record);
                } catch (Throwable ignored) {
                }
            }
        }

        if (value instanceof JSONObject) {
            return extractFromJson((JSONObject) value, record);
        }
        if (value instanceof Map) {
            return extractFromMap((Map<?, ?>) value, record);
        }
        if (value instanceof JSONArray) {
            return extractFromJsonArray(key, (JSONArray) value, record);
        }
        // Each list element is handled under the same key, so a list of URLs under an image key is
        // classified element by element.
        if (value instanceof List) {
            for (Object e : (List<?>) value) {
                found |= extractKeyValue(key, e, record);
            }
            return found;
        }

        String str;
        // Booleans and other object types stop here. Numbers are turned into text, so keys such as
        // width or duration work with both.
        if (value instanceof String || value instanceof Number) {
            str = String.valueOf(value).trim();
        } else {
            return false;
        }
        if (str.isEmpty()) return false;

        String keyLower = key.toLowerCase(Locale.ROOT);

        // For example, video_width with 720 sets videoWidth, while cover_width sets
        // mainImageWidth. A value that does not parse as a positive integer falls through to the
        // later rules.
        if (keyLower.equals("") || keyLower.endsWith("width")) {
            int w = parseIntValue(str);
            if (w > 0) {
                if (keyLower.contains("video")) {
                    if (record.videoWidth == 0) record.videoWidth = w;
                } else {
                    if (record.mainImageWidth == 0) record.mainImageWidth = w;
                }
                return true;
            }
        }

        if (keyLower.equals("") || keyLower.endsWith("height")) {
            int h = parseIntValue(str);
            if (h > 0) {
                if (keyLower.contains("video")) {
                    if (record.videoHeight == 0) record.videoHeight = h;
                } else {
                    if (record.mainImageHeight == 0) record.mainImageHeight = h;
                }
                return true;
            }
        }

        // Per parseDuration, "15" becomes 15000 ms and "1500" stays 1500 ms. A value above 300000
        // ms falls through to the later rules instead of being stored.
        if (keyLower.equals("video_duration") || keyLower.equals("duration")
                || keyLower.endsWith("_duration")) {
            long durMs = parseDuration(str);
            if (durMs > 0 && durMs <= 300000 && record.videoDurationMs == 0) {
                record.videoDurationMs = durMs;
                return true;
            }
        }

        // This key and material_type count as recognised even if the value does not parse, which
        // leaves the field unchanged. Unlike most fields, a valid value overwrites any earlier
        // one.
        if (keyLower.equals("interaction_type")) {
            int it = parseIntValue(str);
            if (it >= 0) record.interactionType = it;
            return true;
        }
        if (keyLower.equals("material_type")) {
            int mt = parseIntValue(str);
            if (mt >= 0) record.materialType = mt;
            return true;
        }

        if (keyLower.equals("package_name") || keyLower.equals("pkg_name")
                || keyLower.equals("package")) {
            // The host app's own package name is not ad material.
            if (hostPackageName != null && hostPackageName.equals(str)) return false;
            if (record.appPackageName == null) record.appPackageName = str;
            return true;
        }
        if (keyLower.equals("app_name") || keyLower.equals("appname")) {
            if (record.appName == null) record.appName = str;
            return true;
        }
        if (keyLower.equals("app_version")) {
            if (record.appVersion == null) record.appVersion = str;
            return true;
        }

        if (keyLower.contains("advertiser") || keyLower.equals("author")) {
            if (!str.matches("") && record.advertiserName == null) {
                record.advertiserName = str;
            }
            return true;
        }

        if (keyLower.equals("title") || keyLower.endsWith("_title")
                || keyLower.equals("ad_title")) {
            if (record.title == null) record.title = str;
            return true;
        }
        // A bare txt key is taken as the title only when it is 2 to 40 characters long.
        if (keyLower.equals("txt")) {
            if (record.title == null && str.length() >= 2 && str.length() <= 40) record.title = str;
            return true;
        }
        if (keyLower.equals("description") || keyLower.equals("desc")
                || keyLower.endsWith("_description")) {
            if (record.description == null) record.description = str;
            return true;
        }

        // CTA text shorter than two characters is ignored, but the key still counts as recognised.
        if (keyLower.equals("button_text") || keyLower.equals("button_txt")
                || keyLower.equals("") || keyLower.equals("")
                || keyLower.equals("click_text") || keyLower.equals("download_text")) {
            if (str.length() >= 2 && !str.matches("") && record.ctaText == null) {
                record.ctaText = str;
            }
            return true;
        }

        // A download URL must start with http or https and must not pass isTrackingUrl. Other
        // values are dropped, but the key stays claimed.
        if (keyLower.equals("apurl") || keyLower.equals("package_url")
                || keyLower.equals("download_url")) {
            if (isHttpUrl(str) && !isTrackingUrl(str.toLowerCase(Locale.ROOT))
                    && record.downloadUrl == null) {
                record.downloadUrl = str;
            }
            return true;
        }

        // A value with a non-web scheme under one of these keys is stored as a deeplink if none is
        // set. Nothing changes once a landing page exists.
        if (keyLower.equals("") || keyLower.equals("lurl")
                || keyLower.equals("reltarget") || keyLower.equals("ori_reltarget")) {
            if (record.landingPageUrl == null) {
                if (isHttpUrl(str)) record.landingPageUrl = str;
                else if (str.contains("://") && record.deeplinkUrl == null) record.deeplinkUrl = str;
            }
            return true;
        }

        if (keyLower.equals("creative_id") || keyLower.equals("") || keyLower.equals("")) {
            if (record.creativeId == null) record.creativeId = str;
            return true;
        }
        if (keyLower.equals("offer_id")) {
            if (record.offerId == null) record.offerId = str;
            return true;
        }
        if (keyLower.equals("")) {
            if (record.dspId == null) record.dspId = str;
            return true;
        }

        // Unclaimed keys fall back to classifyUrl with the lower-cased name, so its key tests see
        // names such as icon_url or cover_image.
        return classifyUrl(keyLower, str, record);
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    // Values below 1000 are taken as seconds and converted to milliseconds.
    public static long parseDuration(String str) {
        try {
            // Every character other than digits and dots is stripped first, so "15s" reads as 15
            // seconds, or 15000 ms. A value like 1.2.3 fails to parse and gives -1.
            String digits = str.replaceAll("[^0-9.]", "");
            if (digits.isEmpty()) return -1;
            double val = Double.parseDouble(digits);
            return val < 1000 ? Math.round(val * 1000) : (long) val;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Returns -1 for text that is not a plain decimal int, including values outside the int range.
     * Callers treat -1 as missing.
     */
    public static int parseIntValue(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Throwable e) {
            return -1;
        }
    }

    public static Object getFieldValue(Object obj, String fieldName) {
        if (obj == null) return null;
        Field f = ReflectUtil.findFieldByName(obj, fieldName);
        return ReflectUtil.readField(obj, f);
    }

    /**
     * Invokes a declared no-arg method by name and returns its result. It returns null if the
     * object is null, no method is found or the call throws.
     */
    public static Object invokeGetter(Object obj, String methodName) {
        if (obj == null) return null;
        try {
            Method m = ReflectUtil.findDeclaredNoArgMethod(obj, methodName);
            if (m != null) return m.invoke(obj);
        } catch (Throwable e) {
        }
        return null;
    }

    public static Number getNumberValue(Object obj, String methodName) {
        Object val = invokeGetter(obj, methodName);
        return (val instanceof Number) ? (Number) val : null;
    }

    /**
     * Returns the getter's String result trimmed, and reports blank or non-String results as null.
     */
    public static String getTrimmedString(Object obj, String methodName) {
        Object val = invokeGetter(obj, methodName);
        if (!(val instanceof String)) return null;
        String s = ((String) val).trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * Numeric results are truncated to int, and anything else gives -1.
     */
    public static int getIntValue(Object obj, String methodName) {
        Object val = invokeGetter(obj, methodName);
        return (val instanceof Number) ? ((Number) val).intValue() : -1;
    }

    /**
     * A snippet is kept only if, after trimming, it is 2 to 60 characters long, contains a CJK
     * ideograph and is not already held. Once 80 are held, further ones are dropped.
     */
    public static void addTextSnippet(String s) {
        if (s == null || textSnippets.size() >= 80) return;
        s = s.trim();
        if (s.length() < 2 || s.length() > 60 || !containsChinese(s)) return;
        if (!textSnippets.contains(s)) textSnippets.add(s);
    }

    // Checks for characters in the CJK Unified Ideographs block.
    public static boolean containsChinese(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    /**
     * Class filter for walkGraph, which exempts Views from it. Unlike isSkippedClass, it lists
     * com.anythink. among the skipped prefixes.
     */
    public static boolean isSkippedClassName(String clsName) {
        return clsName.startsWith("java.")
                || clsName.startsWith("javax.")
                || clsName.startsWith("android.")
                || clsName.startsWith("androidx.")
                || clsName.startsWith("dalvik.")
                || clsName.startsWith("com.anythink.")
                || clsName.contains("Listener")
                || clsName.contains("Callback")
                || clsName.contains("Context");
    }

    /**
     * Joins parts with a pipe and skips a part whose text already occurs in rawJson. Repeated
     * harvests of the same class with the same counts therefore add nothing.
     */
    public static void appendRawJson(GalraTixRecord record, String part) {
        if (record.rawJson == null) {
            record.rawJson = part;
        } else if (!record.rawJson.contains(part)) {
            record.rawJson = record.rawJson + "|" + part;
        }
    }

    /**
     * Checks the direct interfaces of cls, and through isAssignableFrom their super-interfaces. It
     * then repeats the check for each superclass below Object.
     */
    public static boolean implementsInterface(Class<?> cls, Class<?> iface) {
        try {
            Class<?>[] ifaces = cls.getInterfaces();
            for (Class<?> itf : ifaces) {
                if (itf == iface || iface.isAssignableFrom(itf)) return true;
            }
            Class<?> superClass = cls.getSuperclass();
            return superClass != null && superClass != Object.class
                    && implementsInterface(superClass, iface);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Class.forName loads the interface through this class's loader. If it cannot be found there,
     * the check returns false and callers rely on the name tests.
     */
    public static boolean classImplements(Class<?> cls, String interfaceName) {
        try {
            Class<?> iface = Class.forName(interfaceName);
            return implementsInterface(cls, iface);
        } catch (Throwable e) {
            return false;
        }
    }
}
