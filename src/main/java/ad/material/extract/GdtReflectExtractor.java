/*
 * Fills a GalraTixRecord with ad creative data (title, text, media URLs, landing and deeplink
 * URLs, video duration) read by reflection from live objects. extractInto finds a reward-video ad
 * object under the com.qq.e. prefix, reads its duration and extra info through public no-arg
 * methods, then calls harvestObject. harvestObject is a walk over fields, arrays, references,
 * views, JSON and collections, bounded by depth and a visited count. It sends strings to
 * absorbValue, u6/u4-suffixed classes to the model readers, and JSON or maps to
 * MaterialReflectExtractor. harvestFromActivity and harvestFromView are other entry points: they
 * throttle per object, count filled fields before and after, and append diagnostics to rawJson.
 * All calls share the static fields, which each entry point partly resets at its start.
 */
package ad.material.extract;

import adplatform.AdPlatforms;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.talrebex.galratix.GalraTixRecord;

import ad.material.heuristic.GalraTixHeuristic;

import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广点通 RewardVideo 素材提取器。
 *
 * 只通过类名前缀和反射读取已存在对象。
 * 主路径是广点通奖励视频内部 u6/u4 数据模型；
 * 补充路径是扫描 Activity 字段、启动 Intent 的 extras 和视图树。
 */
public final class GdtReflectExtractor implements MaterialExtractor {
    /**
     * Used both as the platform name and as the extractSource tag written into a record.
     */
    private static final String CHANNEL = "GDT_REFLECT";
    // 同一 Activity/View 2.5s 内只收集一次。
    private static final long HARVEST_WINDOW_MS = 2500L;
    /**
     * Maps an Activity or View to the time of its last harvest in milliseconds. The weak keys let
     * throttled objects still be collected, and the synchronized wrapper guards single get and put
     * calls.
     */
    public static final Map<Object, Long> recentHarvests = Collections.synchronizedMap(new WeakHashMap<Object, Long>());
    // 本次 harvest 命中的 u6/u4 模型名与 JSON 摘要，拼进 rawJson 供诊断查看实际取到的东西。
    public static volatile String lastJsonSummary;
    /**
     * Set to "u6" or "u4" by harvestObject whenever it meets a class with that suffix, so the last
     * match in a walk wins. Both entry points reset it to null before walking.
     */
    public static volatile String modelSource;
    /**
     * Holds at most 80 distinct trimmed strings of 2 to 60 chars that contain a CJK ideograph,
     * gathered by collectText. Only harvestFromView clears it, so harvestFromActivity appends to
     * whatever is already there.
     */
    public static final List<String> collectedTexts = new ArrayList<String>();

    @Override
    public String getPlatform() {
        return CHANNEL;
    }

    @Override
    public boolean matchesChannel(int channel, String platformsKey) {
        // Accepts either channel id 8 or a platforms key that AdPlatforms matches against "gdt".
        return channel == 8
                || AdPlatforms.matchesPlatform(platformsKey, "gdt");
    }

    @Override
    public boolean extractInto(Object adObj, GalraTixRecord record) {
        if (adObj == null) {
            return false;
        }

        Object rewardVideoAd = locateRewardVideoAd(adObj);
        if (rewardVideoAd == null) {
            return false;
        }

        try {
            // Runs before the walk so the SDK-reported duration fills videoDurationMs first. The
            // duration-field branch in harvestObject then skips, because it only writes while the
            // value is still 0.
            readVideoDuration(rewardVideoAd, record);

            // Starts from the located ad object, not from adObj, with a depth of 9 and a fresh
            // identity map so no state is carried over from earlier walks.
            harvestObject(rewardVideoAd, record, 9, new IdentityHashMap<Object, Boolean>());
            // The source tag is set only when a URL or media field is present. A record that
            // gained only title or description text is not tagged.
            if (record.videoUrl != null
                    || record.mainImageUrl != null
                    || record.iconUrl != null
                    || record.videoCoverUrl != null
                    || record.landingPageUrl != null
                    || record.deeplinkUrl != null) {
                record.extractSource = CHANNEL;
            }
            Log.i("GalraTix-GdtExtractor", "gdtAd=" + rewardVideoAd.getClass().getName()
                    + " duration=" + record.videoDurationMs
                    + " video=" + (record.videoUrl != null)
                    + " image=" + (record.mainImageUrl != null)
                    + " landing=" + (record.landingPageUrl != null));
            return true;
        } catch (Throwable th) {
            Log.w("GalraTix-GdtExtractor", "extract failed: " + th.getMessage());
            return false;
        }
    }

    /**
     * Static entry point that builds a throwaway instance for each call, which works because
     * extractInto uses no instance state. It also catches anything extractInto lets escape.
     */
    public static boolean extractFromAny(Object adObj, GalraTixRecord record) {
        if (adObj == null || record == null) {
            return false;
        }
        try {
            return new GdtReflectExtractor().extractInto(adObj, record);
        } catch (Throwable th) {
            Log.w("GalraTix-GdtExtractor", "extractFromAny failed: " + th.getMessage());
            return false;
        }
    }

    /**
     * 从广点通奖励视频 Activity 提取素材；只处理 com.qq.e. 或 ADActivity 类，
     * 同一 Activity 2.5s 内只做一次。
     */
    public static boolean harvestFromActivity(Activity activity, GalraTixRecord record) {
        if (activity == null || record == null) {
            return false;
        }
        // Logged before any filtering, so every call leaves a trace in rawJson even when skipped.
        // appendRawJson drops repeats of the same class name.
        appendRawJson(record, "gdtEnter:" + activity.getClass().getSimpleName());
        // Skips the work when the record already has title, description, CTA, video and at least
        // one of main image or icon. The same test guards harvestFromView.
        if (record.title != null && record.description != null && record.ctaText != null
                && record.videoUrl != null && (record.mainImageUrl != null || record.iconUrl != null)) {
            return false;
        }
        String activityClass = activity.getClass().getName();
        // Only classes under com.qq.e. or with ADActivity in their name are harvested. Others are
        // recorded as gdtSkipAct and return false.
        if (!activityClass.startsWith("com.qq.e.") && !activityClass.contains("ADActivity")) {
            appendRawJson(record, "gdtSkipAct=" + activityClass);
            return false;
        }
        // Throttle: the timestamp is stored before any work, so a harvest that fails still blocks
        // retries for the window. Example: after a harvest at t=1000, a call at t=3000 is skipped
        // (2000 < 2500), and a call at t=3600 proceeds.
        long now = System.currentTimeMillis();
        Long last = recentHarvests.get(activity);
        if (last != null && now - last < HARVEST_WINDOW_MS) {
            return false;
        }
        recentHarvests.put(activity, now);
        int before = countFilledFields(record);
        // Clears per-run diagnostics so the summary shows only what this walk found. The first
        // JSON seen in the run then sets lastJsonSummary.
        lastJsonSummary = null;
        modelSource = null;
        Log.d("GalraTix-GdtExtractor", "harvestWindow activity=" + activityClass
                + " fields=" + before);
        logActivityFields(activity);
        // Extras are read before the walk. For slots that absorbValue fills, which it only does
        // while they are null, values found here take priority over values found later in the
        // walk.
        harvestIntentExtras(activity, record);
        try {
            harvestObject(activity, record, 9, new IdentityHashMap<Object, Boolean>());
        } catch (Throwable th) {
            Log.w("GalraTix-GdtExtractor", "harvestFromActivity failed: " + th.getMessage());
        }
        // Counted before promoteSmallImage, so a cover copied there is not reflected in the return
        // value. Moving a main image to the icon leaves the count unchanged anyway.
        int after = countFilledFields(record);
        // 宽度不超过 300 的主图改作图标。
        promoteSmallImage(record);
        // 诊断信息拼进 rawJson：Activity 字段 + 视图类名 + 实际取到的 JSON 摘要 + 命中的模型。
        appendRawJson(record, "gdtAct=" + activityClass.substring(activityClass.lastIndexOf('.') + 1)
                + ";fields=" + describeActivityFields(activity)
                + ";views=" + describeViewTree(activity)
                + ";json=" + (lastJsonSummary == null ? "none" : lastJsonSummary)
                + ";model=" + (modelSource != null ? modelSource : "none"));
        Log.d("GalraTix-GdtExtractor", "harvestWindow done activity=" + activityClass
                + " fields " + before + "->" + after
                + " title=" + record.title
                + " video=" + (record.videoUrl != null)
                + " image=" + (record.mainImageUrl != null));
        // True only if the number of non-null tracked fields grew. Overwriting a field that was
        // already set counts as no gain.
        return after > before;
    }

    /**
     * Resolves an Activity from the root through toActivity, then defers to harvestFromActivity. A
     * root with no reachable Activity returns false.
     */
    public static boolean harvestFromRoot(Object root, GalraTixRecord record) {
        if (root == null || record == null) {
            return false;
        }
        Log.d("GalraTix-GdtExtractor", "harvestWindow request root=" + root.getClass().getName());
        Activity activity = toActivity(root);
        if (activity == null) {
            Log.d("GalraTix-GdtExtractor", "harvestWindow activity=null");
            return false;
        }
        return harvestFromActivity(activity, record);
    }

    /**
     * View-based variant. It has no class-name filter, walks deeper (14 against 9), and feeds
     * collected Chinese text to the heuristic. Throttling and the completeness check match the
     * Activity path.
     */
    public static boolean harvestFromView(View root, GalraTixRecord record) {
        if (root == null || record == null) {
            return false;
        }
        if (record.title != null && record.description != null && record.ctaText != null
                && record.videoUrl != null && (record.mainImageUrl != null || record.iconUrl != null)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = recentHarvests.get(root);
        if (last != null && now - last < HARVEST_WINDOW_MS) {
            return false;
        }
        recentHarvests.put(root, now);
        int before = countFilledFields(record);
        lastJsonSummary = null;
        modelSource = null;
        // Cleared here so the heuristic sees only text from this view tree.
        collectedTexts.clear();
        try {
            harvestObject(root, record, 14, new IdentityHashMap<Object, Boolean>());
        } catch (Throwable th) {
            Log.w("GalraTix-GdtExtractor", "harvestFromViewRoot failed: " + th.getMessage());
        }
        if (record.title == null || record.description == null || record.ctaText == null) {
            // The heuristic gets the whole collected list whenever any of the three text fields is
            // still missing.
            GalraTixHeuristic.assignTextFields(collectedTexts, record);
        }
        int after = countFilledFields(record);
        promoteSmallImage(record);
        appendRawJson(record, "gdtView=" + root.getClass().getSimpleName()
                + ";json=" + (lastJsonSummary == null ? "none" : lastJsonSummary)
                + ";model=" + (modelSource != null ? modelSource : "none")
                + ";text=" + collectedTexts.size()
                + ";fields=" + before + "->" + after);
        Log.d("GalraTix-GdtExtractor", "harvestViewRoot " + root.getClass().getName()
                + " fields " + before + "->" + after);
        return after > before;
    }

    /**
     * Counts 13 string fields used to measure harvest gain. Duration, image width and the has*
     * flags are not counted.
     */
    private static int countFilledFields(GalraTixRecord r) {
        int count = 0;
        if (r.title != null) count++;
        if (r.description != null) count++;
        if (r.ctaText != null) count++;
        if (r.iconUrl != null) count++;
        if (r.mainImageUrl != null) count++;
        if (r.videoUrl != null) count++;
        if (r.videoCoverUrl != null) count++;
        if (r.landingPageUrl != null) count++;
        if (r.deeplinkUrl != null) count++;
        if (r.downloadUrl != null) count++;
        if (r.appName != null) count++;
        if (r.appPackageName != null) count++;
        if (r.creativeId != null) count++;
        return count;
    }

    /** 有视频无封面时用主图作封面；无图标且主图宽度不超过 300 时把主图改作图标。 */
    public static void promoteSmallImage(GalraTixRecord record) {
        if (record.videoUrl != null && record.videoCoverUrl == null && record.mainImageUrl != null) {
            record.videoCoverUrl = record.mainImageUrl;
        }
        if (record.iconUrl == null && record.mainImageUrl != null && record.mainImageWidth > 0
                && record.mainImageWidth <= 300) {
            record.iconUrl = record.mainImageUrl;
            record.hasIcon = true;
            record.mainImageUrl = null;
            record.hasMainImage = false;
        }
    }

    /** 往 rawJson 追加以 "|" 分隔的诊断串，已包含则跳过。 */
    private static void appendRawJson(GalraTixRecord record, String s) {
        if (record.rawJson == null) {
            record.rawJson = s;
        } else if (!record.rawJson.contains(s)) {
            record.rawJson = record.rawJson + "|" + s;
        }
    }

    /** 列出 JSON 的前 12 个 key，用于诊断。 */
    public static String listKeys(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        try {
            Iterator<String> it = json.keys();
            int n = 0;
            while (it.hasNext() && n < 12) {
                if (sb.length() > 0) sb.append(',');
                sb.append(it.next());
                n++;
            }
        } catch (Throwable th) {
            // ignore
        }
        return sb.toString();
    }

    /** 按字段名反射读取字段值，失败返回 null。 */
    public static Object readFieldByName(Object target, String fieldName) {
        try {
            return ReflectUtil.readField(target, ReflectUtil.findFieldByName(target, fieldName));
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * 广点通奖励视频内部 u6 对象：
     * - J = JSONObject，交给 JSON 提取；
     * - B = 内部 u4 模型，交给 harvestModelU4。
     */
    public static boolean harvestModelU6(Object u6, GalraTixRecord record) {
        boolean changed = false;
        Object j = readFieldByName(u6, "J");
        if (j instanceof JSONObject) {
            JSONObject o = (JSONObject) j;
            if (lastJsonSummary == null) lastJsonSummary = "u6.J keys=" + o.length() + ":" + listKeys(o);
            if (MaterialReflectExtractor.extractFromJsonObject(o, record)) {
                changed = true;
            }
        }
        Object b = readFieldByName(u6, "B");
        if (b != null) {
            if (harvestModelU4(b, record)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * u4 模型：B() 返回的 JSONObject 交给 JSON 提取，
     * 再把 d/e/c0 等已知字段按标准 key 吸入。
     */
    public static boolean harvestModelU4(Object u4, GalraTixRecord record) {
        boolean changed = false;
        Object b = invokeMethodByName(u4, "B");
        if (b instanceof JSONObject) {
            JSONObject o = (JSONObject) b;
            if (lastJsonSummary == null) lastJsonSummary = "u4.B keys=" + o.length() + ":" + listKeys(o);
            if (MaterialReflectExtractor.extractFromJsonObject(o, record)) {
                changed = true;
            }
        }
        // The |= operator does not short-circuit, so every field is read even after an earlier one
        // reports a change.
        changed |= absorbField(u4, "d", "title", record);
        changed |= absorbField(u4, "e", "description", record);
        changed |= absorbField(u4, "c0", "button_text", record);
        changed |= absorbField(u4, "f", "img", record);
        changed |= absorbField(u4, "g", "img2", record);
        changed |= absorbField(u4, "Q", "video", record);
        changed |= absorbField(u4, "R0", "landing_page_url", record);
        changed |= absorbField(u4, "S0", "package_url", record);
        changed |= absorbField(u4, "I0", "quick_app_link", record);
        changed |= absorbField(u4, "U0", "landing_page", record);
        changed |= absorbField(u4, "j", "apurl", record);
        changed |= absorbField(u4, "k", "v_apurl", record);
        changed |= absorbField(u4, "V", "video_duration", record);
        changed |= absorbField(u4, "T", "video_width", record);
        changed |= absorbField(u4, "U", "video_height", record);
        changed |= absorbField(u4, "h", "pic_width", record);
        changed |= absorbField(u4, "i", "pic_height", record);
        return changed;
    }

    /**
     * String values are trimmed and skipped when empty. Numbers are cut to a long and passed as
     * decimal text, so 12.7 becomes "12". Any other type, and any reflection failure, returns
     * false without touching the record.
     */
    public static boolean absorbField(Object target, String fieldName, String key,
                                      GalraTixRecord record) {
        try {
            Object value = ReflectUtil.readField(target, ReflectUtil.findFieldByName(target, fieldName));
            if (value == null) return false;
            if (value instanceof String) {
                String s = ((String) value).trim();
                if (s.isEmpty()) return false;
                return MaterialReflectExtractor.extractFromMapObject(
                        Collections.singletonMap(key, s), record);
            }
            if (value instanceof Number) {
                return MaterialReflectExtractor.extractFromMapObject(
                        Collections.singletonMap(key, String.valueOf(((Number) value).longValue())), record);
            }
        } catch (Throwable th) {
            // ignore
        }
        return false;
    }

    /** entry 本身是广点通 RewardVideoAD 时返回它，否则返回 null。 */
    public static Object asRewardVideoAd(Object entry) {
        if (entry == null) {
            return null;
        }
        String cls = entry.getClass().getName();
        if (!cls.startsWith("com.qq.e.")) {
            return null;
        }
        if (cls.contains("RewardVideoAD") || cls.contains("RewardVideoAd")
                || cls.equals("com.qq.e.ads.rewardvideo.RewardVideoAD")) {
            return entry;
        }
        return null;
    }

    /**
     * Looks up a declared no-arg method through ReflectUtil and returns its result. Unlike
     * callNoArgMethod, it does not use getMethod's public lookup. Any failure yields null.
     */
    private static Object invokeMethodByName(Object target, String methodName) {
        try {
            Method method = ReflectUtil.findDeclaredNoArgMethod(target, methodName);
            if (method != null) {
                return method.invoke(target);
            }
        } catch (Throwable th) {
            // ignore
        }
        return null;
    }

    /**
     * Filters in this order: list full at 80 entries, trimmed length outside 2..60, no CJK
     * ideograph, already present. The duplicate test is a linear scan of the list.
     */
    public static void collectText(String value) {
        if (value == null || collectedTexts.size() >= 80) {
            return;
        }
        String s = value.trim();
        if (s.length() < 2 || s.length() > 60) {
            return;
        }
        if (!containsChinese(s)) {
            return;
        }
        if (!collectedTexts.contains(s)) {
            collectedTexts.add(s);
        }
    }

    /**
     * Checks the CJK Unified Ideographs block U+4E00..U+9FFF. "广告" passes; Latin letters, digits
     * and full-width punctuation alone do not.
     */
    private static boolean containsChinese(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) {
                return true;
            }
        }
        return false;
    }

    /** 沿非静态引用字段递归查找 RewardVideoAD，最多访问 80 个对象。 */
    public static Object findRewardVideoAd(Object obj, int depth, IdentityHashMap<Object, Boolean> visited) {
        if (obj == null || depth < 0 || visited.containsKey(obj) || visited.size() >= 80) {
            return null;
        }
        Object direct = asRewardVideoAd(obj);
        if (direct != null) {
            return direct;
        }
        if (isSystemClass(obj.getClass().getName())) {
            return null;
        }
        // Marked before its fields are read, so reference cycles end at this object.
        visited.put(obj, Boolean.TRUE);
        for (Class<?> cls = obj.getClass(); cls != null && cls != Object.class && visited.size() < 80;
             cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                        || field.getType().isEnum()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                    // ignore
                }
                // A field whose setAccessible call failed is still read, and ReflectUtil.readField
                // decides the outcome. The first hit found depth-first is returned at once.
                Object found = findRewardVideoAd(ReflectUtil.readField(obj, field), depth - 1, visited);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lists up to 8 non-static, non-null fields whose value class is outside android. and java.,
     * as fieldName:SimpleClassName. It walks superclasses until the limit is reached, and gives
     * "none" when nothing qualifies.
     */
    public static String describeActivityFields(Activity activity) {
        StringBuilder sb = new StringBuilder();
        try {
            Class<?> cls = activity.getClass();
            int n = 0;
            while (cls != null && cls != Object.class && n < 8) {
                Field[] fields = cls.getDeclaredFields();
                for (int i = 0; i < fields.length && n < 8; i++) {
                    if (Modifier.isStatic(fields[i].getModifiers())) {
                        continue;
                    }
                    try {
                        fields[i].setAccessible(true);
                        Object v = fields[i].get(activity);
                        if (v == null) continue;
                        String vcls = v.getClass().getName();
                        if (vcls.startsWith("android.") || vcls.startsWith("java.")) continue;
                        if (sb.length() > 0) sb.append(',');
                        sb.append(fields[i].getName()).append(':')
                                .append(vcls.substring(vcls.lastIndexOf('.') + 1));
                        n++;
                    } catch (Throwable inner) {
                        // ignore
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable th) {
            // ignore
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /** 广度遍历 DecorView，列出不重复的视图类名（最多 12 个）。 */
    public static String describeViewTree(Activity activity) {
        try {
            View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (root == null) return "none";
            LinkedHashSet<String> names = new LinkedHashSet<String>();
            ArrayDeque<View> queue = new ArrayDeque<View>();
            queue.add(root);
            int visited = 0;
            while (!queue.isEmpty() && visited < 80 && names.size() < 12) {
                View v = queue.poll();
                if (v == null) continue;
                visited++;
                names.add(v.getClass().getSimpleName());
                if (v instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) v;
                    for (int i = 0; i < vg.getChildCount(); i++) {
                        View child = vg.getChildAt(i);
                        if (child != null) queue.add(child);
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            for (String name : names) {
                if (sb.length() > 0) sb.append(',');
                sb.append(name);
            }
            return sb.toString();
        } catch (Throwable th) {
            return "err";
        }
    }

    /** 把启动 Intent 的 extras 当作 Map 交给素材提取。 */
    public static void harvestIntentExtras(Activity activity, GalraTixRecord record) {
        try {
            Intent intent = activity.getIntent();
            BaseBundle extras = intent != null ? intent.getExtras() : null;
            if (extras == null) {
                return;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            for (String key : extras.keySet()) {
                try {
                    Object val = extras.get(key);
                    map.put(key, val);
                    String s = val instanceof String ? (String) val : "";
                    if (s.length() > 80) s = s.substring(0, 80);
                    Log.d("GalraTix-GdtExtractor", "extra " + key + " -> "
                            + (val == null ? "null" : val.getClass().getName()) + " " + s);
                } catch (Throwable th) {
                    // ignore
                }
            }
            MaterialReflectExtractor.extractFromMapObject(map, record);
        } catch (Throwable th) {
            Log.w("GalraTix-GdtExtractor", "harvestIntentExtras failed: " + th.getMessage());
        }
    }

    /**
     * Same field walk as describeActivityFields but with a limit of 20. It writes each field to
     * the debug log with its declaring class and does not change the record.
     */
    public static void logActivityFields(Activity activity) {
        try {
            Class<?> cls = activity.getClass();
            int n = 0;
            while (cls != null && cls != Object.class && n < 20) {
                Field[] fields = cls.getDeclaredFields();
                for (int i = 0; i < fields.length && n < 20; i++) {
                    if (Modifier.isStatic(fields[i].getModifiers())) {
                        continue;
                    }
                    try {
                        fields[i].setAccessible(true);
                        Object v = fields[i].get(activity);
                        if (v == null) continue;
                        String vcls = v.getClass().getName();
                        if (vcls.startsWith("android.") || vcls.startsWith("java.")) {
                            continue;
                        }
                        Log.d("GalraTix-GdtExtractor", "activityField "
                                + cls.getSimpleName() + "." + fields[i].getName()
                                + " -> " + vcls);
                        n++;
                    } catch (Throwable inner) {
                        // ignore
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable th) {
            // ignore
        }
    }

    /** 从 Activity 或 View 的 Context 链（最多 6 层，含 mActivity/mBase 字段）解出 Activity。 */
    public static Activity toActivity(Object root) {
        if (root instanceof Activity) {
            return (Activity) root;
        }
        if (root instanceof View) {
            try {
                Context ctx = ((View) root).getContext();
                int n = 0;
                while (ctx != null && n < 6) {
                    if (ctx instanceof Activity) return (Activity) ctx;
                    Activity a = unwrapActivity(ctx);
                    if (a != null) return a;
                    if (!(ctx instanceof ContextWrapper)) break;
                    ctx = ((ContextWrapper) ctx).getBaseContext();
                    n++;
                }
            } catch (Throwable th) {
                // ignore
            }
            return null;
        }
        return null;
    }

    /**
     * Tries the field names in order, mActivity before mBase, and returns the first value that is
     * an Activity.
     */
    public static Activity unwrapActivity(Context ctx) {
        String[] fields = {"mActivity", "mBase"};
        for (int i = 0; i < fields.length; i++) {
            try {
                Object v = ReflectUtil.readField(ctx, ReflectUtil.findFieldByName(ctx, fields[i]));
                if (v instanceof Activity) return (Activity) v;
            } catch (Throwable th) {
                // ignore
            }
        }
        return null;
    }

    /** 反射调用公开无参方法，失败返回 null。 */
    public static Object callNoArgMethod(Object target, String methodName) {
        try {
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable th) {
            return null;
        }
    }

    /** 不深入遍历的系统类和监听/回调/Context 类。 */
    public static boolean isSystemClass(String name) {
        return name.startsWith("java.") || name.startsWith("javax.")
                || name.startsWith("android.") || name.startsWith("androidx.")
                || name.startsWith("dalvik.") || name.contains("Listener")
                || name.contains("Callback") || name.contains("Context");
    }

    /**
     * Reads the duration only while videoDurationMs is still 0, and only a positive value. Values
     * above 1000 are taken as milliseconds and others as seconds. Example: 15 becomes 15000, 30000
     * stays 30000, and exactly 1000 becomes 1000000.
     */
    public static void readVideoDuration(Object adObj, GalraTixRecord record) {
        Object duration = callNoArgMethod(adObj, "getVideoDuration");
        if (duration instanceof Number && record.videoDurationMs == 0L) {
            long value = ((Number) duration).longValue();
            if (value > 0L) {
                record.videoDurationMs = value > 1000L ? value : value * 1000L;
            }
        }

        // A Map from getExtraInfo is absorbed recursively. Its String.valueOf text is appended to
        // rawJson unless already present, using the same substring rule as appendRawJson.
        Object extra = callNoArgMethod(adObj, "getExtraInfo");
        if (extra instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) extra;
            absorbMap(map, record);
            String summary = String.valueOf(map);
            if (record.rawJson == null || !record.rawJson.contains(summary)) {
                record.rawJson = record.rawJson == null ? summary : record.rawJson + "|" + summary;
            }
        }
    }

    /** 定位 RewardVideoAD：本身、字段图递归查找、再按字段类型查找。 */
    public static Object locateRewardVideoAd(Object adObj) {
        Object direct = asRewardVideoAd(adObj);
        if (direct != null) {
            return direct;
        }
        Object found = findRewardVideoAd(adObj, 4, new IdentityHashMap<Object, Boolean>());
        if (found != null) {
            return found;
        }
        try {
            Field field = ReflectUtil.findFieldByExactType(adObj, "com.qq.e.ads.rewardvideo.RewardVideoAD");
            if (field == null) {
                field = ReflectUtil.findFieldByTypePrefix(adObj, "com.qq.e.ads.");
            }
            if (field != null) {
                return ReflectUtil.readField(adObj, field);
            }
        } catch (Throwable th) {
            Log.w("GalraTix-GdtExtractor", "locate RewardVideoAD failed: " + th.getMessage());
        }
        return null;
    }

    /**
     * Keys are lowercased, and a null key becomes "". Nested maps are flattened through recursion,
     * null values are skipped, and every other value is passed on as its String.valueOf text.
     */
    public static void absorbMap(Map<?, ?> map, GalraTixRecord record) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = e.getKey() == null ? "" : String.valueOf(e.getKey()).toLowerCase(Locale.ROOT);
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            if (v instanceof Map) {
                absorbMap((Map<?, ?>) v, record);
                continue;
            }
            absorbValue(key, String.valueOf(v), record);
        }
    }

    public static void absorbValue(String key, String value, GalraTixRecord record) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        // Values under 6 chars after trimming are dropped, which removes short flags and ids
        // before any URL test.
        if (trimmed.length() < 6 || isTrackingUrl(trimmed)) {
            return;
        }
        String k = key == null ? "" : key.toLowerCase(Locale.ROOT);
        Log.d("GalraTix-GdtExtractor", "absorb key=" + k + " val="
                + (trimmed.length() > 100 ? trimmed.substring(0, 100) : trimmed));

        if (isCustomScheme(trimmed)) {
            if (record.deeplinkUrl == null) record.deeplinkUrl = trimmed;
            return;
        }
        if (!isHttpUrl(trimmed)) {
            return;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (isVideoUrl(lower)) {
            if (record.videoUrl == null) record.videoUrl = trimmed;
            return;
        }
        if (isImageUrl(lower)) {
            // Image slot priority: icon when the key mentions icon, cover when the key or URL
            // mentions cover, then main image, then icon for a second distinct image, then cover.
            // Any further images are dropped.
            if (k.contains("icon") && record.iconUrl == null) {
                record.iconUrl = trimmed;
                return;
            }
            if ((k.contains("cover") || lower.contains("cover")) && record.videoCoverUrl == null) {
                record.videoCoverUrl = trimmed;
                return;
            }
            if (record.mainImageUrl == null) {
                record.mainImageUrl = trimmed;
                return;
            }
            if (record.iconUrl == null && !trimmed.equals(record.mainImageUrl)) {
                record.iconUrl = trimmed;
                return;
            }
            if (record.videoCoverUrl == null) {
                record.videoCoverUrl = trimmed;
                return;
            }
            return;
        }
        // An http(s) URL counts as a deeplink only when its key says so. Otherwise the key decides
        // whether it is a landing page, and unmatched keys are dropped.
        if (k.contains("deeplink") || k.contains("scheme")) {
            if (record.deeplinkUrl == null) record.deeplinkUrl = trimmed;
            return;
        }
        if (record.landingPageUrl == null
                && (k.contains("land") || k.contains("click") || k.contains("h5")
                || k.contains("target") || k.contains("dest"))) {
            record.landingPageUrl = trimmed;
        }
    }

    /**
     * Type checks run in a fixed order, each with its own handling: arrays, references, char
     * sequences, a system-class skip that views are exempt from, u6/u4 dispatch, children of a
     * ViewGroup, JSON, maps, lists, then the reflective field walk. Depth falls by one per hop.
     * Objects are marked visited, and the walk stops once 500 are marked.
     */
    public static void harvestObject(Object obj, GalraTixRecord record, int depth,
                                     IdentityHashMap<Object, Boolean> visited) {
        if (obj == null || depth < 0 || visited.containsKey(obj) || visited.size() >= 500) {
            return;
        }

        // Arrays are walked element by element but are not marked visited themselves.
        if (obj instanceof Object[]) {
            Object[] array = (Object[]) obj;
            for (int i = 0; i < array.length; i++) {
                if (array[i] != null) {
                    harvestObject(array[i], record, depth - 1, visited);
                }
            }
            return;
        }

        // Only the referent is walked, and a cleared reference ends here.
        if (obj instanceof Reference) {
            visited.put(obj, Boolean.TRUE);
            Object ref = ((Reference) obj).get();
            if (ref != null) {
                harvestObject(ref, record, depth - 1, visited);
            }
            return;
        }

        if (obj instanceof CharSequence) {
            // Strings reached directly have no field name, so only the URL text decides their
            // slot, and they are not added to collectedTexts.
            absorbValue("", obj.toString(), record);
            return;
        }

        Class<?> cls = obj.getClass();
        String className = cls.getName();
        // Views are exempt from the system-class filter, so framework view classes still get their
        // children and declared fields walked.
        if (!(obj instanceof View) && isSystemClass(className)) {
            return;
        }

        // Matches any class whose simple name is exactly u6 or u4, in any package. After the model
        // reader runs, the object still goes through the generic field walk below.
        if (className.endsWith(".u6")) {
            modelSource = "u6";
            harvestModelU6(obj, record);
        } else if (className.endsWith(".u4")) {
            modelSource = "u4";
            harvestModelU4(obj, record);
        }

        // Marked before recursing into children and fields, so cycles through this object stop.
        visited.put(obj, Boolean.TRUE);

        // After the children are walked, control falls through to the type checks and the field
        // walk for the same ViewGroup.
        if (obj instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) obj;
            try {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child != null) {
                        harvestObject(child, record, depth - 1, visited);
                    }
                }
            } catch (Throwable th) {
                // ignore
            }
        }

        if (obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            if (lastJsonSummary == null) lastJsonSummary = "keys=" + json.length() + ":" + listKeys(json);
            Log.d("GalraTix-GdtExtractor", "harvest json keys=" + json.length());
            MaterialReflectExtractor.extractFromJsonObject(json, record);
            return;
        }
        // Only the first 20 items are read. Objects go straight to the JSON extractor, strings to
        // absorbValue, and anything else recurses.
        if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            for (int i = 0; i < array.length() && i < 20; i++) {
                Object item = array.opt(i);
                if (item instanceof JSONObject) {
                    MaterialReflectExtractor.extractFromJsonObject((JSONObject) item, record);
                } else if (item instanceof String) {
                    absorbValue("", (String) item, record);
                } else if (item != null) {
                    harvestObject(item, record, depth - 1, visited);
                }
            }
            return;
        }

        // Maps are passed to both the shared map extractor and absorbMap, which applies the
        // URL-based rules to every value.
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            MaterialReflectExtractor.extractFromMapObject(map, record);
            absorbMap(map, record);
            return;
        }

        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            for (int i = 0; i < list.size() && i < 20; i++) {
                Object item = list.get(i);
                if (item != null) {
                    harvestObject(item, record, depth - 1, visited);
                }
            }
            return;
        }

        Class<?> current = cls;
        // The 500 cap is checked here only between class levels. Within one class, each recursive
        // call checks it at its own start.
        while (current != null && current != Object.class && visited.size() < 500) {
            Field[] fields;
            try {
                fields = current.getDeclaredFields();
            } catch (Throwable ignored) {
                return;
            }
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Class<?> type = field.getType();
                if (type.isPrimitive() || type == Class.class || type.isEnum()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                } catch (Throwable ignored) {
                    // ignore
                }
                Object value = ReflectUtil.readField(obj, field);
                if (value instanceof String) {
                    // The field name serves as the key, so names containing icon, cover, land or
                    // deeplink steer the value. The same string is also offered to collectText.
                    absorbValue(field.getName(), (String) value, record);
                    collectText((String) value);
                } else if (value instanceof Number) {
                    String fname = field.getName().toLowerCase(Locale.ROOT);
                    // Same unit rule as readVideoDuration: a field named videoDuration holding 15
                    // gives 15000, and one holding 45000 stays 45000. It applies only while the
                    // duration is still 0.
                    if (fname.contains("duration") && record.videoDurationMs == 0L) {
                        long val = ((Number) value).longValue();
                        if (val > 0L) record.videoDurationMs = val <= 1000L ? val * 1000L : val;
                    }
                } else if (value instanceof Boolean) {
                    // bool state, skip
                } else {
                    harvestObject(value, record, depth - 1, visited);
                }
            }
            current = current.getSuperclass();
        }
    }

    /**
     * Substring tests on the lowercased URL, so ".mp4" in a query parameter also counts. Video
     * wins over image because absorbValue tests it first.
     */
    public static boolean isVideoUrl(String lower) {
        return lower.contains(".mp4") || lower.contains(".m3u8") || lower.contains(".mov")
                || lower.contains("video/");
    }

    /**
     * Besides file extensions, a host substring and an "imageview2" token mark image URLs.
     */
    public static boolean isImageUrl(String lower) {
        return lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".png")
                || lower.contains(".webp") || lower.contains(".gif") || lower.contains(".avif")
                || lower.contains("image/") || lower.contains("pgdt.ugdtimg.com")
                || lower.contains("imageview2");
    }

    public static boolean isCustomScheme(String url) {
        int colonIndex = url.indexOf("://");
        if (colonIndex <= 0) {
            return false;
        }
        String scheme = url.substring(0, colonIndex).toLowerCase(Locale.ROOT);
        return !scheme.equals("http") && !scheme.equals("https")
                && !scheme.equals("file") && !scheme.equals("data") && !scheme.equals("about");
    }

    /**
     * Case-sensitive prefix test, unlike isCustomScheme.
     */
    private static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Matches fixed marker substrings in the lowercased URL. absorbValue drops any match before
     * classifying it, so such URLs never fill a record slot.
     */
    public static boolean isTrackingUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("win_notice") || lower.contains("gdt_mview")
                || lower.contains("/log?") || lower.contains("ping?")
                || lower.contains("mi.gdt.qq.com") || lower.contains("rpt.gdt.qq.com")
                || lower.contains("__pr__") || lower.contains("c2s_clk");
    }
}
