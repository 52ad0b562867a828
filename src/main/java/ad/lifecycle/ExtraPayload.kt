/*
 * Reads the "extra" map argument from a Flutter `MethodCall` and can flatten it into a JSON string
 * stored under "extraJson" in an outgoing payload.
 */
package ad.lifecycle

import io.flutter.plugin.common.MethodCall
import org.json.JSONObject

object ExtraPayload {
    fun getExtra(call: MethodCall): Map<*, *>? {
        return call.argument("extra")
    }

    /** 将 extra 序列化为 JSON 字符串，以 extraJson 字段写入 payload。 */
    fun appendExtraJson(payload: MutableMap<String, Any?>, extra: Map<*, *>?) {
        // A null or empty map leaves the payload untouched.
        if (extra.isNullOrEmpty()) return
        try {
            val json = JSONObject()
            for ((k, v) in extra) {
                // A non-String key throws, the catch swallows it, and no "extraJson" is written,
                // since the payload is set only after the loop.
                val key = k as String
                // Null values are omitted, `Float` is widened to double, and other types, nested
                // maps included, become `toString` text.
                when (v) {
                    null -> {}
                    is Boolean -> json.put(key, v)
                    is Int -> json.put(key, v)
                    is Long -> json.put(key, v)
                    is Double -> json.put(key, v)
                    is Float -> json.put(key, v.toDouble())
                    else -> json.put(key, v.toString())
                }
            }
            if (json.length() > 0) {
                payload["extraJson"] = json.toString()
            }
        } catch (_: Exception) { }
    }
}
