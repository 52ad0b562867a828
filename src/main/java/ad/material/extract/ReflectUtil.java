/*
 * Finds fields and methods by name, exact type, type prefix or return type, walking from the
 * runtime class up toward Object. Each hit is cached in one of two concurrent maps, keyed by the
 * runtime class name, a separator that marks the kind of lookup, and the lookup argument. Only
 * hits are cached, so a lookup that fails is rescanned on every call. Fields and declared methods
 * are made accessible before caching, so a cached Field can be handed straight to readField.
 */
package ad.material.extract;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 反射工具：按名称、类型或类型前缀定位字段与方法，并缓存查找结果。
 *
 * <p>所有方法在异常时返回 null，不会抛到调用方 —— 反射失败应该不影响主流程，
 * 仅丢失该平台的字段而已。
 */
public abstract class ReflectUtil {

    private static final String TAG = "GalraTix-Reflect";

    /** 字段缓存：键为类名 + 分隔符（# / === / ::）+ 查找参数。 */
    public static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();

    /** 方法缓存：键为类名 + "#" + 返回类型名，或类名 + "#decl#" + 方法名。 */
    public static final ConcurrentHashMap<String, Method> methodCache = new ConcurrentHashMap<>();

    /** 按字段名（精确匹配）查找字段。在 target 及其父类链中查找。 */
    public static Field findFieldByName(Object target, String fieldName) {
        if (target == null || fieldName == null) return null;
        // Keys use the runtime class, so two subclasses sharing a superclass field each get their
        // own cache entry.
        String key = target.getClass().getName() + "#" + fieldName;
        Field cached = fieldCache.get(key);
        // Misses are not stored; a field that does not exist is searched for again on every call.
        if (cached != null) return cached;
        try {
            Class<?> cls = target.getClass();
            while (cls != null && cls != Object.class) {
                try {
                    // getDeclaredField looks at one class only, so climbing superclasses finds
                    // inherited private fields; a subclass field hides a superclass field of the
                    // same name.
                    Field f = cls.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    fieldCache.put(key, f);
                    return f;
                } catch (NoSuchFieldException ignore) {
                    cls = cls.getSuperclass();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findFieldByName " + fieldName + " failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * 按类型名（精确匹配，使用 {@link Field#getType()} 的 className）查找字段。
     * 适用于只能通过类型定位的混淆字段（例如 com.qumeng.advlib.core.IMultiAdObject）。
     */
    public static Field findFieldByExactType(Object target, String typeName) {
        if (target == null || typeName == null) return null;
        String key = target.getClass().getName() + "===" + typeName;
        Field cached = fieldCache.get(key);
        if (cached != null) return cached;
        try {
            Class<?> cls = target.getClass();
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    // The declared type must match exactly, so a field declared as an interface or
                    // supertype of typeName is not matched; the most derived class is searched
                    // first.
                    if (typeName.equals(f.getType().getName())) {
                        f.setAccessible(true);
                        fieldCache.put(key, f);
                        return f;
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable t) {
            Log.w(TAG, "findFieldByExactType " + typeName + " failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * 按字段类型名前缀查找字段，例如 "com.belrenor.sdk.api.format."。
     */
    public static Field findFieldByTypePrefix(Object target, String prefix) {
        if (target == null || prefix == null) return null;
        String key = target.getClass().getName() + "::" + prefix;
        Field cached = fieldCache.get(key);
        if (cached != null) return cached;
        try {
            Class<?> cls = target.getClass();
            while (cls != null && cls != Object.class) {
                for (Field f : cls.getDeclaredFields()) {
                    String typeName = f.getType().getName();
                    // This is a plain prefix match on the full type name, so "com.belrenor."
                    // matches every subpackage. Broader prefixes must be tried after narrower
                    // ones.
                    if (typeName.startsWith(prefix)) {
                        f.setAccessible(true);
                        fieldCache.put(key, f);
                        return f;
                    }
                }
                cls = cls.getSuperclass();
            }
        } catch (Throwable t) {
            Log.w(TAG, "findFieldByTypePrefix " + prefix + " failed: " + t.getMessage());
        }
        return null;
    }

    /** 读取字段值，异常返回 null。 */
    public static Object readField(Object target, Field field) {
        if (target == null || field == null) return null;
        try {
            // An exception, such as a target that is not an instance of the field's class, is
            // logged and returned as null.
            return field.get(target);
        } catch (Throwable t) {
            Log.w(TAG, "readField failed: " + t.getMessage());
            return null;
        }
    }

    /** 按返回类型名查找 public 无参方法（混淆方法名不可靠时使用）。 */
    public static Method findNoArgMethodByReturnType(Object target, String returnTypeName) {
        if (target == null || returnTypeName == null) return null;
        String key = target.getClass().getName() + "#" + returnTypeName;
        Method cached = methodCache.get(key);
        if (cached != null) return cached;
        try {
            // getMethods returns public methods, including inherited ones and those from Object.
            // The first match in array order is cached, and it is not made accessible.
            for (Method m : target.getClass().getMethods()) {
                if (m.getParameterCount() == 0 && returnTypeName.equals(m.getReturnType().getName())) {
                    methodCache.put(key, m);
                    return m;
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findNoArgMethodByReturnType " + returnTypeName + " failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * 沿父类链按名称查找声明的无参方法（含非 public），并设为可访问。
     */
    public static Method findDeclaredNoArgMethod(Object target, String methodName) {
        if (target == null || methodName == null) return null;
        String key = target.getClass().getName() + "#decl#" + methodName;
        Method cached = methodCache.get(key);
        if (cached != null) return cached;
        try {
            Class<?> cls = target.getClass();
            while (cls != null && cls != Object.class) {
                try {
                    // With no parameter types given, getDeclaredMethod finds only the no-arg
                    // overload of methodName; overloads that take arguments are skipped.
                    Method m = cls.getDeclaredMethod(methodName);
                    m.setAccessible(true);
                    methodCache.put(key, m);
                    return m;
                } catch (NoSuchMethodException ignore) {
                    cls = cls.getSuperclass();
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "findDeclaredNoArgMethod " + methodName + " failed: " + t.getMessage());
        }
        return null;
    }
}
