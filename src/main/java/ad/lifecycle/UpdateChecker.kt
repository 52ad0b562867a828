/*
 * Configures an update library once per process, then starts an update request for an activity
 * with a URL, its non-blank extra parameters and a version code.
 */
package ad.lifecycle

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo
import l2.a_2
import m8.i_2
import n8.d

object UpdateChecker {

    /**
     * Volatile so the unlocked check sees the flag set inside the synchronized block.
     */
    @Volatile
    private var initialized = false

    fun checkUpdate(activity: Activity, updateUrl: String, extraParams: Map<String, String>) {
        // `init` runs first, so `checkUpdate` may safely be the first call.
        init(activity.application)
        var req = i_2.h(activity)
            .d(updateUrl)
            .b(false)
        for ((key, value) in extraParams) {
            val v = value.trim()
            // Values are trimmed, and blank ones are dropped rather than sent.
            if (v.isNotEmpty()) {
                req = req.c(key, v)
            }
        }
        req.c("versionCode", u8.i_2.r(activity).toString())
            .update()
    }

    fun init(app: Application) {
        if (initialized) return
        synchronized(this) {
            // The second check inside the lock makes concurrent first calls configure only once.
            // The flag is set only after the chain completes, so if it throws, a later call
            // retries.
            if (initialized) return
            val appContext = app.applicationContext
            i_2.b()
                .a(isDebuggable(app))
                .g(false)
                .f(false)
                .e(false)
                .i("versionCode", u8.i_2.r(appContext))
                .k { invokeCallback(it) }
                .l(true)
                .j(a_2())
                .d(app)
            initialized = true
        }
    }

    private fun invokeCallback(callback: d) {
        callback.a()
    }

    private fun isDebuggable(application: Application): Boolean {
        // Tests the `FLAG_DEBUGGABLE` bit of the application flags.
        return (application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
