package ad.lifecycle

/**
 * 各广告桥 getBridgeInfo 的公共部分；各桥再加上自己的 bridge 名与 supportedMethods。
 */
object BridgeInfo {
    fun base(): Map<String, Any?> = mapOf("bridgeVersion" to "1")
}
