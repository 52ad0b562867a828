/*
 * Finds the cached AnyThink ad entry behind a reward ad by reflection and returns its adapter,
 * BaseAd and network info as a CacheLocation. findCacheLocation drives the search. It first asks
 * the reward ad for its own cache. Failing that, it resolves an adLoadManager object from the
 * reward ad's fields, from f_2 with a Context, or from com.anythink.rewardvideo.a.c. It then lists
 * that object's entries for a Context, preferring the entry whose show id matches. Entries are
 * recognised only by the class name com.anythink.core.common.h.c and are unpacked by
 * buildCacheLocation. Lookup failures are logged or swallowed and come back as null.
 */
package ad.material.extract;

import android.content.Context;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.common.d.s_2;
import com.anythink.core.common.f_2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public abstract class AdCacheLocator {

    /**
     * Immutable lookup result. When buildCacheLocation builds it, adapter or baseAd may be null
     * but not both. The strings stay null and networkFirmId stays 0 when the entry exposes no
     * ATAdInfo.
     */
    public static final class CacheLocation {
        public final Object adapter;
        public final Object baseAd;
        public final int networkFirmId;
        public final String networkName;
        public final String networkPlacementId;
        public final String showId;

        public CacheLocation(Object adapter, Object baseAd, int networkFirmId,
                      String networkName, String networkPlacementId, String showId) {
            this.adapter = adapter;
            this.baseAd = baseAd;
            this.networkFirmId = networkFirmId;
            this.networkName = networkName;
            this.networkPlacementId = networkPlacementId;
            this.showId = showId;
        }
    }

    /**
     * Makes two attempts and returns the first success: a declared no-arg getRewardCache on the
     * reward ad, then a scan of a nested object; each has its own catch, so a failure in the first
     * still lets the second run.
     */
    public static CacheLocation findRewardCache(Object rewardAd) {
        try {
            Method getRewardCache = ReflectUtil.findDeclaredNoArgMethod(rewardAd, "getRewardCache");
            if (getRewardCache != null) {
                // fromCacheObject rejects anything that is not an h.c instance, so a
                // getRewardCache returning another type falls through to the field scan.
                CacheLocation fromPublicApi = fromCacheObject(getRewardCache.invoke(rewardAd));
                if (fromPublicApi != null) return fromPublicApi;
            }
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "getRewardCache failed: " + t.getMessage());
        }

        try {
            Field mRewardAdField = ReflectUtil.findFieldByTypePrefix(rewardAd, "com.anythink.rewardvideo.a.");
            // The nested object is found by the package prefix of its field type, not by field
            // name; without it there is nothing to scan and null is returned.
            Object mRewardAd = mRewardAdField == null ? null : ReflectUtil.readField(rewardAd, mRewardAdField);
            if (mRewardAd == null) return null;

            // mTKExtraMap is optional; when it is missing or unreadable, null is passed as the Map
            // argument below.
            Object extraMap = null;
            try {
                Field mTKExtraMapField = ReflectUtil.findFieldByName(rewardAd, "mTKExtraMap");
                extraMap = mTKExtraMapField == null ? null : ReflectUtil.readField(rewardAd, mTKExtraMapField);
            } catch (Throwable ignore) {}

            // Public one-argument methods taking a Map and returning h.c are tried in getMethods
            // order, which the JDK leaves unspecified; an invocation that throws ends the whole
            // scan through the outer catch.
            for (Method method : mRewardAd.getClass().getMethods()) {
                if (method.getParameterCount() != 1) continue;
                if (!Map.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
                if (!"com.anythink.core.common.h.c".equals(method.getReturnType().getName())) continue;
                CacheLocation fromAllinone = fromCacheObject(method.invoke(mRewardAd, extraMap));
                if (fromAllinone != null) return fromAllinone;
            }
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "rewardvideo.a.a(Map) failed: " + t.getMessage());
        }
        return null;
    }

    public static CacheLocation fromCacheObject(Object cache) {
        if (cache == null) return null;
        // The class name is compared exactly, so a subclass of h.c is rejected.
        if (!"com.anythink.core.common.h.c".equals(cache.getClass().getName())) return null;
        return buildCacheLocation(cache);
    }

    /**
     * The show id from info is used only to choose among the adLoadManager entries; the reward
     * ad's own cache is returned without a show-id check.
     */
    public static CacheLocation findCacheLocation(ATAdInfo info, String placementId, Object anyRewardAd) {
        String showId = safeShowId(info);
        Context ctx = findSdkContext();

        // 依次尝试：激励广告自身的缓存 → mAdLoadManager 字段 → 按 placementId 查找
        Object adLoadManager = null;
        if (anyRewardAd != null) {
            CacheLocation rewardCache = findRewardCache(anyRewardAd);
            if (rewardCache != null) {
                return rewardCache;
            }
            // Reached only when the reward ad exposes no usable cache; each fallback below runs
            // only while adLoadManager is still null.
            adLoadManager = readAdLoadManagerFromRewardAd(anyRewardAd);
        }
        // The f_2 path needs both a Context from findSdkContext and a non-empty placementId, while
        // findAutoAdLoadManager needs only the placementId.
        if (adLoadManager == null && ctx != null && placementId != null && !placementId.isEmpty()) {
            adLoadManager = getAdLoadManagerByPlacement(ctx, placementId);
        }
        if (adLoadManager == null && placementId != null && !placementId.isEmpty()) {
            adLoadManager = findAutoAdLoadManager(placementId);
        }
        if (adLoadManager == null) {
            Log.w("GalraTix-CacheLoc", "no AdLoadManager placementId=" + placementId);
            return null;
        }

        // If the SDK gave no Context, the adLoadManager object's own Context field is used,
        // because the query below needs a Context argument.
        if (ctx == null) ctx = findContextIn(adLoadManager);
        if (ctx == null) {
            Log.w("GalraTix-CacheLoc", "no Context to query AdLoadManager");
            return null;
        }
        return queryAdLoadManager(adLoadManager, ctx, showId);
    }

    /**
     * 通过 placementId 调用 f_2.a(Context, String, String) 取 AdLoadManager 实例。
     */
    public static Object getAdLoadManagerByPlacement(Context context, String placementId) {
        // 三参数版本，第三个参数固定传 "1"
        try {
            Method aMethod;
            try {
                // 优先用 public 方法，找不到再取声明的方法
                aMethod = f_2.class.getMethod("a", Context.class, String.class, String.class);
            } catch (NoSuchMethodException e) {
                aMethod = f_2.class.getDeclaredMethod("a", Context.class, String.class, String.class);
                aMethod.setAccessible(true);
            }
            // This is a static call, so the receiver is null; any exception, including one thrown
            // inside the target, is logged and mapped to null.
            return aMethod.invoke(null, context, placementId, "1");
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc",
                    "common.f.a(ctx,pid,fmt) failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * 不依赖 Context：取 com.anythink.rewardvideo.a.c.a() 的实例，
     * 再反射调用其参数为 String、返回 com.anythink.core.common.f 的方法。
     */
    public static Object findAutoAdLoadManager(String placementId) {
        try {
            Class<?> cClz = com.anythink.rewardvideo.a.c.class;
            Method aMethod = cClz.getMethod("a");
            // The static no-arg a() must return an instance; the matching method found below is
            // then invoked on it.
            Object instance = aMethod.invoke(null);
            if (instance == null) return null;

            // 找到参数为 String、返回 f 的方法
            for (Method m : cClz.getDeclaredMethods()) {
                if (m.getParameterCount() != 1) continue;
                if (m.getParameterTypes()[0] != String.class) continue;
                if (!"com.anythink.core.common.f".equals(m.getReturnType().getName())) continue;
                m.setAccessible(true);
                return m.invoke(instance, placementId);
            }
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "findAutoAdLoadManager failed: " + t.getMessage());
        }
        return null;
    }

    /** 找一个 method(Context) → List，作为 AdLoadManager 的查询入口 */
    public static Method findContextListMethod(Object adLoadManager) {
        if (adLoadManager == null) return null;
        try {
            // Only public methods, inherited ones included, are scanned; the first taking exactly
            // a Context and returning a List or subtype wins.
            for (Method m : adLoadManager.getClass().getMethods()) {
                if (m.getParameterCount() != 1) continue;
                if (m.getParameterTypes()[0] != Context.class) continue;
                if (List.class.isAssignableFrom(m.getReturnType())) return m;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /** 按类型查找 BaseAd 字段并读取其值 */
    public static Object findBaseAd(Object cache) {
        if (cache == null) return null;
        try {
            // The field is chosen by type-name prefix; buildCacheLocation also uses this on an
            // adapter object, not only on cache entries.
            Field f = ReflectUtil.findFieldByTypePrefix(cache, "com.anythink.core.api.BaseAd");
            if (f != null) return ReflectUtil.readField(cache, f);
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "findBaseAd failed: " + t.getMessage());
        }
        return null;
    }

    public static Context findSdkContext() {
        try {
            // 访问静态字段会触发 s_2 的类初始化
            int initMarker = s_2.a;
            // The static b() of s_2 supplies the object that is then asked for a Context.
            Object videoProxy = s_2.class.getMethod("b").invoke(null);
            if (videoProxy == null) return null;
            // A no-arg method returning Context is preferred, with the method named g as fallback;
            // the result is kept only if it really is a Context.
            Method m = ReflectUtil.findNoArgMethodByReturnType(videoProxy, "android.content.Context");
            if (m == null) {
                try { m = videoProxy.getClass().getMethod("g"); }
                catch (NoSuchMethodException ignore) {}
            }
            if (m != null) {
                Object ctx = m.invoke(videoProxy);
                if (ctx instanceof Context) return (Context) ctx;
            }
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "findSdkContext failed: " + t.getMessage());
        }
        return null;
    }

    public static CacheLocation buildCacheLocation(Object cache) {
        // Each part is located first by return type, then by the fixed method names e and f; a
        // BaseAd that is still missing is then read from a field of the adapter.
        Object adapter = invokeNoArgMethod(cache, "com.anythink.core.api.bridge.ATBaseAdAdapter");
        Object baseAd = invokeNoArgMethod(cache, "com.anythink.core.api.BaseAd");
        if (adapter == null) adapter = invokeMethodQuietly(cache, "e");
        if (baseAd == null) baseAd = invokeMethodQuietly(cache, "f");
        if (baseAd == null && adapter != null) {
            baseAd = findBaseAd(adapter);
        }
        // An entry yielding neither object counts as not found, so callers get null rather than an
        // empty location.
        if (adapter == null && baseAd == null) return null;

        ATAdInfo fallbackInfo = null;
        try {
            // ATAdInfo is looked up by return type, else by method p; a result that is not an
            // ATAdInfo is discarded.
            Object maybeInfo = invokeNoArgMethod(cache, "com.anythink.core.api.ATAdInfo");
            if (maybeInfo == null) maybeInfo = invokeMethodQuietly(cache, "p");
            fallbackInfo = maybeInfo instanceof ATAdInfo ? (ATAdInfo) maybeInfo : null;
        } catch (Throwable ignore) {}

        int firmId = 0;
        String networkName = null;
        String networkPlacementId = null;
        String showId = null;
        if (fallbackInfo != null) {
            // Each getter is guarded on its own: if getNetworkName throws, networkName stays null
            // but firmId and the placement id are still filled.
            try { firmId = fallbackInfo.getNetworkFirmId(); } catch (Throwable ignore) {}
            try { networkName = fallbackInfo.getNetworkName(); } catch (Throwable ignore) {}
            try { networkPlacementId = fallbackInfo.getNetworkPlacementId(); } catch (Throwable ignore) {}
            showId = safeShowId(fallbackInfo);
        }
        return new CacheLocation(adapter, baseAd, firmId, networkName, networkPlacementId, showId);
    }

    /**
     * Unlike invokeMethodQuietly, this logs the failure together with the return type name; both
     * return null on any failure.
     */
    public static Object invokeNoArgMethod(Object target, String returnTypeName) {
        if (target == null) return null;
        try {
            Method m = ReflectUtil.findNoArgMethodByReturnType(target, returnTypeName);
            return m == null ? null : m.invoke(target);
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "invokeNoArgMethod " + returnTypeName + " failed: " + t.getMessage());
            return null;
        }
    }

    public static Object invokeMethodQuietly(Object target, String methodName) {
        try {
            // The method is looked up by declared name, and any failure, a missing method
            // included, silently gives null.
            Method m = ReflectUtil.findDeclaredNoArgMethod(target, methodName);
            return m == null ? null : m.invoke(target);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public static boolean matchesShowId(Object cache, String showId) {
        // A null showId matches every entry; otherwise an entry matches only through an ATAdInfo
        // with an equal show id, so entries without info never match a non-null showId.
        if (showId == null) return true;
        try {
            Object maybeInfo = invokeNoArgMethod(cache, "com.anythink.core.api.ATAdInfo");
            if (maybeInfo instanceof ATAdInfo) {
                return showId.equals(safeShowId((ATAdInfo) maybeInfo));
            }
        } catch (Throwable ignore) {}
        return false;
    }

    public static CacheLocation queryAdLoadManager(Object adLoadManager, Context context, String showId) {
        try {
            // Any failure on the way, including a missing (Context) to List method or a non-List
            // result, gives null.
            Method m = findContextListMethod(adLoadManager);
            if (m == null) return null;
            Object value = m.invoke(adLoadManager, context);
            if (!(value instanceof List)) return null;
            Object firstCache = null;
            // Null elements and elements of other classes are skipped; the first h.c entry passing
            // matchesShowId is unpacked and returned.
            for (Object cache : (List<?>) value) {
                if (cache == null) continue;
                if (!"com.anythink.core.common.h.c".equals(cache.getClass().getName())) continue;
                if (firstCache == null) firstCache = cache;
                if (matchesShowId(cache, showId)) {
                    return buildCacheLocation(cache);
                }
            }
            if (showId == null && firstCache != null) {
                return buildCacheLocation(firstCache);
            }
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "AdLoadManager.b failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * 从激励广告对象的 mAdLoadManager 字段（或 com.anythink.rewardvideo.a. 类型字段）
     * 取出 com.anythink.core.common.f 实例。
     */
    public static Object readAdLoadManagerFromRewardAd(Object rewardAd) {
        try {
            // A field named mAdLoadManager is preferred; otherwise a field whose type lies under
            // com.anythink.rewardvideo.a. is used.
            Field adLoadManagerField = ReflectUtil.findFieldByName(rewardAd, "mAdLoadManager");
            if (adLoadManagerField == null) {
                adLoadManagerField = ReflectUtil.findFieldByTypePrefix(rewardAd, "com.anythink.rewardvideo.a.");
            }
            Object value = adLoadManagerField == null ? null : ReflectUtil.readField(rewardAd, adLoadManagerField);
            if (value == null) return null;
            if ("com.anythink.core.common.f".equals(value.getClass().getName())) {
                return value;
            }
            // 已经是 common.f 就直接返回；否则尝试穿过 holder 再找一次
            Field managerField = ReflectUtil.findFieldByExactType(value, "com.anythink.core.common.f");
            if (managerField == null) {
                managerField = ReflectUtil.findFieldByTypePrefix(value, "com.anythink.core.common.f");
            }
            return managerField == null ? value : ReflectUtil.readField(value, managerField);
        } catch (Throwable t) {
            Log.w("GalraTix-CacheLoc", "readAdLoadManagerFromRewardAd failed: " + t.getMessage());
            return null;
        }
    }

    /** 读取对象中类型为 android.content.Context 的字段 */
    public static Context findContextIn(Object root) {
        try {
            // The field is looked up by the type name android.content.Context; any failure or
            // non-Context value gives null.
            Field f = ReflectUtil.findFieldByExactType(root, "android.content.Context");
            Object v = f == null ? null : ReflectUtil.readField(root, f);
            if (v instanceof Context) return (Context) v;
        } catch (Throwable ignore) {}
        return null;
    }

    public static String safeShowId(ATAdInfo info) {
        if (info == null) return null;
        // Errors from getShowId become null, so callers treat them like a missing show id.
        try { return info.getShowId(); } catch (Throwable ignore) { return null; }
    }
}
