/*
 * Buffers ad events per lifecycle uuid and uploads each buffer as one batch. addEvent appends to
 * the uuid's list and records its ad code id and last update time. flush drains the list, settles
 * an ad code id and posts it on a single daemon thread, putting the events back if the post fails
 * or throws. flushingUuids admits one flush per uuid at a time. Every addEvent and flush first
 * evicts buffers idle for ten minutes or more, discarding their events.
 */
package valvabex

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 广告事件日志收集器。每个 lifecycleUuid 维护本次广告一生的事件缓冲。
 */
object AdSourceEventCollector {

    private const val TAG = "AdSourceEventCollector"
    private val uploadExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "AdSource-Upload").apply { isDaemon = true }
    }

    /** key = lifecycleUuid */
    private val eventsByUuid =
        ConcurrentHashMap<String, CopyOnWriteArrayList<AdSourceEventPayload>>()

    /** 防止并发 flush 同一 uuid 导致重复上传 */
    private val flushingUuids = ConcurrentHashMap<String, AtomicBoolean>()

    /** 每个 uuid 的最后更新时间，用于清理未闭合的孤儿条目 */
    private val lastUpdatedMillis = ConcurrentHashMap<String, Long>()

    /** 每个 uuid 对应的广告代码 ID，flush 时从缓存取用 */
    private val adCodeIds = ConcurrentHashMap<String, String>()

    /** 孤儿条目最大存活时间：10 分钟 */
    private const val STALE_THRESHOLD_MS = 10 * 60_000L

    /**
     * Null events and null or blank uuids are dropped. A blank adCodeId keeps whatever id was
     * cached earlier for the uuid.
     */
    fun addEvent(lifecycleUuid: String?, adCodeId: String?, event: AdSourceEventPayload?) {
        if (event == null || lifecycleUuid.isNullOrBlank()) return
        evictStaleEntries()
        lastUpdatedMillis[lifecycleUuid] = System.currentTimeMillis()
        if (!adCodeId.isNullOrBlank()) {
            adCodeIds[lifecycleUuid] = adCodeId
        }
        // compute adds under the map's lock for this uuid, so two concurrent first events land in
        // the same list and no event lands in a list that drainEvents has already removed.
        eventsByUuid.compute(lifecycleUuid) { _, list -> (list ?: CopyOnWriteArrayList()).apply { add(event) } }
    }

    /**
     * Removes the uuid's buffer and timestamp and returns a copy, or an empty list if nothing is
     * buffered. The cached ad code id is left for the caller to clear.
     */
    fun drainEvents(lifecycleUuid: String): List<AdSourceEventPayload> {
        lastUpdatedMillis.remove(lifecycleUuid)
        val list = eventsByUuid.remove(lifecycleUuid) ?: return emptyList()
        return ArrayList(list)
    }

    /** 清理超过 [STALE_THRESHOLD_MS] 未活跃的孤儿条目 */
    private fun evictStaleEntries() {
        val now = System.currentTimeMillis()
        // An entry is stale once its age reaches the threshold: last update at 0 ms and now at
        // 600000 ms gives 600000 >= 600000, so it is evicted.
        val staleKeys = lastUpdatedMillis.entries
            .filter { (_, ts) -> now - ts >= STALE_THRESHOLD_MS }
            .map { it.key }
        for (uuid in staleKeys) {
            lastUpdatedMillis.remove(uuid)
            // Claims the same flag that flush uses, so a uuid mid-flush is not drained here.
            // Drained events are discarded; only their count is logged.
            val flushing = flushingUuids.computeIfAbsent(uuid) { AtomicBoolean(false) }
            if (flushing.compareAndSet(false, true)) {
                val remaining = drainEvents(uuid)
                flushingUuids.remove(uuid)
                adCodeIds.remove(uuid)
                if (remaining.isNotEmpty()) {
                    Log.d(TAG, "evict stale uuid=$uuid count=${remaining.size}")
                }
            }
        }
    }

    /**
     * 按 lifecycleUuid 批量上报并清空缓冲。
     *
     * @param context 用于上报
     * @param lifecycleUuid 广告一生 uuid
     * @param adCodeId 广告代码 ID；为空时依次取缓存值和事件中的值
     */
    fun flush(context: Context, lifecycleUuid: String?, adCodeId: String?) {
        if (lifecycleUuid.isNullOrBlank()) return
        evictStaleEntries()
        val flushing = flushingUuids.computeIfAbsent(lifecycleUuid) { AtomicBoolean(false) }
        // Another flush of this uuid is in progress. Events added since its drain stay buffered
        // for a later flush.
        if (!flushing.compareAndSet(false, true)) return
        val events = drainEvents(lifecycleUuid)
        // The flag is released by removing its entry, so the next flush starts with a fresh false
        // flag.
        if (events.isEmpty()) {
            adCodeIds.remove(lifecycleUuid)
            flushingUuids.remove(lifecycleUuid)
            return
        }
        // Takes the argument if non-blank, else the cached id, else the first non-blank id among
        // the events. For example, a blank argument, no cache and events with ids null and B give
        // B. The cache is cleared on every path.
        var resolvedAdCodeId = adCodeId
            ?.takeIf { it.isNotBlank() }
            ?: adCodeIds.remove(lifecycleUuid)
        if (resolvedAdCodeId.isNullOrBlank()) {
            resolvedAdCodeId = events.firstNotNullOfOrNull { it.adCodeId?.takeIf { id -> id.isNotBlank() } }
        } else {
            adCodeIds.remove(lifecycleUuid)
        }
        val appContext = context.applicationContext
        uploadExecutor.execute {
            try {
                val ok = AdSourceHttpClient.postBatch(
                    appContext, lifecycleUuid, resolvedAdCodeId, events
                )
                // A false result or any Throwable puts the events back. The flag is released in
                // finally only after rebuffering, so no other flush of this uuid starts before the
                // events are back.
                if (!ok) {
                    rebuffer(lifecycleUuid, resolvedAdCodeId, events)
                }
            } catch (e: Throwable) {
                Log.w(TAG, "flush failed uuid=$lifecycleUuid: ${e.message}")
                rebuffer(lifecycleUuid, resolvedAdCodeId, events)
            } finally {
                flushingUuids.remove(lifecycleUuid)
            }
        }
    }

    /** 上报失败或后台发送失败时将事件重新放回缓冲。 */
    private fun rebuffer(
        lifecycleUuid: String,
        adCodeId: String?,
        events: List<AdSourceEventPayload>
    ) {
        if (events.isEmpty()) return
        if (!adCodeId.isNullOrBlank()) {
            adCodeIds[lifecycleUuid] = adCodeId
        }
        // compute appends to whatever was buffered in the meantime, so retried events land after
        // newer ones. Refreshing the timestamp restarts the eviction clock.
        eventsByUuid.compute(lifecycleUuid) { _, list -> (list ?: CopyOnWriteArrayList()).apply { addAll(events) } }
        lastUpdatedMillis[lifecycleUuid] = System.currentTimeMillis()
        Log.w(TAG, "rebuffer uuid=$lifecycleUuid count=${events.size}")
    }
}
