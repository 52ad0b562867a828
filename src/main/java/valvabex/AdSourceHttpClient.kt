/*
 * Serializes a batch of events into one JSON object and posts it to a fixed batch-create path. The
 * root carries the lifecycle uuid, an optional adCodeId and an events array. Each event reuses the
 * batch uuid and adCodeId when its own value is null, and null or blank string fields are omitted.
 */
package valvabex

import android.content.Context
import android.util.Log
import galratix.collect.GalraTixHttpPoster
import org.json.JSONArray
import org.json.JSONObject

/** 将 AdSourceEventPayload 列表批量 POST 上报。 */
object AdSourceHttpClient {

    fun buildBatchJson(
        lifecycleUuid: String,
        adCodeId: String?,
        events: List<AdSourceEventPayload>
    ): String {
        val root = JSONObject()
        root.put("lifecycleUuid", lifecycleUuid)
        if (!adCodeId.isNullOrBlank()) {
            root.put("adCodeId", adCodeId)
        }
        val array = JSONArray()
        for (event in events) {
            val eventJson = JSONObject()
            putIfPresent(eventJson, "lifecycleUuid", event.lifecycleUuid ?: lifecycleUuid)
            // The fallback applies only to null: an event adCodeId of "" does not take the batch
            // value, and putIfPresent then omits the key.
            putIfPresent(eventJson, "adCodeId", event.adCodeId ?: adCodeId)
            putIfPresent(eventJson, "eventType", event.eventType)
            // The timestamp is written as a number whenever it is non-null.
            event.eventTimestamp?.let { eventJson.put("eventTimestamp", it) }
            putIfPresent(eventJson, "takuPlacementId", event.takuPlacementId)
            putIfPresent(eventJson, "networkName", event.networkName)
            putIfPresent(eventJson, "networkPlacementId", event.networkPlacementId)
            putIfPresent(eventJson, "adSourceId", event.adSourceId)
            putIfPresent(eventJson, "ecpm", event.ecpm)
            putIfPresent(eventJson, "errorCode", event.errorCode)
            putIfPresent(eventJson, "errorMessage", event.errorMessage)
            putIfPresent(eventJson, "adInfoJson", event.adInfoJson)
            array.put(eventJson)
        }
        root.put("events", array)
        return root.toString()
    }

    fun postBatch(
        context: Context,
        lifecycleUuid: String,
        adCodeId: String?,
        events: List<AdSourceEventPayload>
    ): Boolean {
        // An empty batch is reported as a failure without sending a request. The collector's flush
        // returns before posting when it has no events.
        if (events.isEmpty()) {
            Log.w("AdSource-Http", "postBatch skip empty uuid=$lifecycleUuid")
            return false
        }
        val json = buildBatchJson(lifecycleUuid, adCodeId, events)
        // The poster's Boolean result is logged and returned unchanged; false makes the collector
        // rebuffer the events.
        val ok = GalraTixHttpPoster.postJson(
            context,
            json,
            "/wealth/ad/source-event-log/batch-create"
        )
        Log.i("AdSource-Http", "postBatch uuid=$lifecycleUuid count=${events.size} ok=$ok")
        return ok
    }

    private fun putIfPresent(obj: JSONObject, key: String, value: String?) {
        if (!value.isNullOrBlank()) {
            obj.put(key, value)
        }
    }
}
