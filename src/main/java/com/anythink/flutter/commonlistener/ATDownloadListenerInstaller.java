/*
 * Attaches a reflection-built ATAppDownloadListener proxy to an ad placement object so that its
 * download callbacks reach Flutter. install() runs only for the CN SDK, finds a setter with
 * findSetter and passes it the proxy. Each later callback goes to DownloadInvocationHandler, which
 * maps the method name to an action string, reads numbers and names from positional arguments and
 * forwards them with the placement id to ATFlutterEventManager. Failures in installing and in
 * callbacks are caught and only logged.
 */
package com.anythink.flutter.commonlistener;

import com.anythink.china.api.ATAppDownloadListener;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.flutter.ATFlutterEventManager;
import com.anythink.flutter.utils.MsgTools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 国内包专用：通过反射为广告位对象注册 ATAppDownloadListener 代理，
 * 由 InvocationHandler 把下载回调转发给 Flutter。
 */
public final class ATDownloadListenerInstaller {

    private ATDownloadListenerInstaller() {
    }

    /**
     * 给广告位对象注册下载回调转发。
     *
     * @param placementObject 广告位对象
     * @param placementId     广告位 id（用于回调与日志）
     */
    public static void install(final Object placementObject, final String placementId) {
        try {
            // Null input returns before any log line is written, as does a non-CN SDK below.
            if (placementObject == null || placementId == null) {
                return;
            }
            if (!ATSDK.isCnSDK()) {
                return;
            }
            Class<?> listenerInterface = ATAppDownloadListener.class;
            // Every call on the proxy, toString, hashCode and equals included, goes to a handler
            // bound to this placement id.
            Object proxyListener = Proxy.newProxyInstance(
                    listenerInterface.getClassLoader(),
                    new Class<?>[]{listenerInterface},
                    new DownloadInvocationHandler(placementId));
            Method setter = findSetter(placementObject.getClass(), listenerInterface);
            if (setter == null) {
                MsgTools.printMsg("download listener setter not found placement=" + placementId);
                return;
            }
            // If only the fallback setter matched and its parameter type rejects the proxy, invoke
            // throws and the catch below logs a skip.
            setter.invoke(placementObject, proxyListener);
            MsgTools.printMsg("download listener installed placement=" + placementId);
        } catch (Throwable e) {
            MsgTools.printMsg("download listener install skip placement=" + placementId + ", " + e.getMessage());
        }
    }

    /**
     * Scans public methods, inherited ones included, in two passes: first for a one-parameter
     * setAdDownloadListener whose parameter type accepts the listener interface, then for any
     * one-parameter method of that name. Null means neither pass matched.
     */
    private static Method findSetter(Class<?> placementClass, Class<?> listenerInterface) {
        for (Method m : placementClass.getMethods()) {
            if (!"setAdDownloadListener".equals(m.getName())) {
                continue;
            }
            Class<?>[] paramTypes = m.getParameterTypes();
            if (paramTypes.length == 1 && paramTypes[0].isAssignableFrom(listenerInterface)) {
                return m;
            }
        }
        for (Method m : placementClass.getMethods()) {
            if (!"setAdDownloadListener".equals(m.getName())) {
                continue;
            }
            if (m.getParameterTypes().length == 1) {
                return m;
            }
        }
        return null;
    }

    public static final class DownloadInvocationHandler implements InvocationHandler {
        private final String placementId;

        private DownloadInvocationHandler(String placementId) {
            this.placementId = placementId;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            try {
                String name = method.getName();
                // Object methods are answered locally, with identity equality and identity hash,
                // so nothing is forwarded to Flutter.
                if ("toString".equals(name)) {
                    return "ATDownloadListenerProxy(" + placementId + ")";
                }
                if ("hashCode".equals(name)) {
                    return System.identityHashCode(proxy);
                }
                if ("equals".equals(name)) {
                    return proxy == (args == null ? null : args[0]);
                }
                // Callbacks without a leading ATAdInfo argument are dropped without a message.
                if (args == null || args.length == 0) {
                    return null;
                }
                Object adInfo = args[0];
                if (!(adInfo instanceof ATAdInfo)) {
                    return null;
                }
                ATAdInfo info = (ATAdInfo) adInfo;
                // Argument positions differ by callback. Most carry numbers at 1 and 2 and strings
                // at 3 and 4; onDownloadFinish has one number, then strings at 2 and 3;
                // onInstalled has only strings. So onDownloadFinish(info, 1024L, "a.apk", "App")
                // sends 1024, -1, a.apk, App.
                switch (name) {
                    case "onDownloadStart":
                        send("downloadStart", info,
                                longArg(args, 1), longArg(args, 2),
                                strArg(args, 3), strArg(args, 4));
                        return null;
                    case "onDownloadUpdate":
                        send("downloadUpdate", info,
                                longArg(args, 1), longArg(args, 2),
                                strArg(args, 3), strArg(args, 4));
                        return null;
                    case "onDownloadPause":
                        send("downloadPause", info,
                                longArg(args, 1), longArg(args, 2),
                                strArg(args, 3), strArg(args, 4));
                        return null;
                    case "onDownloadFinish":
                        send("downloadFinished", info,
                                longArg(args, 1), -1,
                                strArg(args, 2), strArg(args, 3));
                        return null;
                    case "onDownloadFail":
                        send("downloadFailed", info,
                                longArg(args, 1), longArg(args, 2),
                                strArg(args, 3), strArg(args, 4));
                        return null;
                    case "onInstalled":
                        send("downloadInstalled", info, -1, -1, strArg(args, 1), strArg(args, 2));
                        return null;
                    default:
                        return null;
                }
            } catch (Throwable ex) {
                MsgTools.printMsg("download listener callback error: " + ex.getMessage());
                return null;
            }
        }

        private void send(String action, ATAdInfo adInfo,
                          long totalBytes, long downloadBytes,
                          String fileName, String appName) {
            MsgTools.printMsg("download callback " + action + " placement=" + placementId);
            // The ad info reaches Flutter only as its toString() text.
            ATFlutterEventManager.getInstance().sendDownloadMsgToFlutter(
                    "DownloadCall",
                    action,
                    placementId,
                    adInfo != null ? adInfo.toString() : null,
                    totalBytes,
                    downloadBytes,
                    fileName,
                    appName);
        }

        /**
         * A missing position or a non-numeric value gives -1, the same value sent for numbers a
         * callback lacks. An Integer 5 gives 5.
         */
        private static long longArg(Object[] args, int index) {
            if (args == null || index >= args.length) {
                return -1;
            }
            Object o = args[index];
            if (o instanceof Number) {
                return ((Number) o).longValue();
            }
            return -1;
        }

        /**
         * Returns null for a missing position or a null value; other objects are converted with
         * String.valueOf.
         */
        private static String strArg(Object[] args, int index) {
            if (args == null || index >= args.length || args[index] == null) {
                return null;
            }
            return String.valueOf(args[index]);
        }
    }
}
