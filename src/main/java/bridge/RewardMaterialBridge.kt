package bridge

import ad.material.AdInfoCopier
import ad.material.extract.AdCacheLocator
import ad.material.extract.AdxExtractor
import ad.material.extract.AtMaterialExtractor
import ad.material.extract.BaiduExtractor
import ad.material.extract.GdtReflectExtractor
import ad.material.extract.KuaishouMaterialExtractor
import ad.material.extract.MaterialExtractor
import ad.material.extract.MaterialReflectExtractor
import ad.material.extract.QumengExtractor
import ad.material.extract.TanxMaterialExtractor
import android.util.Log
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.IATThirdPartyMaterial
import com.talrebex.galratix.GalraTixCollector
import com.talrebex.galratix.GalraTixRecord
import ixtedor.hook.IxteDorMaterialHook
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * AnyThink 激励视频素材桥：由 AnyThink Flutter 插件的 HostRewardMaterialHook 按方法名反射调用。
 * 播放开始时从中标渠道的 adapter 读出素材，连同 AnyThink 的广告信息组成一条记录，交给采集器的监听者上传。
 */
object RewardMaterialBridge {

    private const val TAG = "GalraTix-AtReward"

    /** MaterialReflectExtractor takes every network, so it is asked last. */
    private val extractors: List<MaterialExtractor> = listOf(
        QumengExtractor(),
        TanxMaterialExtractor(),
        BaiduExtractor(),
        KuaishouMaterialExtractor(),
        GdtReflectExtractor(),
        MaterialReflectExtractor(),
    )

    /** The reward ad object of each placement, as the plugin hands it on load. */
    private val rewardAds = ConcurrentHashMap<String, Any>()

    /** The lifecycle uuid of the show under way, from its custom ext. */
    @Volatile
    private var lifecycleUuid = ""

    /** The show's custom ext is a JSON object whose `lifecycleUuid` names the show's lifecycle. */
    @JvmStatic
    fun bindLifecycleFromShowCustomExt(showCustomExt: String?) {
        lifecycleUuid = try {
            JSONObject(showCustomExt ?: "").optString("lifecycleUuid").trim()
        } catch (_: Exception) {
            ""
        }
    }

    @JvmStatic
    fun onRewardVideoLoaded(placementId: String?, placementModel: Any?, adInfo: ATAdInfo?) {
        bindRewardAd(placementId, placementModel)
    }

    @JvmStatic
    fun onRewardVideoReadyBeforeShow(placementId: String?, placementModel: Any?, adInfo: ATAdInfo?) {
        bindRewardAd(placementId, placementModel)
    }

    /** Keeps the reward ad for the cache lookup, and registers the mixed-native render on it. */
    private fun bindRewardAd(placementId: String?, rewardAd: Any?) {
        if (placementId == null || rewardAd == null) return
        rewardAds[placementId] = rewardAd
        IxteDorMaterialHook.registerOnRewardVideoAd(rewardAd)
    }

    /**
     * The record is seeded with the ad info, filled from the captured AnyThink material, then by the
     * winning network's ad object, and handed to the collector's listener.
     */
    @JvmStatic
    fun onRewardVideoPlayStart(adInfo: ATAdInfo?, placementId: String?) {
        try {
            val start = System.currentTimeMillis()
            val record = GalraTixRecord()
            record.collectTime = start
            record.lifecycleUuid = lifecycleUuid.ifEmpty { null }
            record.adCodeId = placementId
            AdInfoCopier.copy(adInfo, record)
            val location = AdCacheLocator.findCacheLocation(adInfo, placementId, placementId?.let { rewardAds[it] })
            if (IxteDorMaterialHook.fillRecordFromCache(placementId, AdCacheLocator.safeShowId(adInfo), record)) {
                record.extractSource = "IXTEDOR"
            }
            (location?.baseAd as? IATThirdPartyMaterial)?.let { AtMaterialExtractor.extractFromMaterial(it, record) }
            extractNetworkMaterial(location?.adapter, record)
            record.costMs = System.currentTimeMillis() - start
            Log.i(TAG, "play start placement=$placementId network=${record.networkName} source=${record.extractSource}")
            GalraTixCollector.onMaterialEnriched(record)
        } catch (e: Throwable) {
            Log.w(TAG, "play start failed: ${e.message}")
        }
    }

    /** ADX adapters are read by AdxExtractor; other networks by the first extractor that takes them. */
    private fun extractNetworkMaterial(adapter: Any?, record: GalraTixRecord) {
        if (AdxExtractor.extractAdx(adapter, record)) {
            record.extractSource = "ADX"
            return
        }
        val extractor = extractors.firstOrNull { it.matchesChannel(record.networkFirmId, record.networkName) } ?: return
        if (extractor.extractInto(adapter, record)) {
            record.extractSource = extractor.platform
        }
    }

    @JvmStatic
    fun onRewardVideoClosed() {
        lifecycleUuid = ""
        rewardAds.clear()
    }
}
