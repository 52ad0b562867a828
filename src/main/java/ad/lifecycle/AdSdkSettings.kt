package ad.lifecycle

import com.baidu.mobads.sdk.api.MobadsPermissionSettings
import com.example.magic_app.DiagnosticLog
import com.kwad.sdk.api.KsCustomController

/**
 * 广告 SDK 的隐私设置：不让 SDK 读取已安装应用列表（与 [PackageMonitorGuard] 拦截安装/卸载监听一致）。
 */
object AdSdkSettings {

    /** Called before KsAdSDK.init; the setting itself travels in [ksCustomController]. */
    fun prepareKsInit() {
        DiagnosticLog.logInfo("AdSdkSettings", "ks init: installed package list off")
    }

    fun onBaiduInitialized() {
        MobadsPermissionSettings.setPermissionAppList(false)
        DiagnosticLog.logInfo("AdSdkSettings", "baidu: installed package list off")
    }

    fun ksCustomController(): KsCustomController = object : KsCustomController() {
        override fun canReadInstalledPackages(): Boolean = false
    }
}
