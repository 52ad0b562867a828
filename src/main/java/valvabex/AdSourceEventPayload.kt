/*
 * Holds one ad-source event as nullable fields, all defaulting to null; the first four are fixed
 * at construction, the rest stay mutable.
 */
package valvabex

data class AdSourceEventPayload(
    val lifecycleUuid: String? = null,
    val adCodeId: String? = null,
    val eventType: String? = null,
    val eventTimestamp: Long? = null,
    val takuPlacementId: String? = null,
    var networkName: String? = null,
    var networkPlacementId: String? = null,
    var adSourceId: String? = null,
    var ecpm: String? = null,
    var errorCode: String? = null,
    var errorMessage: String? = null,
    var adInfoJson: String? = null
)
