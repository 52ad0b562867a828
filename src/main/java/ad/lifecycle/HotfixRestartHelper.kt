/*
 * Restarts the app after a hotfix in overlapping steps. relaunchApp arms a broadcast alarm, starts
 * the launch activity, and after a short delay finishes the task and kills the process. The alarm
 * targets HotfixRestartReceiver as a backup launch. cancelRestartAlarm and startLaunchFromAlarm
 * handle the alarm side; cancelRestartAlarm rebuilds the same PendingIntent through
 * createRestartPendingIntent, so the request code and action must stay identical for the cancel to
 * match the armed alarm.
 */
package ad.lifecycle

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.example.magic_app.HotfixRestartReceiver
import com.example.magic_app.MainActivity
import kotlin.system.exitProcess

/**
 * 热更新后的重启辅助：先启动入口 Activity，随后结束当前进程，并设置闹钟再拉起一次作为兜底。
 */
object HotfixRestartHelper {
    private const val FOLLOW_UP_ALARM_REQUEST_CODE = 0x50485200

    fun relaunchApp(activity: MainActivity) {
        val appContext = activity.applicationContext
        val launchIntent = createLaunchIntent(appContext)
            ?: throw IllegalStateException("无法获取启动 Intent")

        // 先启动入口页，短暂延迟后再 killProcess / System.exit。
        val delayMs = 450L
        val followUpMs = 1_200L

        // The alarm is armed before startActivity and the kill, so it is registered with the
        // system before this process ends.
        scheduleRestartAlarm(appContext)

        Log.i("HotfixRestart", "relaunch: startActivity then kill in ${delayMs}ms, alarm in ${followUpMs}ms")
        try {
            activity.startActivity(launchIntent)
        } catch (e: Exception) {
            Log.w("HotfixRestart", "activity.startActivity failed, fallback to applicationContext", e)
            appContext.startActivity(launchIntent)
        }

        // The main-looper delay gives startActivity time to hand off before exitApp ends this
        // process.
        Handler(Looper.getMainLooper()).postDelayed({
            exitApp(activity)
        }, delayMs)
    }

    fun createLaunchIntent(ctx: Context): Intent? {
        return (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ?: Intent(ctx, MainActivity::class.java)).apply {
            // NEW_TASK allows starting from a non-activity context such as the alarm path; with
            // CLEAR_TASK, any existing task is cleared so the entry activity starts fresh.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
    }

    fun scheduleRestartAlarm(context: Context) {
        val restartPendingIntent = createRestartPendingIntent(context) ?: return

        // 备用：稍后再拉起一次，延迟须落在进程 kill 之后。
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Wall-clock time matches RTC_WAKEUP; 1200 ms lands after the 450 ms kill delay used by
        // relaunchApp.
        val triggerAt = System.currentTimeMillis() + 1_200L
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, exact alarms need permission; without it, the inexact
                // variant is used and may fire later.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        restartPendingIntent
                    )
                } else {
                    alarmManager.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        restartPendingIntent
                    )
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    restartPendingIntent
                )
            }
        } catch (e: SecurityException) {
            // Some devices still throw for exact alarms, so the inexact call is retried here.
            Log.w("HotfixRestart", "exact alarm denied, fallback setAndAllowWhileIdle", e)
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                restartPendingIntent
            )
        }
    }

    fun createRestartPendingIntent(context: Context): PendingIntent? {
        val restartIntent = Intent(context, HotfixRestartReceiver::class.java).apply {
            action = "com.example.magic_app.action.HOTFIX_RESTART"
        }
        // FLAG_UPDATE_CURRENT reuses a matching pending intent with this request code, and
        // FLAG_IMMUTABLE satisfies Android 12's rule that mutability be declared.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, FOLLOW_UP_ALARM_REQUEST_CODE, restartIntent, flags)
    }

    fun cancelRestartAlarm(ctx: Context) {
        // AlarmManager.cancel matches by request code, action and component, so this rebuilt
        // intent cancels the one armed by scheduleRestartAlarm.
        val restartPendingIntent = createRestartPendingIntent(ctx) ?: return
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(restartPendingIntent)
    }

    fun startLaunchFromAlarm(ctx: Context) {
        val launchIntent = createLaunchIntent(ctx) ?: return
        Log.i("HotfixRestart", "alarm receiver: starting launch intent")
        ctx.startActivity(launchIntent)
    }

    private fun exitApp(activity: MainActivity) {
        try {
            // A failure here is only logged, so the process kill below still runs.
            activity.finishAffinity()
        } catch (e: Exception) {
            Log.w("HotfixRestart", "finishAffinity: ${e.message}")
        }
        Process.killProcess(Process.myPid())
        // Acts as a second exit step in case the process is still running after killProcess.
        exitProcess(0)
    }
}
