/*
 * Relaunches the entry Activity when the hotfix restart alarm fires, by way of
 * HotfixRestartHelper.
 */
package com.example.magic_app

import ad.lifecycle.HotfixRestartHelper
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 热更新重启兜底闹钟的接收者：再拉起一次入口 Activity。 */
class HotfixRestartReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action that reaches this receiver is ignored.
        if (intent.action == "com.example.magic_app.action.HOTFIX_RESTART") {
            HotfixRestartHelper.startLaunchFromAlarm(context)
        }
    }
}
