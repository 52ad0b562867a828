/*
 * Keeps the identifiers of the ad show in progress in volatile fields, so the upload thread sees
 * the values the show callback last wrote.
 */
package galratix.collect

/**
 * 当前广告展示状态：一次 onAdShow 周期内生成唯一 showId，采集线程复用。
 */
object AdShowState {

    @Volatile
    var currentLifecycleUuid: String = ""
        private set

    @Volatile
    var currentShowId: String = ""
        private set

    @Volatile
    private var useful: Boolean = false

    /**
     * Each new show resets the useful flag.
     */
    fun startShow(lifecycleUuid: String, showId: String) {
        currentLifecycleUuid = lifecycleUuid
        currentShowId = showId
        useful = false
    }

    fun markUseful() {
        useful = true
    }

    fun clear() {
        currentLifecycleUuid = ""
        currentShowId = ""
        useful = false
    }
}
