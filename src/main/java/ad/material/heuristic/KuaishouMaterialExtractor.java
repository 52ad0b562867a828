/*
 * Marks video when a view's type or full class name suggests a player. The flag is seeded from the
 * record's existing hasVideoView. It then runs GalraTixHeuristic.extractMaterial and scanViewTree,
 * and labels the source "KUAISHOU_VIEWTREE" when it is still null or "METADATA_ONLY".
 */
package ad.material.heuristic;

import adplatform.AdPlatforms;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.talrebex.galratix.GalraTixRecord;

/**
 * 快手 KSAd 联盟视图树提取器（主框架 + 私有框架协同）。
 */
public final class KuaishouMaterialExtractor implements AdExtractor {

    @Override
    public boolean matches(View adView, String adn) {
        return AdPlatforms.matchesPlatform(adn, "kuaishou");
    }

    @Override
    public void extractFromView(View root, GalraTixRecord record) {
        if (root == null) {
            return;
        }

        // Seeding from the record means an earlier true hasVideoView still promotes materialType.
        // With hasVideoView true and materialType 0, it becomes 2 even when the walk finds no
        // player.
        final boolean[] hasVideo = {record.hasVideoView};
        ViewTreeWalker.walkViewTree(root, view -> {
            try {
                String clsName = view.getClass().getName();
                // Matching "Kwai", "KSAd" or "ksad" counts any class whose name holds them, not
                // just player views.
                if (view instanceof TextureView || view instanceof SurfaceView ||
                        clsName.contains("SurfaceView") || clsName.contains("TextureView") ||
                        clsName.contains("Kwai") || clsName.contains("KSAd") || clsName.contains("ksad") ||
                        clsName.contains("Player") || clsName.contains("VideoView") ||
                        (clsName.contains("Video") && !clsName.contains("Activity"))) {
                    hasVideo[0] = true;
                }
            } catch (Throwable ignored) {
                // ignore
            }
            return true;
        });

        if (hasVideo[0]) {
            record.hasVideoView = true;
            if (record.materialType == 0) {
                record.materialType = 2;
            }
        }

        // 主框架
        GalraTixHeuristic.extractMaterial(root, record);
        // 私有框架
        GalraTixHeuristic.scanViewTree(root, record);

        if (record.extractSource == null || "METADATA_ONLY".equals(record.extractSource)) {
            record.extractSource = "KUAISHOU_VIEWTREE";
        }
    }
}
