/*
 * One class serves several sources, each given its own sourceKey and sourceLabel. The walk only
 * detects video, by tag or by class-name substrings. After it come the two GalraTixHeuristic
 * passes and, for the "gdt" key alone, GdtReflectExtractor. Then the fail reason is set or
 * cleared, and last the source is claimed.
 */
package ad.material.heuristic;

import adplatform.AdPlatforms;

import ad.material.extract.GdtReflectExtractor;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.talrebex.galratix.GalraTixRecord;

/**
 * 腾讯优量汇（GDT）等来源的视图树提取器，来源键与来源标签由构造参数指定。
 */
public final class GdtMaterialExtractor implements AdExtractor {

    public final String sourceKey;
    public final String sourceLabel;

    public GdtMaterialExtractor(String sourceKey, String sourceLabel) {
        this.sourceKey = sourceKey;
        this.sourceLabel = sourceLabel;
    }

    @Override
    public boolean matches(View adView, String adn) {
        return AdPlatforms.matchesPlatform(adn, sourceKey);
    }

    @Override
    public void extractFromView(View root, GalraTixRecord record) {
        if (root == null) {
            return;
        }

        // A one-element array lets the lambda set a flag the enclosing method reads after the
        // walk.
        final boolean[] hasVideo = {false};
        ViewTreeWalker.walkViewTree(root, view -> {
            try {
                // equals on the literal means a null tag never matches.
                if ("GDTDLVideoView".equals(view.getTag())) {
                    hasVideo[0] = true;
                }
                String clsName = view.getClass().getName();
                // The full class name, package included, is matched case-sensitively. A name
                // containing "Video" counts unless it also contains "Activity", while "Player" or
                // "TVK" match regardless.
                if (view instanceof TextureView || view instanceof SurfaceView ||
                        clsName.contains("SurfaceView") || clsName.contains("TextureView") ||
                        clsName.contains("Player") || clsName.contains("TVK") || clsName.contains("Ijk") ||
                        clsName.contains("MediaView") || clsName.contains("VideoView") ||
                        clsName.contains("GDTVideo") || clsName.contains("thumbplayer") ||
                        (clsName.contains("Video") && !clsName.contains("Activity"))) {
                    hasVideo[0] = true;
                }
            } catch (Throwable ignored) {
                // ignore
            }
            return true;
        });

        if (hasVideo[0]) {
            // 检测到播放器类视图：标记视频，类型未知时判为视频。
            record.hasVideoView = true;
            // An existing non-zero materialType is kept; only 0 becomes 2.
            if (record.materialType == 0) {
                record.materialType = 2;
            }
        }

        //主框架
        GalraTixHeuristic.extractMaterial(root, record);

        //私有框架
        GalraTixHeuristic.scanViewTree(root, record);

        // 仅 gdt 来源执行反射提取
        if ("gdt".equals(sourceKey)) {
            GdtReflectExtractor.harvestFromRoot(root, record);
        }

        // 如果仍然没有任何有效信息，标记失败原因；否则清除此前的等待/未找到原因。
        if (record.title == null && !record.hasMainImage && !record.hasVideoView && record.ctaText == null) {
            // Set when none of title, main image, video or CTA text was found. Otherwise only
            // reasons with these two phrases are cleared, and any other reason stays.
            record.extractFailReason = sourceLabel + " heuristic found no material";
        } else if (record.extractFailReason != null &&
                (record.extractFailReason.contains("waiting view tree") ||
                        record.extractFailReason.contains("heuristic found no material"))) {
            record.extractFailReason = null;
        }

        // 最终标记为 {sourceLabel}
        if (record.extractSource == null || "METADATA_ONLY".equals(record.extractSource) ||
                "GDT_REFLECT".equals(record.extractSource) || "BAIDU".equals(record.extractSource)) {
            // "GDT_REFLECT" and "BAIDU" are overwritten by the label here. Any other non-null
            // source is kept.
            record.extractSource = sourceLabel;
        }
    }
}
