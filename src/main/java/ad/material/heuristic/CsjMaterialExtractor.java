/*
 * Walks the ad view tree once, filling the shared record as it goes, then runs
 * GalraTixHeuristic.extractMaterial and then scanViewTree on the same record. Only after both have
 * run does it label extractSource. Video detection applies to every view. Reading a component type
 * by reflection applies only to views whose simple class name qualifies. A reflected type only
 * takes effect when KNOWN_TYPES lists it. For a TextView, the type and its text go to
 * fillRecordField. For any other view, the type picks the icon, main-image or video flag.
 */
package ad.material.heuristic;

import adplatform.AdPlatforms;

import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * CSJ/Pangle (穿山甲) 动态渲染视图树提取器。
 *
 * <p>对类名以 {@code Dynamic} 开头或为 {@code NativeVideoTsView} / {@code SSRenderTextureView} /
 * {@code BackupView} 的视图，通过反射调用 {@code getType} 读取组件类型（必要时下钻其非 View 字段），
 * 再按组件类型填充素材记录。{@link TextureView} 或内容描述为 {@code NativeVideoAdView} 的视图判为视频。
 */
public final class CsjMaterialExtractor implements AdExtractor {

    /** 可识别的组件类型全集 */
    public static final Set<String> KNOWN_TYPES = createKnownTypes();

    /**
     * Builds a HashSet that serves as the filter in extractFromView: a reflected type missing from
     * it is ignored even when the view has text. Many listed types, such as "skip" or "logo", have
     * no case in fillRecordField and no image/icon/video prefix, so listing them changes nothing.
     */
    public static Set<String> createKnownTypes() {
        Set<String> s = new HashSet<>();
        Collections.addAll(s,
                // ===== 布局容器 =====
                "root",
                "footer",
                // ===== 文字类 =====
                "title",
                "subtitle",
                "text",
                "source",
                "app-version",
                "development-name",
                "privacy-detail",
                "tag-group",
                // ===== 图片类 =====
                "app-icon",
                "icon",
                "icon-download",
                "image",
                "image-wide",
                "image-square",
                "image-long",
                "image-splash",
                "image-cover",
                "image-group",
                "image-flip-slide",
                // ===== 视频类 =====
                "video",
                "video-hd",
                "video-vd",
                "video-sq",
                "video-image-budget",
                // ===== 按钮类 =====
                "button",
                "downloadButton",
                "downloadWithIcon",
                "fillButton",
                "laceButton",
                "cardButton",
                "colourMixtureButton",
                "arrowButton",
                "download-progress-button",
                // ===== 评分类 =====
                "score-count",
                "score-count-type-1",
                "score-count-type-2",
                "scoreCountWithIcon",
                "text_star",
                "star",
                // ===== 跳过/关闭类 =====
                "skip", "skip-countdowns",
                "skip-with-time", "skip-with-time-countdown",
                "skip-with-time-skip-btn",
                "skip-with-countdowns-skip-btn", "skip-with-countdowns-video-countdown",
                "skip-with-countdowns-skip-countdown",
                "timedown", "close", "close-fill", "webview-close",
                "dislike", "feedback-dislike",
                "muted",
                // ===== Logo 类 =====
                "logo",
                "logoad",
                "logounion",
                "logo-union",
                // ===== 容器类 =====
                "vessel", "empty",
                "custom-component-vessel",
                "carousel", "carousel-vessel",
                // ===== 交互类 =====
                "creative-playable-bait",
                "leisure-interact",
                // ===== 其他 =====
                "split-line", "lottie"
        );
        return s;
    }

    @Override
    public boolean matches(View adView, String adn) {
        // The decision rests only on adn; adView is not consulted.
        return AdPlatforms.matchesPlatform(adn, "csj");
    }

    public String getSourceName() {
        return "CSJ_DYNAMIC";
    }

    @Override
    public void extractFromView(View root, final GalraTixRecord record) {
        // A null root returns before any change, so extractSource stays as it was.
        if (root == null) {
            return;
        }

        // The visitor always returns true, so only ViewTreeWalker's own limits end the walk. An
        // exception skips the rest of that one view's checks, and the walk moves on.
        ViewTreeWalker.walkViewTree(root, view -> {
            try {
                // Both video checks run before the class-name filter, so they apply to every view.
                // They set materialType to 2 even if it already held another value.
                if (view instanceof TextureView) {
                    record.hasVideoView = true;
                    record.materialType = 2;
                }
                // String.valueOf turns a null description into "null", so views without one simply
                // do not match.
                if ("NativeVideoAdView".equals(String.valueOf(view.getContentDescription()))) {
                    record.hasVideoView = true;
                    record.materialType = 2;
                }

                // The simple name ignores the package, so a class named, say, DynamicImageView in
                // any package qualifies.
                String name = view.getClass().getSimpleName();
                if (name.startsWith("Dynamic") ||
                        "NativeVideoTsView".equals(name) ||
                        "SSRenderTextureView".equals(name) ||
                        "BackupView".equals(name)) {
                    String type = findViewType(view);
                    // A null type, meaning getType was not found anywhere, also lands here and is
                    // skipped.
                    if (type != null && KNOWN_TYPES.contains(type)) {
                        // The TextView branch wins over the type prefix: a TextView of type
                        // "image" goes to fillRecordField and sets no flag. Empty text is skipped.
                        if (view instanceof TextView) {
                            String text = ((TextView) view).getText() != null ? ((TextView) view).getText().toString() : null;
                            if (text != null && !text.isEmpty()) {
                                fillRecordField(type, text, record);
                            }
                        } else if (type.startsWith("image") || type.contains("icon")) {
                            if (type.contains("icon") || "app-icon".equals(type)) {
                                record.hasIcon = true;
                            } else {
                                record.hasMainImage = true;
                            }
                        } else if (type.startsWith("video")) {
                            record.hasVideoView = true;
                            record.materialType = 2;
                        }
                    }
                }
            } catch (Throwable ignored) {
                // ignore
            }
            return true; // 继续遍历
        });

        //主框架
        GalraTixHeuristic.extractMaterial(root, record);
        //私有框架
        GalraTixHeuristic.scanViewTree(root, record);
        
        // 尚无来源或仅有元数据时，置 CSJ 标签
        if (record.extractSource == null || "METADATA_ONLY".equals(record.extractSource)) {
            // Runs after both heuristics, so a source either of them set, other than
            // "METADATA_ONLY", is kept.
            record.extractSource = getSourceName();
        }
    }

    /**
     * For each field the first value wins, and later views of the same type are dropped.
     * "privacy-detail" is the exception: each one not yet contained is appended, e.g. "privacy=A"
     * then "privacy=A|privacy=B". Listed types without a case here, such as "tag-group", change
     * nothing.
     */
    public static void fillRecordField(String type, String text, GalraTixRecord record) {
        // Callers must pass a non-null type, since switching on null throws. extractFromView
        // guarantees this.
        switch (type) {
            case "title":
                if (record.title == null) record.title = text;
                break;
            case "text":
            // "text" and "subtitle" share description, so whichever such view the breadth-first
            // walk reaches first wins.
            case "subtitle":
                if (record.description == null) record.description = text;
                break;
            case "button":
            case "downloadButton":
            case "cardButton":
            case "downloadWithIcon":
            case "fillButton":
                // Only these five button types fill ctaText; listed ones such as "laceButton" or
                // "arrowButton" are ignored.
                if (record.ctaText == null) record.ctaText = text;
                break;
            case "source":
                if (record.advertiserName == null) record.advertiserName = text;
                break;
            case "app-version":
                if (record.appVersion == null) record.appVersion = text;
                break;
            case "development-name":
                if (record.publisher == null) record.publisher = text;
                break;
            case "privacy-detail":
                // The duplicate test is a substring match. With rawJson "privacy=AB", the text "A"
                // is not appended, because "privacy=A" is already contained.
                if (record.rawJson == null) record.rawJson = "privacy=" + text;
                else if (!record.rawJson.contains("privacy=" + text)) record.rawJson += "|privacy=" + text;
                break;
        }
    }

    /**
     * 从动态组件本身或其非 View 字段中获取组件类型标识
     */
    public static String findViewType(View view) {
        // The view's own public getType is tried first; only when it yields no String are the
        // fields searched.
        String direct = readTypeProperty(view);
        if (direct != null) {
            return direct;
        }
        // Walks every class from the runtime class up to, but not including, Object. It skips
        // primitive, null and View-valued fields, so child views are not searched. The first field
        // whose value answers getType, or whose own fields do, decides the result.
        try {
            Class<?> clazz = view.getClass();
            while (clazz != null && clazz != Object.class) {
                for (Field f : clazz.getDeclaredFields()) {
                    if (f.getType().isPrimitive()) {
                        continue;
                    }
                    // An exception here or in f.get leaves the whole loop through the outer catch
                    // and returns null, rather than skipping just that field.
                    f.setAccessible(true);
                    Object inner = f.get(view);
                    if (inner == null || inner instanceof View) {
                        continue;
                    }
                    String fromInner = readTypeProperty(inner);
                    if (fromInner != null) {
                        return fromInner;
                    }
                    String deeper = searchFieldsForType(inner);
                    if (deeper != null) {
                        return deeper;
                    }
                }
                clazz = clazz.getSuperclass();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static String readTypeProperty(Object target) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds only public no-argument methods, inherited ones included. A missing
            // method, an exception or a non-String result all give null.
            Object v = target.getClass().getMethod("getType").invoke(target);
            return v instanceof String ? (String) v : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Looks one level deeper than findViewType. It tries getType on each non-null, non-primitive
     * field value, without skipping Views and without further recursion.
     */
    public static String searchFieldsForType(Object target) {
        try {
            Class<?> clazz = target.getClass();
            int depth = 0;
            // depth limits the scan to two classes: for C extends B extends A, only the fields of
            // C and B are read.
            while (clazz != null && clazz != Object.class && depth < 2) {
                for (Field f : clazz.getDeclaredFields()) {
                    if (f.getType().isPrimitive()) {
                        continue;
                    }
                    f.setAccessible(true);
                    Object value = f.get(target);
                    if (value == null) {
                        continue;
                    }
                    String type = readTypeProperty(value);
                    if (type != null) {
                        return type;
                    }
                }
                clazz = clazz.getSuperclass();
                depth++;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
