/*
 * Builds an AdSourceEventPayload from either a load-info or an eCPM object, stamping the current
 * time and copying adCodeId into both adCodeId and takuPlacementId. Each read of the info object
 * runs in its own runCatching, so a getter that throws leaves only that field unset. A null info
 * yields a payload with just the common fields.
 */
package valvabex

import mediation.MediationAdLoadInfo
import mediation.MediationEcpm

/** 从穿山甲 SDK 的加载/ECPM 信息构造 AdSourceEventPayload。 */
object AdSourceEventFactory {

    /**
     * 根据 [MediationAdLoadInfo]（非 [MediationEcpm]）构造事件。
     */
    fun newLoadInfoEvent(
        lifecycleUuid: String?,
        adCodeId: String?,
        eventType: String,
        info: MediationAdLoadInfo?
    ): AdSourceEventPayload {
        val now = System.currentTimeMillis()
        val payload = AdSourceEventPayload(
            lifecycleUuid = lifecycleUuid,
            adCodeId = adCodeId,
            eventType = eventType,
            eventTimestamp = now,
            takuPlacementId = adCodeId
        )
        info?.let {
            runCatching { payload.networkName = it.adnName }
            runCatching { payload.networkPlacementId = it.mediationRit }
            runCatching { payload.adSourceId = it.adType }
            runCatching {
                // An errCode of 0 counts as no error and leaves errorCode unset; a code of 5
                // becomes "5".
                val code = it.errCode
                if (code != 0) payload.errorCode = code.toString()
            }
            runCatching {
                val msg = it.errMsg
                if (!msg.isNullOrEmpty()) payload.errorMessage = msg
            }
            runCatching {
                // adInfoJson holds a brace-wrapped text summary of the five fields, read again
                // from the getters.
                payload.adInfoJson =
                    "MediationAdLoadInfo{adnName=${it.adnName}, mediationRit=${it.mediationRit}, " +
                        "adType=${it.adType}, errCode=${it.errCode}, errMsg=${it.errMsg}}"
            }
        }
        return payload
    }

    fun newEcpmEvent(
        lifecycleUuid: String?,
        adCodeId: String?,
        eventType: String,
        info: MediationEcpm?
    ): AdSourceEventPayload {
        val now = System.currentTimeMillis()
        val payload = AdSourceEventPayload(
            lifecycleUuid = lifecycleUuid,
            adCodeId = adCodeId,
            eventType = eventType,
            eventTimestamp = now,
            takuPlacementId = adCodeId
        )
        info?.let {
            runCatching { payload.networkName = it.sdkName }
            runCatching { payload.networkPlacementId = it.slotId }
            runCatching {
                val ecpm = it.ecpm
                // Null or empty eCPM and error strings are not written.
                if (!ecpm.isNullOrEmpty()) payload.ecpm = ecpm
            }
            runCatching {
                val err = it.errorMsg
                if (!err.isNullOrEmpty()) payload.errorMessage = err
            }
            // Here adInfoJson is the info object's own toString form.
            runCatching { payload.adInfoJson = it.toString() }
        }
        return payload
    }
}
