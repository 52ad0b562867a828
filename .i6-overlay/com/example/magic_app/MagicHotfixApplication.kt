package com.example.magic_app

import ad.lifecycle.HotfixRestartHelper
import ad.lifecycle.PackageMonitorGuard
import android.app.Application
import galratix.collect.GalraTixInstaller
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import java.io.File

/**
 * 应用入口：记录热更新引导状态与找到的热更新库路径，取消上一进程留下的重启兜底闹钟，
 * 并把应用安装/卸载监听的注册交给 [PackageMonitorGuard]。
 */
class MagicHotfixApplication : Application() {
    companion object {
        /** 热更新引导状态：未开始、已找到热更新库、或未找到（使用内置库）。 */
        @JvmStatic
        var status: String = "not_started"
            private set

        /** 找到的热更新库路径，没有时为 null。 */
        @JvmStatic
        var soPath: String? = null
            private set

        const val HOTFIX_DIR = "hotfix"
        const val HOTFIX_LIB = "libapp.so"
    }

    override fun onCreate() {
        super.onCreate()
        val lib = File(File(filesDir, HOTFIX_DIR), HOTFIX_LIB)
        if (lib.isFile) {
            soPath = lib.absolutePath
            status = "hotfix_found"
        } else {
            soPath = null
            status = "builtin"
        }
        // This process is the relaunch, so the follow-up alarm of the previous one is not needed.
        HotfixRestartHelper.cancelRestartAlarm(this)
        GalraTixInstaller.install(this)
    }

    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
        if (PackageMonitorGuard.hasPackageAction(filter)) return PackageMonitorGuard.register(receiver, filter)
        return super.registerReceiver(receiver, filter)
    }

    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        if (PackageMonitorGuard.hasPackageAction(filter)) return PackageMonitorGuard.register(receiver, filter)
        return super.registerReceiver(receiver, filter, flags)
    }

    override fun unregisterReceiver(receiver: BroadcastReceiver?) {
        if (!PackageMonitorGuard.unregister(receiver)) super.unregisterReceiver(receiver)
    }
}
