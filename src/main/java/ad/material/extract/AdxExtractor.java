/*
 * Pulls ad material out of two ADX adapter classes by following a chain of objects found by
 * reflection: the adapter, an SDK ad object found by field-type prefix, that object's cache ad,
 * and finally a material bean. extractAdx drives the chain and stops at the first missing link,
 * recording why in record.extractFailReason. On success it copies bean fields into the record and
 * appends the bean's toString to rawJson. Bean fields are read by fixed short names, and they only
 * fill record fields that are still null or zero, so values set earlier win. Field lookups go
 * through ReflectUtil, whose results are cached per runtime class.
 */
package ad.material.extract;

import android.util.Log;

import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Field;

/**
 * ADX 素材提取（{@code AdxATRewardedVideoAdapter} / {@code AdxATSplashAdapter}）。
 * <p>路径：Adapter → SDMRewardedVideoAd → mCacheAd → 素材包（m3.* 或 a3.c），
 * 按混淆短字段名读取素材字段，并把素材包的 toString 追加到 rawJson。
 */
public abstract class AdxExtractor implements MaterialExtractor {

    private static final String TAG = "GalraTix-AdxExtractor";

    /** m3 系列主素材包统一前缀。 */
    private static final String M3_PREFIX = "com.belrenor.m3.";

    /** m3.c 类名。 */
    private static final String M3_TYPE_ADX_BEAN = "com.belrenor.m3.c";

    /** ADX 素材包 a3.c。 */
    private static final String A3_TYPE_ADX_BEAN = "com.belrenor.a3.c";

    /** 给定一个候选 Adapter 实例，尝试按 ADX 路径提取素材包。 */
    public static boolean extractAdx(Object adapter, GalraTixRecord record) {
        // A non-ADX adapter returns false without touching the record or its fail reason, so a
        // caller can go on and try other extractors.
        if (!isAdxAdapter(adapter)) return false;
        try {
            Object sdmAd = findSdmAd(adapter);
            if (sdmAd == null) {
                record.extractFailReason = "no SDMRewardedVideoAd found";
                return false;
            }
            Object cacheAd = findCacheAd(sdmAd);
            if (cacheAd == null) {
                record.extractFailReason = "no mCacheAd";
                return false;
            }
            Object adxBean = findAdxBean(cacheAd);
            if (adxBean == null) {
                record.extractFailReason = "no ADX material bean (m3.* or a3.c)";
                return false;
            }
            // Fields are filled before the dump, so a failing toString cannot lose them; the
            // dump's own failure is swallowed and the result stays true.
            fillRecordFromBean(adxBean, record);
            // 完整 dump 到 rawJson
            try {
                String dump = adxBean.toString();
                if (dump != null && !dump.isEmpty()) {
                    // The "|" separator keeps what other extractors wrote, e.g. "netinfo={...}"
                    // becomes "netinfo={...}|adxBean=...".
                    record.rawJson = record.rawJson == null
                            ? "adxBean=" + dump
                            : record.rawJson + "|adxBean=" + dump;
                }
            } catch (Throwable ignore) {
            }
            // True means the bean was found, not that any record field was filled.
            return true;
        } catch (Throwable t) {
            // Any Throwable from the chain ends up here, so a reflection error is reported as
            // false with an "adx reflect:" reason instead of propagating.
            Log.w(TAG, "ADX extract failed: " + t.getMessage());
            record.extractFailReason = "adx reflect: " + t.getMessage();
            return false;
        }
    }

    /**
     * 把素材包上的混淆短字段名映射为 record 的语义字段。
     */
    public static void fillRecordFromBean(Object adxBean, GalraTixRecord record) {
        // 优先按类链上的 m3.* 类读取
        Class<?> beanCls = findMaterialClass(adxBean);
        // The keyed fields a..m are read first; the loop below only adds the extra fields f0, h0,
        // j0, e0 and g0.
        fillFieldsByKey(adxBean, beanCls, record);

        // 额外字段：e0（视频时长） / g0（素材类型） / j0（应用名） / h0（图片列表JSON） / f0（endcard）
        Class<?> current = adxBean.getClass();
        // The walk covers every class from the runtime class up to just below Object. Each read is
        // guarded by a null or zero check, so the most derived class holding a value wins.
        while (current != null && current != Object.class) {
            if (record.endcardUrl == null) record.endcardUrl = readStringField(adxBean, current, "f0");
            if (record.imageUrlListJson == null) record.imageUrlListJson = readStringField(adxBean, current, "h0");
            if (record.appName == null) record.appName = readStringField(adxBean, current, "j0");
            // Zero counts as unset, so an e0 of 0 leaves the duration open for a superclass's
            // field. Examples: 30 becomes 30000 ms, 1500 stays 1500, and exactly 1000 is treated
            // as seconds, giving 1000000.
            if (record.videoDurationMs == 0L) {
                Object duration = readFieldValue(adxBean, current, "e0");
                if (duration instanceof Number) {
                    long v = ((Number) duration).longValue();
                    // 不超过 1000 时按秒处理
                    record.videoDurationMs = v > 1000 ? v : v * 1000;
                }
            }
            // A g0 of 0 is indistinguishable from unset, so it does not stop a later class from
            // supplying a type.
            if (record.materialType == 0) {
                Object type = readFieldValue(adxBean, current, "g0");
                if (type instanceof Number) record.materialType = ((Number) type).intValue();
            }
            current = current.getSuperclass();
        }
    }

    /** 按字段名读取素材包上的字段；指定类上没有时沿实例类链查找。 */
    public static void fillFieldsByKey(Object bean, Class<?> beanCls, GalraTixRecord record) {
        // Each key maps to exactly one record field in the switch below; a key with no case is
        // simply never read.
        String[] keys = {"a", "b", "c", "d", "e", "f", "h", "i", "k", "l", "m"};
        for (String k : keys) {
            // With no m3 class on the chain (beanCls null), the lookup goes straight to the full
            // class-chain scan.
            String v = beanCls != null ? readStringField(bean, beanCls, k) : null;
            if (v == null) {
                // 沿实例类链查找
                Class<?> cur = bean.getClass();
                // The scan stops at the first class declaring a non-empty String field with this
                // name, most derived first.
                while (cur != null && cur != Object.class && v == null) {
                    v = readStringField(bean, cur, k);
                    cur = cur.getSuperclass();
                }
            }
            // A key missing everywhere, non-String or empty leaves its record field as it was.
            if (v == null) continue;
            switch (k) {
                // Every case fills only a null field, so values from earlier extractors are never
                // overwritten.
                case "a": if (record.offerId == null) record.offerId = v; break;
                case "b": if (record.creativeId == null) record.creativeId = v; break;
                case "c": if (record.title == null) record.title = v; break;
                case "d": if (record.description == null) record.description = v; break;
                case "e": if (record.iconUrl == null) record.iconUrl = v; break;
                case "f": if (record.mainImageUrl == null) record.mainImageUrl = v; break;
                case "h": if (record.ctaText == null) record.ctaText = v; break;
                case "i": if (record.videoUrl == null) record.videoUrl = v; break;
                case "k": if (record.deeplinkUrl == null) record.deeplinkUrl = v; break;
                case "l": if (record.landingPageUrl == null) record.landingPageUrl = v; break;
                case "m": if (record.appPackageName == null) record.appPackageName = v; break;
                default: break;
            }
        }
    }

    /** 沿类链定位最上层的 m3.* 类，没有则返回 null。 */
    public static Class<?> findMaterialClass(Object bean) {
        Class<?> cur = bean.getClass();
        Class<?> hit = null;
        // hit is overwritten on each match while climbing, so the result is the highest m3 class:
        // for X extends m3.c extends m3.a it returns m3.a.
        while (cur != null && cur != Object.class) {
            if (cur.getName().startsWith(M3_PREFIX)) {
                hit = cur;
            }
            cur = cur.getSuperclass();
        }
        return hit;
    }

    /**
     * Candidates are tried in order. An m3-typed field is accepted only if its runtime class is
     * exactly m3.a, b or c. Next comes a field whose type name starts with the a3.c name (a prefix
     * test, so a longer name such as a3.cx also matches). Then a field named e holding an a3.c
     * instance. Last, a scan of every field.
     */
    public static Object findAdxBean(Object cacheAd) {
        if (cacheAd == null) return null;
        // 依次：m3.* 类型字段；a3.c 类型字段；名为 e 的字段；最后泛扫所有字段
        Field f = ReflectUtil.findFieldByTypePrefix(cacheAd, M3_PREFIX);
        if (f != null) {
            Object bean = ReflectUtil.readField(cacheAd, f);
            if (bean != null && isM3Bean(bean)) return bean;
        }
        f = ReflectUtil.findFieldByTypePrefix(cacheAd, A3_TYPE_ADX_BEAN);
        if (f != null) {
            Object bean = ReflectUtil.readField(cacheAd, f);
            if (bean != null) return bean;
        }
        // 名为 e 的字段，需为 a3.c 类链上的实例
        f = ReflectUtil.findFieldByName(cacheAd, "e");
        if (f != null) {
            Object bean = ReflectUtil.readField(cacheAd, f);
            if (bean != null && isAdxBeanClass(bean)) return bean;
        }
        // 兜底：扫所有字段，凡类链上有 a3.c 的都拿走
        try {
            // Only fields declared on cacheAd's own class are scanned, not inherited ones; any
            // exception ends the scan and yields null.
            for (Field field : cacheAd.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object v = field.get(cacheAd);
                if (v != null && isAdxBeanClass(v)) return v;
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    /**
     * True when the class or any superclass is named exactly a3.c, so subclasses of a3.c count.
     */
    public static boolean isAdxBeanClass(Object bean) {
        Class<?> cur = bean.getClass();
        while (cur != null && cur != Object.class) {
            if (A3_TYPE_ADX_BEAN.equals(cur.getName())) return true;
            cur = cur.getSuperclass();
        }
        return false;
    }

    /**
     * The names are matched exactly, so a subclass of either adapter is rejected.
     */
    public static boolean isAdxAdapter(Object adapter) {
        if (adapter == null) return false;
        String name = adapter.getClass().getName();
        return "com.anythink.network.adx.AdxATRewardedVideoAdapter".equals(name)
                || "com.anythink.network.adx.AdxATSplashAdapter".equals(name);
    }

    /**
     * Unlike isAdxBeanClass this checks only the runtime class, so a subclass of m3.c fails and
     * findAdxBean moves on to the a3.c candidates.
     */
    public static boolean isM3Bean(Object bean) {
        String name = bean.getClass().getName();
        return M3_TYPE_ADX_BEAN.equals(name)
                || "com.belrenor.m3.a".equals(name)
                || "com.belrenor.m3.b".equals(name);
    }

    /** SDMRewardedVideoAd → mCacheAd。 */
    public static Object findCacheAd(Object sdmAd) {
        // A mCacheAd field that exists but holds null also falls through to the type-based
        // fallbacks.
        Field f = ReflectUtil.findFieldByName(sdmAd, "mCacheAd");
        Object cacheAd = f != null ? ReflectUtil.readField(sdmAd, f) : null;
        if (cacheAd != null) return cacheAd;
        // 兜底：按类型前缀 e1.d / j1. 查找
        f = ReflectUtil.findFieldByTypePrefix(sdmAd, "com.belrenor.e1.d");
        if (f != null) return ReflectUtil.readField(sdmAd, f);
        // The broad j1. prefix comes last because it matches any type in that package; the first
        // such field found is taken.
        f = ReflectUtil.findFieldByTypePrefix(sdmAd, "com.belrenor.j1.");
        if (f != null) return ReflectUtil.readField(sdmAd, f);
        return null;
    }

    /**
     * Only the given class is searched, not its superclasses. Any failure returns null, so a
     * missing field and a null value look the same to callers.
     */
    public static Object readFieldValue(Object bean, Class<?> clazz, String name) {
        if (bean == null || clazz == null || name == null) return null;
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(bean);
        } catch (Throwable t) {
            return null;
        }
    }

    public static String readStringField(Object bean, Class<?> clazz, String name) {
        Object v = readFieldValue(bean, clazz, name);
        // Empty strings are reported as null so that every caller treats them as absent.
        if (v instanceof String && !((String) v).isEmpty()) return (String) v;
        return null;
    }

    public static Object findSdmAd(Object adapter) {
        Field f = ReflectUtil.findFieldByTypePrefix(adapter, "com.belrenor.sdk.api.format.");
        // The root prefix matches a field of any type under that package tree, so it is tried only
        // after the narrower format. prefix finds nothing.
        if (f == null) f = ReflectUtil.findFieldByTypePrefix(adapter, "com.belrenor.");
        if (f != null) return ReflectUtil.readField(adapter, f);
        return null;
    }
}
