/*
 * Forwards reward-video lifecycle events to public static methods of RewardMaterialBridge, found
 * by name and parameter types at call time. Any lookup or invocation failure is swallowed, so
 * these calls do not throw. The two-argument overloads pass a null ATAdInfo to the three-argument
 * form.
 */
package com.anythink.flutter.galratix;

import com.anythink.core.api.ATAdInfo;

import bridge.RewardMaterialBridge;

import java.lang.reflect.Method;

/**
 * 通过反射按方法名调用宿主奖励素材桥接类的静态方法；缺方法或调用失败时静默跳过。
 */
public final class HostRewardMaterialHook {

    private HostRewardMaterialHook() {
    }

    private static void invoke(String methodName, Class<?>[] paramTypes, Object... args) {
        // With no arguments, the no-argument method is looked up and paramTypes is ignored, as for
        // onRewardVideoClosed. Otherwise getMethod needs an exact public match for paramTypes, and
        // a non-static match fails on the null receiver and is swallowed.
        try {
            // 读取单例字段以确保桥接类已初始化
            RewardMaterialBridge bridge = RewardMaterialBridge.INSTANCE;
            Class<?> c = RewardMaterialBridge.class;
            if (args == null || args.length == 0) {
                Method m = c.getMethod(methodName);
                m.invoke(null);
                return;
            }
            Method m = c.getMethod(methodName, paramTypes);
            m.invoke(null, args);
        } catch (Throwable ignored) {
        }
    }

    public static void onRewardVideoLoaded(String placementId, Object placementModel) {
        // The lookup still uses the three-parameter signature, so the bridge only needs that form.
        onRewardVideoLoaded(placementId, placementModel, null);
    }

    public static void onRewardVideoLoaded(String placementId, Object placementModel, ATAdInfo adInfo) {
        invoke("onRewardVideoLoaded", new Class<?>[]{String.class, Object.class, ATAdInfo.class},
                placementId, placementModel, adInfo);
    }

    public static void onRewardVideoReadyBeforeShow(String placementId, Object placementModel) {
        onRewardVideoReadyBeforeShow(placementId, placementModel, null);
    }

    public static void onRewardVideoReadyBeforeShow(String placementId, Object placementModel, ATAdInfo adInfo) {
        invoke("onRewardVideoReadyBeforeShow", new Class<?>[]{String.class, Object.class, ATAdInfo.class},
                placementId, placementModel, adInfo);
    }

    public static void onRewardVideoPlayStart(ATAdInfo adInfo, String placementId) {
        invoke("onRewardVideoPlayStart", new Class<?>[]{ATAdInfo.class, String.class}, adInfo, placementId);
    }

    public static void onRewardVideoClosed() {
        invoke("onRewardVideoClosed", new Class<?>[]{});
    }

    public static void bindLifecycleFromShowCustomExt(String showCustomExt) {
        invoke("bindLifecycleFromShowCustomExt", new Class<?>[]{String.class}, showCustomExt);
    }
}
