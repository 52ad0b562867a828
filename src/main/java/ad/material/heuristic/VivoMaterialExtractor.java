/*
 * Reads each visited view's virtual view by reflection, trying the public getVirtualView first and
 * the mVirtualView field second. The virtual view's getName result chooses which record field or
 * flag the view fills, and unknown names change nothing. Any TextureView marks video directly.
 * extractSource becomes "VIVO_VIRTUALVIEW" only when it is null or "METADATA_ONLY".
 */
package ad.material.heuristic;

import adplatform.AdPlatforms;

import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Field;

/**
 * vivo 视图树提取器。
 *
 * <p>通过 {@code getVirtualView} 方法或 {@code mVirtualView} 字段取得虚拟视图，按其 {@code getName}
 * 返回的名称填充素材；{@link TextureView} 判为视频。
 *
 * <p>不调用主框架与私有框架。
 */
public final class VivoMaterialExtractor implements AdExtractor {

    @Override
    public boolean matches(View adView, String adn) {
        return AdPlatforms.matchesPlatform(adn, "vivo");
    }

    public String getSourceName() {
        return "VIVO_VIRTUALVIEW";
    }

    @Override
    public void extractFromView(View root, GalraTixRecord record) {
        if (root == null) {
            return;
        }

        ViewTreeWalker.walkViewTree(root, view -> {
            try {
                if (view instanceof TextureView) {
                    record.hasVideoView = true;
                    record.materialType = 2;
                }

                // Every visited view costs up to two reflective lookups, even when it has no
                // virtual view.
                Object virtual = getVirtualView(view);
                if (virtual != null) {
                    // A non-String or empty name is treated as absent.
                    String name = asNonEmptyString(call(virtual, "getName"));
                    if (name != null) {
                        fillFromVirtualView(name, view, record);
                    }
                }
            } catch (Throwable ignored) {
                // ignore
            }
            return true;
        });

        if (record.extractSource == null || "METADATA_ONLY".equals(record.extractSource)) {
            record.extractSource = getSourceName();
        }
    }

    public static void fillFromVirtualView(String name, View view, GalraTixRecord record) {
        switch (name) {
            case "playCard":
            case "videoPlay":
            case "videoPlay2":
            case "mediaArea":
                // Sets materialType to 2 even when it held another value.
                record.hasVideoView = true;
                record.materialType = 2;
                break;
            case "endCard":
            case "endLay":
                record.hasMainImage = true;
                break;
            case "downloadIcon":
                // Text fields keep the first value found. A null getText would throw, and the
                // lambda's catch in extractFromView absorbs it for that view.
                if (view instanceof TextView && record.ctaText == null) {
                    record.ctaText = ((TextView) view).getText().toString();
                }
                break;
            case "desc":
                if (view instanceof TextView && record.description == null) {
                    record.description = ((TextView) view).getText().toString();
                }
                break;
            case "videoDuration":
            case "rewardCountDown":
                if (view instanceof TextView && record.videoCountdownText == null) {
                    record.videoCountdownText = ((TextView) view).getText().toString();
                }
                break;
        }
    }

    private static Object call(Object target, String name) {
        try {
            // Only public no-argument methods are found; any failure returns null.
            return target.getClass().getMethod(name).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static String asNonEmptyString(Object value) {
        if (value instanceof String && !((String) value).isEmpty()) {
            return (String) value;
        }
        return null;
    }

    public static Object getVirtualView(View view) {
        Object vv = call(view, "getVirtualView");
        if (vv != null) {
            return vv;
        }
        try {
            // getDeclaredField checks only the runtime class, so a field declared in a superclass
            // is not found and null is returned.
            Field f = view.getClass().getDeclaredField("mVirtualView");
            f.setAccessible(true);
            return f.get(view);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
