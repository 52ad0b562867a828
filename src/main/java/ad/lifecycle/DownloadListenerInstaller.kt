/*
 * Attaches a dynamic proxy implementing `w_2` to a `k0_2` ad object through a reflectively found
 * one-argument `setDownloadListener`. The proxy then turns its callbacks into `AdLifecycleLogger`
 * reports tagged with a lifecycle uuid. `activeUuids`, shared by all proxies, lets the start
 * report fire once per uuid until a finished, failed or installed callback clears it. Failures
 * from lookup through callback are logged and swallowed, so the ad object's own flow continues.
 */
package ad.lifecycle

import android.content.Context
import android.util.Log
import com.bytedance.sdk.openadsdk.k0_2
import com.bytedance.sdk.openadsdk.w_2
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap

/**
 * 通过反射向穿山甲广告对象注入 w_2 下载监听代理。
 */
object DownloadListenerInstaller {
    private const val TAG = "CsjDownloadListener"
    /**
     * Holds trimmed uuids whose start has been reported. The concurrent set makes add and remove
     * atomic from any callback thread.
     */
    private val activeUuids: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    fun install(adInfo: k0_2?, context: Context?, lifecycleUuid: String) {
        if (adInfo == null || context == null) return
        // The trimmed uuid goes into the proxy, while the success log prints the untrimmed
        // argument.
        val uuid = lifecycleUuid.trim()
        if (uuid.isEmpty()) return

        try {
            // The proxy uses `w_2`'s own class loader so its interface resolves to the same class
            // the setter expects.
            val loader = w_2::class.java.classLoader
            val listener = Proxy.newProxyInstance(
                loader,
                arrayOf(w_2::class.java),
                DownloadListenerProxy(context.applicationContext, uuid)
            )
            // `methods` includes inherited public methods. The match is by name and arity only, so
            // a parameter type that rejects the proxy makes `invoke` throw, which is caught below.
            val method = adInfo.javaClass.methods.firstOrNull {
                it.name == "setDownloadListener" && it.parameterTypes.size == 1
            }
            if (method == null) {
                Log.i(TAG, "setDownloadListener not found")
                return
            }
            method.invoke(adInfo, listener)
            Log.i(TAG, "installed uuid=$lifecycleUuid")
        } catch (t: Throwable) {
            Log.w(TAG, "install skip: ${t.message}")
        }
    }

    private class DownloadListenerProxy(
        private val context: Context,
        private val lifecycleUuid: String
    ) : InvocationHandler {

        /**
         * `Object` methods are answered directly because the proxy routes them here too. Returning
         * null for `hashCode` would throw when unboxed to `int`.
         */
        override fun invoke(proxy: Any?, method: Method?, args: Array<Any?>?): Any? {
            val name = method?.name ?: return null
            when (name) {
                "toString" -> return "CsjDownloadListenerProxy($lifecycleUuid)"
                "hashCode" -> return System.identityHashCode(proxy)
                "equals" -> return proxy === args?.getOrNull(0)
            }
            // Keeps a reporting exception from propagating into the caller of the listener
            // callback.
            runCatching {
                when (name) {
                    "onDownloadActive" -> {
                        // `add` is true only when the uuid is absent, so repeated active callbacks
                        // report once. Arguments are read by position: index 0 as a long, 2 and 3
                        // as strings.
                        if (activeUuids.add(lifecycleUuid)) {
                            AdLifecycleLogger.reportDownloadStart(
                                context,
                                lifecycleUuid,
                                args.getLong(0),
                                args?.getString(2),
                                args?.getString(3)
                            )
                        }
                    }
                    "onDownloadPaused" -> {
                        // Pausing leaves the uuid in `activeUuids`, so a later active callback
                        // does not report a second start.
                        AdLifecycleLogger.reportDownloadPaused(
                            context,
                            lifecycleUuid,
                            args.getLong(0),
                            args.getLong(1),
                            args?.getString(2),
                            args?.getString(3)
                        )
                    }
                    "onDownloadFinished" -> {
                        // Cleared before reporting, so a new download under the same uuid reports
                        // its start again.
                        activeUuids.remove(lifecycleUuid)
                        AdLifecycleLogger.reportDownloadComplete(
                            context,
                            lifecycleUuid,
                            args.getLong(0),
                            args?.getString(1),
                            args?.getString(2)
                        )
                    }
                    "onDownloadFailed" -> {
                        activeUuids.remove(lifecycleUuid)
                        AdLifecycleLogger.reportDownloadFailed(
                            context,
                            lifecycleUuid,
                            args.getLong(0),
                            args.getLong(1),
                            args?.getString(2),
                            args?.getString(3)
                        )
                    }
                    "onInstalled" -> {
                        activeUuids.remove(lifecycleUuid)
                        AdLifecycleLogger.reportInstalled(
                            context,
                            lifecycleUuid,
                            args?.getString(0),
                            args?.getString(1)
                        )
                    }
                }
            }.onFailure { t ->
                Log.w(TAG, "callback $name error: ${t.message}")
            }
            // Null is returned for every listener callback, which suits void methods.
            return null
        }

        /**
         * A missing or non-numeric argument, including a null array, yields 0.
         */
        private fun Array<Any?>?.getLong(index: Int): Long {
            val value = this?.getOrNull(index)
            return if (value is Number) value.toLong() else 0L
        }

        /**
         * A missing index yields null; any other value is stringified.
         */
        private fun Array<Any?>.getString(index: Int): String? = getOrNull(index)?.toString()
    }
}
