/*
 * Fills a GalraTixRecord with ad material (title, description, call-to-action text, app info,
 * image, video, landing and deeplink URLs, and flags) taken from a rendered view tree.
 * extractMaterial walks the visible views, reads URLs from each view, gathers TextViews and
 * ImageViews, and then ranks the texts and sets the image flags; scanViewTree is a URL-only pass
 * over every view that also reads String fields by reflection. Platform WebViews are probed with
 * JavaScript, and the result comes back asynchronously through applyWebViewJson, which notifies
 * GalraTixCollector once per record. String fields are written only while still null, so the first
 * source to supply a value wins and call order sets precedence. The static evalTimes map and
 * enrichedRecords set are shared by all calls.
 */
package ad.material.heuristic;

import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrebex.galratix.GalraTixCollector;
import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every member is static, so the class is used without instances.
 */
public abstract class GalraTixHeuristic {

    private static final String TAG = "GalraTix-Heuristic";

    /**
     * Non-String view tags yield null, which makes assignUrl return at once.
     */
    public static String asString(Object o) {
        if (o instanceof String) return (String) o;
        return null;
    }

    /** Sorts a candidate URL into deeplink, video, image or landing page, filling only empty slots. */
    public static void assignUrl(String url, GalraTixRecord record) {
        if (url == null) return;
        String v = url.trim();
        if (v.length() < 8) return;
        String lower = v.toLowerCase();
        boolean isDeeplink = lower.startsWith("tbopen://")
                || lower.startsWith("taobao://")
                || lower.startsWith("openapp.")
                || (v.contains("://") && !lower.startsWith("http"));
        boolean isVideo = lower.contains(".mp4") || lower.contains(".m3u8");
        boolean isImage = lower.contains(".jpg") || lower.contains(".png")
                || lower.contains(".webp") || lower.contains(".avif") || lower.contains("pgdt.ugdtimg.com");
        boolean isLanding = lower.startsWith("http://") || lower.startsWith("https://");
        if (isDeeplink) {
            if (record.deeplinkUrl == null && !lower.startsWith("http")) {
                record.deeplinkUrl = v;
            }
        } else if (isLanding) {
            if (isVideo) {
                if (record.videoUrl == null) record.videoUrl = v;
            } else if (isImage) {
                if (record.mainImageUrl == null) record.mainImageUrl = v;
                else if (record.iconUrl == null && !v.equals(record.mainImageUrl)) record.iconUrl = v;
            } else if (record.landingPageUrl == null
                    && !lower.contains("win_notice") && !lower.contains("gdt_mview")) {
                record.landingPageUrl = v;
            }
        }
    }

    /**
     * Reads only this node's text and content description, not its children; collectProviderTexts
     * uses it for virtual nodes.
     */
    public static void collectNodeTexts(AccessibilityNodeInfo n, List<String> out) {
        if (n == null) return;
        CharSequence t = n.getText();
        if (t != null && t.length() > 0) out.add(t.toString());
        CharSequence cd = n.getContentDescription();
        if (cd != null && cd.length() > 0) out.add(cd.toString());
    }

    /**
     * Consumes the object built by the probeWebViewDom script; the page title goes in first and
     * the body is split on LF or CRLF, so all lines compete in assignTextFields.
     */
    public static void applyWebViewJson(JSONObject root, GalraTixRecord record) {
        boolean changed = false;
        List<String> lines = new ArrayList<>();
        String title = root.optString("title", "").trim();
        if (!title.isEmpty()) {
            lines.add(title);
        }
        String body = root.optString("body", "");
        if (!body.isEmpty()) {
            for (String line : body.split("\\r?\\n")) {
                String t = line.trim();
                if (!t.isEmpty()) {
                    lines.add(t);
                }
            }
        }

        if (!lines.isEmpty()) {
            assignTextFields(lines, record);
            changed = true;
        }

        // Unlike assignUrl, entries get no extension check; any non-empty entry sets changed, even
        // when both image slots are already taken.
        JSONArray imgs = root.optJSONArray("imgs");
        if (imgs != null) {
            for (int i = 0; i < imgs.length(); i++) {
                String u = imgs.optString(i, "");
                if (u.isEmpty()) {
                    continue;
                }
                if (record.mainImageUrl == null) {
                    record.mainImageUrl = u;
                    record.hasMainImage = true;
                } else if (record.iconUrl == null && !u.equals(record.mainImageUrl)) {
                    record.iconUrl = u;
                    record.hasIcon = true;
                }
                changed = true;
            }
        }

        // Only the first video is read, and materialType 2 marks the record as video, as
        // extractMaterial does.
        JSONArray vids = root.optJSONArray("vids");
        if (vids != null && vids.length() > 0) {
            String v = vids.optString(0, "");
            if (!v.isEmpty() && record.videoUrl == null) {
                record.videoUrl = v;
                record.materialType = 2;
                changed = true;
            }
        }

        JSONArray links = root.optJSONArray("links");
        if (links != null && (record.landingPageUrl == null)) {
            for (int i = 0; i < links.length(); i++) {
                String href = links.optString(i, "");
                String h = href.toLowerCase();
                // Skip legal / compliance pages
                if (h.contains("privacy") || h.contains("agreement") || h.contains("policy")
                        || h.contains("protocol") || h.contains("beian") || h.contains("permission")) {
                    continue;
                }
                if (href.startsWith("http://") || href.startsWith("https://")) {
                    record.landingPageUrl = href;
                    changed = true;
                    break;
                }
                if (href.contains("://") && record.deeplinkUrl == null) {
                    record.deeplinkUrl = href;
                    changed = true;
                    break;
                }
            }
        }

        // Set.add returns false once the record is present, so the log and onMaterialEnriched fire
        // at most once per record; later results can still fill fields silently.
        if (changed && enrichedRecords.add(record)) {
            Log.d(TAG, "webview enriched title=" + record.title
                    + " desc=" + record.description
                    + " cta=" + record.ctaText
                    + " video=" + (record.videoUrl != null)
                    + " image=" + (record.mainImageUrl != null));
            GalraTixCollector.onMaterialEnriched(record);
        }
    }
    /**
     * Returns the trimmed text after the first `before` up to the next `after`, or to the end when
     * `after` is absent; e.g. ("a:X |b", "a:", "|") gives "X"; null only when `before` is missing.
     */
    public static String extractBetween(String text, String before, String after) {
        int i = text.indexOf(before);
        if (i < 0) return null;
        int start = i + before.length();
        int end = text.indexOf(after, start);
        return (end >= start ? text.substring(start, end) : text.substring(start)).trim();
    }

    /**
     * Checks the tag, content description, then each named public no-arg getter, inherited ones
     * included; a missing method or any thrown error is swallowed, and non-String results such as
     * a Uri are ignored.
     */
    public static void collectReflectedUrls(View v, GalraTixRecord record) {
        assignUrl(asString(v.getTag()), record);

        CharSequence cd = v.getContentDescription();
        if (cd != null) {
            assignUrl(cd.toString(), record);
        }

        // Common getter names used by player / image views of various ad SDKs
        String[] names = {
                "getVideoUrl", "getUrl", "getDataSource", "getPlayUrl",
                "getPlayUrlString", "getVideoPath", "getImageUrl", "getCoverUrl",
                "getCoverImageUrl", "getM3u8Url", "getVideoURI",
                "getCurrentUrl", "getRequestUrl"
        };
        for (String getterName : names) {
            try {
                Object o = v.getClass().getMethod(getterName).invoke(v);
                if (o instanceof String) {
                    assignUrl((String) o, record);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A platform WebView reports getUrl, falling back to getOriginalUrl; other classes whose name
     * matches either substring are queried by reflection for getUrl and getTitle.
     */
    public static void collectWebViewInfo(View view, GalraTixRecord record) {
        String url = null;
        String title = null;
        try {
            if (view instanceof WebView) {
                WebView wv = (WebView) view;
                url = wv.getUrl();
                if (url == null) {
                    url = wv.getOriginalUrl();
                }
                title = wv.getTitle();
            } else {
                String cls = view.getClass().getName();
                if (cls.contains("WebView") || cls.contains("com.tencent.smtt")) {
                    try {
                        Object u = view.getClass().getMethod("getUrl").invoke(view);
                        if (u instanceof String) {
                            url = (String) u;
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        Object t = view.getClass().getMethod("getTitle").invoke(view);
                        if (t instanceof String) {
                            title = (String) t;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Only http(s) page URLs become the landing page, and only titles longer than one
        // character after trimming are kept; because extractMaterial calls this during its walk, a
        // page title beats the later TextView ranking.
        if (url != null
                && (url.startsWith("http://") || url.startsWith("https://"))
                && record.landingPageUrl == null) {
            record.landingPageUrl = url;
        }
        if (title != null && title.trim().length() > 1 && record.title == null) {
            record.title = title.trim();
        }

        // The DOM probe is limited to platform WebView instances, since it needs
        // evaluateJavascript.
        if (view instanceof WebView) {
            probeWebViewDom((WebView) view, record);
        }
    }

    /**
     * Exact, case-sensitive match of a String tag against skipTags; extractMaterial ignores views
     * that match.
     */
    public static boolean isSkipTag(Object tag) {
        if (!(tag instanceof String)) return false;
        String t = (String) tag;
        for (String s : skipTags) {
            if (s.equals(t)) return true;
        }
        return false;
    }

    /**
     * Sorts the caller's list in place by area, largest first; the flags are only ever set to
     * true, never cleared.
     */
    public static void assignImageFlags(List<ImageView> images, GalraTixRecord record) {
        if (images.isEmpty()) return;

        images.sort(Comparator.comparingInt(
                (ImageView iv) -> iv.getWidth() * iv.getHeight()).reversed());

        ImageView largest = images.get(0);
        if (largest.getDrawable() != null) {
            int area = largest.getWidth() * largest.getHeight();
            if (area > 0) {
                record.hasMainImage = true;
            }
        }

        // The second-largest image sets hasIcon whenever it has a drawable, whatever its size.
        if (images.size() >= 2) {
            ImageView second = images.get(1);
            if (second.getDrawable() != null) {
                record.hasIcon = true;
            }
        }
    }

    /**
     * Filters the texts, then ranks the survivors by font size and view width to fill cta, title
     * and description, with a longest-text fallback for the title.
     */
    public static void assignTextViewFields(List<TextView> texts, GalraTixRecord record) {
        List<TextView> filtered = new ArrayList<>();
        for (TextView tv : texts) {
            String content = tv.getText() != null ? tv.getText().toString().trim() : "";
            if (content.length() < 2) continue;
            String cleaned = cleanText(content);
            // Countdown labels such as "5s" or "15" never reach ranking; since the pattern matches
            // any all-digit string, numbers are consumed here before the digit-only check below.
            if (countdownPattern.matcher(cleaned).matches()) {
                if (record.videoCountdownText == null) {
                    record.videoCountdownText = cleaned;
                }
                // "15s" keeps digits "15" and gives 15000 ms; values outside 1 to 180, e.g. "300",
                // set nothing, and a digit run too long for a long throws and is swallowed.
                if (record.videoDurationMs == 0) {
                    try {
                        String digits = cleaned.replaceAll("[^0-9]", "");
                        if (!digits.isEmpty()) {
                            long n = Long.parseLong(digits);
                            if (n > 0 && n <= 180) {
                                record.videoDurationMs = n * 1000L;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                continue;
            }
            // App-info lines feed parseAppInfo and are kept out of the ranking.
            if (isMetaInfoLine(cleaned)) {
                parseAppInfo(cleaned, record);
                continue;
            }
            if (containsAny(cleaned, excludeKeywords)) continue;
            if (cleaned.matches("^\\d+$")) continue;
            filtered.add(tv);
        }
        if (filtered.isEmpty()) return;

        // Sorted by truncated pixel text size, largest first; the sort is stable, so equal sizes
        // keep walk order.
        filtered.sort(Comparator.comparingInt((TextView tv) -> (int) tv.getTextSize()).reversed());

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            int cap = Math.min(filtered.size(), 10);
            for (int i = 0; i < cap; i++) {
                TextView tv = filtered.get(i);
                Log.d(TAG, "tv[" + i + "] size=" + tv.getTextSize()
                        + " w=" + tv.getWidth() + " h=" + tv.getHeight()
                        + " text=" + textOf(tv));
            }
        }

        // The CTA is the widest short text containing a ctaKeywords entry, and the earlier view
        // wins ties; when ctaText is already set, no candidate is chosen, so that text can still
        // become the title.
        TextView ctaCandidate = null;
        if (record.ctaText == null) {
            for (TextView tv : filtered) {
                String t = textOf(tv);
                if (t.length() > 18) continue;
                if (!containsAny(t, ctaKeywords)) continue;
                if (ctaCandidate == null || tv.getWidth() > ctaCandidate.getWidth()) {
                    ctaCandidate = tv;
                }
            }
            if (ctaCandidate != null) {
                record.ctaText = textOf(ctaCandidate);
            }
        }

        // Ties are judged within 5%: current 40 px "ABCDEFGH" versus 39 px "ABCD" differs by 1,
        // which is at most 2, and the shorter text wins.
        if (record.title == null) {
            // Prefer the largest text; on near-equal size prefer the shorter text
            TextView titleCandidate = null;
            for (TextView tv : filtered) {
                if (tv == ctaCandidate) continue;
                String t = textOf(tv);
                if (t.length() < 2) continue;
                if (t.length() > 18) continue;
                if (titleCandidate == null) {
                    titleCandidate = tv;
                    continue;
                }
                float curSize = titleCandidate.getTextSize();
                float candSize = tv.getTextSize();
                if (candSize > curSize * 1.05f) {
                    titleCandidate = tv;
                } else if (Math.abs(candSize - curSize) <= curSize * 0.05f
                        && t.length() < textOf(titleCandidate).length()) {
                    titleCandidate = tv;
                }
            }
            if (titleCandidate != null) {
                record.title = textOf(titleCandidate);
            }
        }

        // The description is the longest text of at least 6 characters, excluding the CTA view and
        // the chosen title; ties keep the earlier, larger-font view.
        if (record.description == null) {
            int targetMin = 6;
            TextView descCandidate = null;
            for (TextView tv : filtered) {
                if (tv == ctaCandidate) continue;
                String t = textOf(tv);
                if (t.length() < targetMin) continue;
                if (t.equals(record.title)) continue;
                if (descCandidate == null
                        || t.length() > textOf(descCandidate).length()) {
                    descCandidate = tv;
                }
            }
            if (descCandidate != null) {
                record.description = textOf(descCandidate);
            }
        }

        // Reached only when no text of 2 to 18 characters exists, so the longest non-CTA text is
        // used, cut to 30 characters; e.g. a 45-character line gives its first 30.
        if (record.title == null) {
            String longest = null;
            for (TextView tv : filtered) {
                String t = textOf(tv);
                if (record.ctaText != null && t.equals(record.ctaText)) continue;
                if (longest != null && t.length() <= longest.length()) continue;
                longest = t;
            }
            if (longest != null && longest.length() >= 2) {
                record.title = longest.length() > 30 ? longest.substring(0, 30) : longest;
            }
        }
    }

    /** Last JS probe time per WebView, used to throttle DOM probing. */
    public static final Map<WebView, Long> evalTimes = Collections.synchronizedMap(new WeakHashMap<>());
    /** Records already enriched from a WebView DOM probe. */
    public static final Set<GalraTixRecord> enrichedRecords =
            Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    /**
     * Whole-string match: digits alone, digits plus "s", or digits plus the other suffix
     * character.
     */
    public static final Pattern countdownPattern =
            Pattern.compile("^\\d+s?$|^\\d+秒$");

    /**
     * Matched as substrings by containsAny, so a keyword anywhere in a short text marks a CTA.
     */
    public static final String[] ctaKeywords = {
            "立即", "下载", "打开", "查看", "领取", "免费", "安装",
            "试玩", "点击", "了解详情", "去逛逛", "加速", "浏览"
    };

    /**
     * A substring hit on any entry drops the text from ranking in both assign methods.
     */
    public static final String[] excludeKeywords = {
            "广告", "隐私", "权限", "功能", "跳过", "关闭",
            "失败", "错误", "异常", "加载", "请求", "缓存", "配置", "网络", "日志",
            "SDK", "广告位", "接口", "超时", "重试", "协议", "版本"
    };

    public static final String[] skipTags = {
            "blurBG", "blurImage", "gdtdmmt", "AD_LOGO", "BQT_AD_LOGO", "bqt_logo_tag"
    };

    /**
     * Plain case-sensitive substring test, so "sdk" does not match the "SDK" entry.
     */
    public static boolean containsAny(String text, String[] keywords) {
        for (String kw : keywords) {
            if (text.contains(kw)) return true;
        }
        return false;
    }

    /**
     * Only three of these five markers are read by parseAppInfo; lines with the other two are
     * still removed from ranking.
     */
    public static boolean isMetaInfoLine(String text) {
        return text.contains("应用名称")
                || text.contains("开发者")
                || text.contains("应用版本")
                || text.contains("适用年龄")
                || text.contains("备案信息");
    }

    public static String textOf(TextView tv) {
        return cleanText(tv.getText() != null ? tv.getText().toString() : "");
    }

    /** Strips zero-width characters and trims. */
    public static String cleanText(String s) {
        if (s == null) return "";
        // Zero-width characters go before trimming, so a text made only of them becomes "" and
        // fails every length check.
        return s.replace("\u200B", "").replace("\u200C", "").replace("\u200D", "").trim();
    }

    public static void parseAppInfo(String line, GalraTixRecord record) {
        // Full-width bars become ASCII so one delimiter ends each value; the markers need the
        // full-width colon, and an ASCII colon does not match.
        String normalized = line.replace("｜", "|");
        if (record.appName == null) {
            String v = extractBetween(normalized, "应用名称：", "|");
            if (v != null && !v.isEmpty() && v.length() <= 40) record.appName = v;
        }
        if (record.publisher == null) {
            String v = extractBetween(normalized, "开发者：", "|");
            if (v != null && !v.isEmpty() && v.length() <= 60) record.publisher = v;
        }
        if (record.appVersion == null) {
            String v = extractBetween(normalized, "应用版本：", "|");
            // Versions need 1 to 24 characters from [0-9A-Za-z._-]: "1.2.3" is kept, while "V 1.2"
            // fails on the space.
            if (v != null && v.matches("[0-9A-Za-z._-]{1,24}")) record.appVersion = v;
        }
    }

    /**
     * Unlike extractMaterial, there is no visibility or skip-tag filter, and String fields are
     * read by reflection.
     */
    public static void scanViewTree(View root, GalraTixRecord record) {
        if (root == null || record == null) {
            return;
        }
        ViewTreeWalker.walkViewTree(root, v -> {
            collectWebViewInfo(v, record);
            collectReflectedUrls(v, record);
            collectFieldUrls(v, record);
            return true;
        });
    }

    public static void collectAccessibilityTexts(View root, GalraTixRecord record) {
        List<String> texts = new ArrayList<>();
        // One budget is shared by the node tree and the provider fallback, capping both together
        // at 200 nodes.
        int[] budget = {0};
        try {
            AccessibilityNodeInfo rootInfo = root.createAccessibilityNodeInfo();
            collectNodeTree(rootInfo, texts, 0, budget);
        } catch (Throwable t) {
            Log.w(TAG, "accessibility dump failed: " + t.getMessage());
        }
        // Virtual-node providers are probed only when the normal node tree produced no text.
        if (texts.isEmpty()) {
            collectProviderTexts(root, texts, budget);
        }
        Log.d(TAG, "accessibility texts=" + texts.size());
        if (!texts.isEmpty()) {
            assignTextFields(texts, record);
        }
    }

    public static void collectNodeTree(AccessibilityNodeInfo node,
                                       List<String> out, int depth, int[] budget) {
        // Depth stops past 30 levels; the budget is counted per node visited, before its texts are
        // read.
        if (node == null || depth > 30 || budget[0] >= 200) return;
        budget[0]++;
        try {
            CharSequence t = node.getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
            CharSequence cd = node.getContentDescription();
            if (cd != null && cd.length() > 0) {
                out.add(cd.toString());
            }
            int count = node.getChildCount();
            for (int i = 0; i < count && budget[0] < 200; i++) {
                // Errors are caught per child, so one failing child does not stop its siblings.
                try {
                    AccessibilityNodeInfo child = node.getChild(i);
                    collectNodeTree(child, out, depth + 1, budget);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void collectProviderTexts(View root,
                                            List<String> out, int[] budget) {
        ViewTreeWalker.walkViewTree(root, v -> {
            try {
                AccessibilityNodeProvider provider = v.getAccessibilityNodeProvider();
                if (provider == null) {
                    return true;
                }
                // Probe the host node and the first virtual child ids
                for (int vid = AccessibilityNodeProvider.HOST_VIEW_ID;
                     vid < 32 && budget[0] < 200; vid++) {
                    try {
                        AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(vid);
                        if (node == null) {
                            continue;
                        }
                        budget[0]++;
                        collectNodeTexts(node, out);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
            return true;
        });
    }

    /**
     * Ranks plain strings without geometry: the first short keyword text becomes the CTA, the
     * shortest other text of at most 18 characters the title, and the longest remaining text of 6
     * or more the description.
     */
    public static void assignTextFields(List<String> texts, GalraTixRecord record) {
        List<String> valid = new ArrayList<>();
        for (String t : texts) {
            String cleaned = cleanText(t);
            if (cleaned.length() < 2) continue;
            // Unlike the TextView path, countdowns here set no videoDurationMs.
            if (countdownPattern.matcher(cleaned).matches()) {
                if (record.videoCountdownText == null) record.videoCountdownText = cleaned;
                continue;
            }
            if (isMetaInfoLine(cleaned)) {
                parseAppInfo(cleaned, record);
                continue;
            }
            if (containsAny(cleaned, excludeKeywords)) continue;
            if (cleaned.matches("^\\d+$")) continue;
            valid.add(cleaned);
        }
        if (valid.isEmpty()) return;

        // The candidate is computed even when ctaText is set, so title and description still skip
        // it; e.g. with texts of 5, 12 (keyword) and 30 characters, the CTA is the 12, the title
        // the 5 and the description the 30.
        String ctaCandidate = null;
        for (String t : valid) {
            if (t.length() > 18) continue;
            if (containsAny(t, ctaKeywords)) {
                ctaCandidate = t;
                break;
            }
        }
        if (record.ctaText == null && ctaCandidate != null) {
            record.ctaText = ctaCandidate;
        }
        if (record.title == null) {
            String shortest = null;
            for (String t : valid) {
                if (t.equals(ctaCandidate)) continue;
                if (t.length() > 18) continue;
                if (shortest == null || t.length() < shortest.length()) shortest = t;
            }
            if (shortest != null) {
                record.title = shortest;
            }
        }
        if (record.description == null) {
            String longest = null;
            for (String t : valid) {
                if (t.equals(ctaCandidate) || t.equals(record.title)) continue;
                if (t.length() < 6) continue;
                if (longest == null || t.length() > longest.length()) longest = t;
            }
            if (longest != null) {
                record.description = longest;
            }
        }
    }

    /** Runs a JS snippet in the WebView to read title, text, images, videos and links, at most every 1200 ms. */
    public static void probeWebViewDom(WebView webView, GalraTixRecord record) {
        // Skips records already enriched and records whose title, video and main image are all
        // filled.
        if (webView == null || record == null) return;
        if (enrichedRecords.contains(record)) return;
        if (record.title != null && record.videoUrl != null
                && record.mainImageUrl != null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        Long prev = evalTimes.get(webView);
        // Per-WebView throttle on uptime: after a probe at 5000 ms, one at 5800 is dropped and one
        // at 6300 runs; the time is stored before the script runs, so a failed script still
        // counts.
        if (prev != null && now - prev < 1200) return;
        evalTimes.put(webView, now);

        // Caps the results at 8 images, 6 videos, 10 links and 2000 body characters; errors inside
        // the page yield ''.
        String script = "(function(){try{"
                + "var b=document.body?(document.body.innerText||''):'';"
                + "var imgs=[].slice.call(document.images||[],0,8).map(function(i){return i.src;});"
                + "var vids=[].slice.call(document.querySelectorAll('video'),0,6)"
                + ".map(function(v){return v.currentSrc||v.src;}).filter(Boolean);"
                + "var links=[].slice.call(document.querySelectorAll('a'),0,10)"
                + ".map(function(a){return a.href;}).filter(Boolean);"
                + "return JSON.stringify({title:document.title||'',body:b.slice(0,2000),"
                + "imgs:imgs,vids:vids,links:links});"
                + "}catch(e){return '';}})()";

        try {
            // The callback arrives later, so the record may have changed in the meantime.
            webView.evaluateJavascript(script, result -> {
                try {
                    if (result == null || result.isEmpty() || "null".equals(result)) {
                        return;
                    }
                    // The result arrives JSON-encoded, so the object string is usually quoted
                    Object parsed = new JSONTokener(result).nextValue();
                    String json = parsed instanceof String ? (String) parsed : result;
                    if (json.isEmpty() || !json.startsWith("{")) {
                        return;
                    }
                    applyWebViewJson(new JSONObject(json), record);
                } catch (Throwable t) {
                    Log.w(TAG, "js result parse failed: " + t.getMessage());
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "evaluateJavascript failed: " + t.getMessage());
        }
    }

    public static void extractMaterial(View root, GalraTixRecord record) {
        if (root == null || record == null) return;
        List<TextView> textViews = new ArrayList<>();
        List<ImageView> imageViews = new ArrayList<>();
        // Single-element arrays let the lambda update values it captures; hasVideo starts from the
        // record's current flag.
        boolean[] hasVideo = {record.hasVideoView};
        // visited, hidden, zero-size, text views
        int[] stats = new int[4];

        ViewTreeWalker.walkViewTree(root, v -> {
            stats[0]++;
            // Hidden views are counted and skipped, along with their URLs.
            if (!v.isShown() || v.getVisibility() != View.VISIBLE) {
                stats[1]++;
                return true;
            }
            if (isSkipTag(v.getTag())) return true;

            // Video surfaces are detected before the size check, so a zero-size surface still
            // counts.
            if (v instanceof TextureView
                    || v.getClass().getName().contains("SurfaceView")) {
                hasVideo[0] = true;
            }

            // URL collectors run before the size check, so zero-size views still give URLs but
            // never texts or images.
            collectWebViewInfo(v, record);
            collectReflectedUrls(v, record);

            int w = v.getWidth();
            int h = v.getHeight();
            if (w <= 0 || h <= 0) {
                stats[2]++;
                return true;
            }
            // Buttons and other TextView subclasses enter text ranking.
            if (v instanceof TextView) {
                textViews.add((TextView) v);
                stats[3]++;
            } else if (v instanceof ImageView) {
                imageViews.add((ImageView) v);
            }
            return true;
        });

        Log.d(TAG, "root=" + root.getClass().getName()
                + " visited=" + stats[0]
                + " hidden=" + stats[1]
                + " zeroSize=" + stats[2]
                + " textViews=" + stats[3]
                + " hasVideo=" + hasVideo[0]);

        if (hasVideo[0]) {
            record.hasVideoView = true;
            // Video sets materialType 2 only if no type was set yet.
            if (record.materialType == 0) record.materialType = 2;
        }

        assignTextViewFields(textViews, record);
        // Accessibility text is used only when no sized TextView was found; TextViews whose text
        // was all filtered out do not trigger it.
        if (textViews.isEmpty()) {
            collectAccessibilityTexts(root, record);
        }
        assignImageFlags(imageViews, record);

        Log.d(TAG, "ranked title=" + record.title + " desc=" + record.description
                + " cta=" + record.ctaText + " app=" + record.appName
                + " countdown=" + record.videoCountdownText);
    }

    /** Reads URL-like String fields of the view class and its first two superclasses. */
    public static void collectFieldUrls(View v, GalraTixRecord record) {
        if (v == null) return;
        Class<?> c = v.getClass();
        // Walks up to three classes: the view's own class and two superclasses.
        for (int hop = 0; hop < 3 && c != null; hop++, c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != String.class) continue;
                String fn = f.getName().toLowerCase();
                if (!(fn.contains("url") || fn.contains("m3u8") || fn.contains("video")
                        || fn.contains("cover") || fn.contains("image") || fn.contains("src"))) {
                    continue;
                }
                try {
                    // Access failures are swallowed per field, so later fields are still read.
                    f.setAccessible(true);
                    Object val = f.get(v);
                    if (val instanceof String) {
                        assignUrl((String) val, record);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }
}
