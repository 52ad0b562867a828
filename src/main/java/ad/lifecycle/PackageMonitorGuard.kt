/*
 * Stands in for receiver registration of package install, removal and change broadcasts.
 * `hasPackageAction` decides whether a filter qualifies. `register` records the receiver and logs
 * its class and actions without registering it. `unregister` reports whether the receiver had been
 * recorded.
 */
package ad.lifecycle

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import com.example.magic_app.DiagnosticLog
import java.util.Collections
import java.util.WeakHashMap

/** 检测并拦截应用安装/卸载监听注册 */
object PackageMonitorGuard {
    private val packageActions = setOf(
        Intent.ACTION_PACKAGE_ADDED,
        Intent.ACTION_PACKAGE_REMOVED,
        Intent.ACTION_PACKAGE_REPLACED,
        Intent.ACTION_PACKAGE_CHANGED,
        Intent.ACTION_PACKAGE_FULLY_REMOVED,
        Intent.ACTION_PACKAGE_DATA_CLEARED,
        "android.intent.action.PACKAGE_FIRST_LAUNCH",
        Intent.ACTION_PACKAGE_RESTARTED,
        Intent.ACTION_PACKAGES_SUSPENDED,
        Intent.ACTION_PACKAGES_UNSUSPENDED,
        "android.intent.action.MY_PACKAGE_REPLACED",
        "android.intent.action.UID_REMOVED",
        "android.intent.action.PACKAGE_INSTALL",
        "android.intent.action.PACKAGE_NEEDS_VERIFICATION",
        "android.intent.action.PACKAGE_VERIFIED"
    )

    /**
     * Weak keys let recorded receivers be garbage collected; the synchronized wrapper makes add
     * and remove thread-safe.
     */
    private val registeredReceivers = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<BroadcastReceiver, Boolean>()))

    /** 不执行真实注册，仅记录被拦截的监听并返回 null */
    fun register(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        receiver?.let { registeredReceivers.add(it) }
        // A null filter yields an empty action list, logged as "[]".
        val actions = (0 until (filter?.countActions() ?: 0)).mapNotNull { index ->
            filter?.getAction(index)
        }.joinToString(",")
        DiagnosticLog.logInfo(
            "PackageMonitorGuard",
            "已拦截应用安装/卸载监听 by=${receiver?.javaClass?.name} actions=[$actions]"
        )
        // Null is also what `registerReceiver` returns when no sticky broadcast matches.
        return null
    }

    fun unregister(receiver: BroadcastReceiver?): Boolean {
        if (receiver == null) return false
        // False for receivers never recorded, already removed or already collected.
        return registeredReceivers.remove(receiver)
    }

    fun hasPackageAction(filter: IntentFilter?): Boolean {
        if (filter == null) return false
        // True if any single action is in `packageActions`; a filter with no actions gives false.
        return (0 until filter.countActions()).any { index ->
            packageActions.contains(filter.getAction(index))
        }
    }
}
