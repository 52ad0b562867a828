package ad.lifecycle

import org.json.JSONObject

/**
 * GroMore 聚合配置：prepare 在 SDK 配置前备好本地配置，build 交给 TTAdConfig。
 */
object MediationConfig {

    private var localConfig: JSONObject? = null

    /** Prepared once. An empty local config leaves the waterfall to GroMore's own server config. */
    fun prepare() {
        if (localConfig == null) localConfig = JSONObject()
    }

    fun build(): JSONObject = localConfig ?: JSONObject()
}
