package ad.material.heuristic;

import android.view.View;

import com.talrebex.galratix.GalraTixRecord;

/**
 * 启发式广告信息提取器：直接扫描“广告视图树”控件并提取元数据。
 * 所有具体策略都以此为契约，统一向 {@link com.talrebex.galratix.GalraTixRecord} 累加取证。
 * 常驻注册多个 extractor，由 LifecycleHook 在 view 树就绪时按注册顺序依次尝试，首个 match 命中即止。
 */
public interface AdExtractor {
    /** 该视图是否由该 extractor 负责（用于在多个 extractor 之间做初筛）。 */
    boolean matches(View view, String realAdn);
    /**
     * Called once per scan root with the same record, so results must accumulate rather than
     * overwrite.
     */
    void extractFromView(View adRootView, GalraTixRecord record);
}
