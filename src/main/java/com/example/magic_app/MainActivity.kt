/*
 * Joins native code to the Flutter engine. It adds the overlay plugin and attaches the CSJ/GroMore
 * and rewarded-ad bridges, each to one method channel and one event channel. It also serves the
 * magic_app/native method channel, dispatching on the method name; any name not listed is answered
 * as not implemented.
 */
package com.example.magic_app

import ad.lifecycle.AdCacheCleaner
import ad.lifecycle.ChannelResolver
import ad.lifecycle.CsjGromoreBridge
import ad.lifecycle.DeviceSecurityInfo
import ad.lifecycle.HotfixRestartHelper
import ad.lifecycle.RewardedAdBridge
import ad.lifecycle.UpdateChecker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import syberia.SybeRiaOverlayPlugin

/** 入口 Activity：把各原生通道与插件接到 Flutter 引擎上。 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(SybeRiaOverlayPlugin())
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The bridges receive a lambda over a weak reference. They can reach the Activity while it
        // lives without keeping it alive, and once it is collected the lambda returns null.
        val activityRef = WeakReference(this)
        CsjGromoreBridge.attach(this, MethodChannel(messenger, "magic_app/csj"), EventChannel(messenger, "magic_app/csj_events")) {
            activityRef.get()
        }
        RewardedAdBridge.attach(this, MethodChannel(messenger, "magic_app/adn"), EventChannel(messenger, "magic_app/adn_events")) {
            activityRef.get()
        }
        MethodChannel(messenger, "magic_app/native").setMethodCallHandler { call, result ->
            when (call.method) {
                "getSecurityReport" -> result.success(DeviceSecurityInfo.buildSecurityReport(this))
                "drainLogs" -> result.success(DiagnosticLog.drainEntries())
                "getDiagnosticSnapshot" -> result.success(DiagnosticLog.buildSnapshot(this))
                "getChannel" -> result.success(ChannelResolver.resolveChannel(this))
                "measureAdCache" -> result.success(AdCacheCleaner.measure(this))
                "cleanAdCache" -> result.success(AdCacheCleaner.clean(this))
                "checkUpdate" -> {
                    // A missing url becomes an empty string and missing params an empty map. Dart
                    // gets a null reply as soon as checkUpdate returns.
                    UpdateChecker.checkUpdate(this, call.argument<String>("url") ?: "", call.argument<Map<String, String>>("params") ?: emptyMap())
                    result.success(null)
                }
                "relaunchApp" -> {
                    // An exception from the relaunch is sent to Dart as a RELAUNCH error with its
                    // message, so it does not escape the handler.
                    try {
                        HotfixRestartHelper.relaunchApp(this)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("RELAUNCH", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }
}
