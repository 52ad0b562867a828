/*
 * Copies Tanx ad material into the output record. extractInto finds the ITanxAd inside the SDK ad
 * object, reads its BidInfo and then the MaterialBean reached from it, calling each getter by name
 * through callNoArgMethod. Most text fields pass through QumengExtractor.convergeString together
 * with the value already in the record, while video URL, main image and duration follow their own
 * rules. A missing ITanxAd or an exception gives false; a missing BidInfo still gives true with a
 * fail reason set.
 */
package ad.material.extract;

import android.util.Log;

import adplatform.AdPlatforms;

import com.talrebex.galratix.GalraTixRecord;

/**
 * Tanx 广告素材提取器。
 * 从 SDK 广告对象中找到 ITanxAd，读取其 BidInfo 以及 BidInfo 中 MaterialBean 的素材字段。
 */
public final class TanxMaterialExtractor implements MaterialExtractor {

    /**
     * Only public methods are found, and any failure, such as a missing method or a getter that
     * throws, yields null, so an absent getter just contributes null.
     */
    private static Object callNoArgMethod(Object target, String name) {
        try { return target.getClass().getMethod(name).invoke(target); }
        catch (Throwable t) { return null; }
    }

    @Override public String getPlatform() { return "TANX"; }

    @Override public boolean matchesChannel(int channelId, String channelName) {
        // channelId is ignored; matching rests only on the channel name.
        return AdPlatforms.matchesPlatform(channelName, "tanx");
    }

    @Override
    public boolean extractInto(Object sdkAd, GalraTixRecord out) {
        // The ITanxAd is searched for by its interface name, with com.alimm.tanx. passed as the
        // second argument.
        Object ad = QumengExtractor.readFirstField(sdkAd,
                "com.alimm.tanx.core.ad.ITanxAd",
                "com.alimm.tanx.");
        if (ad == null) {
            out.extractFailReason = "no ITanxAd";
            return false;
        }
        try {
            Object bidInfo = callNoArgMethod(ad, "getBidInfo");
            if (bidInfo == null) {
                out.extractFailReason = "Tanx BidInfo null";
                // Returns true despite setting a fail reason, so the record is kept with only the
                // fields it already held.
                return true;
            }
            String raw = QumengExtractor.asString(callNoArgMethod(bidInfo, "getRawJsonStr"));
            // Appends rather than replaces when rawJson already has content: existing "A" and raw
            // "B" become "A|tanx=B".
            if (raw != null) out.rawJson = out.rawJson == null ? raw : out.rawJson + "|tanx=" + raw;
            out.creativeId = QumengExtractor.convergeString(out.creativeId, QumengExtractor.asString(callNoArgMethod(bidInfo, "getCreativeId")));
            out.deeplinkUrl = QumengExtractor.convergeString(out.deeplinkUrl, QumengExtractor.asString(callNoArgMethod(bidInfo, "getDeepLinkUrl")));
            out.landingPageUrl = QumengExtractor.convergeString(out.landingPageUrl, QumengExtractor.asString(callNoArgMethod(bidInfo, "getClickThroughUrl")));
            out.advertiserName = QumengExtractor.convergeString(out.advertiserName, QumengExtractor.asString(callNoArgMethod(bidInfo, "getAdSource")));
            String videoPath = QumengExtractor.asString(callNoArgMethod(bidInfo, "getCreativeVideoPath"));
            // Overwrites any existing videoUrl; a MaterialBean video further down overwrites it
            // again when present.
            if (videoPath != null) out.videoUrl = videoPath;
            String mainImg = QumengExtractor.asString(callNoArgMethod(bidInfo, "getCreativePath"));
            // The creative path only fills an empty main image; the MaterialBean image URL is
            // later combined with it through convergeString.
            if (mainImg != null && out.mainImageUrl == null) out.mainImageUrl = mainImg;

            Object materialBean = callNoArgMethod(bidInfo, "getMaterialBean");
            if (materialBean != null) {
                out.title = QumengExtractor.convergeString(out.title, QumengExtractor.asString(callNoArgMethod(materialBean, "getTitle")));
                out.description = QumengExtractor.convergeString(out.description, QumengExtractor.asString(callNoArgMethod(materialBean, "getDescription")));
                out.mainImageUrl = QumengExtractor.convergeString(out.mainImageUrl, QumengExtractor.asString(callNoArgMethod(materialBean, "getImageUrl")));
                String v = QumengExtractor.asString(callNoArgMethod(materialBean, "getVideo"));
                if (v != null) out.videoUrl = v;
                Object dur = callNoArgMethod(materialBean, "getVideoDuration");
                // Set only while the duration is still 0; the value is parsed from its string
                // form, and a non-numeric value is ignored.
                if (dur != null && out.videoDurationMs == 0L) {
                    try {
                        long d = Long.parseLong(String.valueOf(dur));
                        // Values up to 1000 count as seconds: "15" gives 15000 ms, "30000" stays
                        // 30000, and exactly 1000 becomes 1000000.
                        out.videoDurationMs = d <= 1000L ? d * 1000L : d; // 兼容秒/毫秒
                    } catch (NumberFormatException ignore) {}
                }
                out.advertiserName = QumengExtractor.convergeString(out.advertiserName, QumengExtractor.asString(callNoArgMethod(materialBean, "getAdvName")));
                out.ctaText = QumengExtractor.convergeString(out.ctaText, QumengExtractor.asString(callNoArgMethod(materialBean, "getActionText")));
            }
            return true;
        } catch (Throwable t) {
            // Any exception in the BidInfo or MaterialBean reads yields false, with its message
            // recorded as the fail reason after the prefix "tanx: ".
            Log.w("GalraTix-Tanx", "extract failed: " + t.getMessage());
            out.extractFailReason = "tanx: " + t.getMessage();
            return false;
        }
    }
}
