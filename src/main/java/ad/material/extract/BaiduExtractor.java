/*
 * Baidu plugin, selected by channel name. It finds the Baidu reward-video ad on the adapter and
 * calls three methods on it by reflection. Each non-null result is appended to rawJson as
 * key=value joined by "|"; no structured record field is set. Once the ad is found the result is
 * true, even if all three calls fail.
 */
package ad.material.extract;

import android.util.Log;

import adplatform.AdPlatforms;

import com.talrebex.galratix.GalraTixRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 百度 plugin。
 * <p>定位 adapter 上的 {@code RewardVideoAd}，把 request_id、ECPM 等级与 PECPM 追加到 rawJson。
 */
public final class BaiduExtractor implements MaterialExtractor {

    private static final String TAG = "GalraTix-BaiduExtractor";

    @Override
    public String getPlatform() {
        return "BAIDU";
    }

    @Override
    public boolean matchesChannel(int channelId, String channelName) {
        // Only the channel name decides the match; channelId is not used.
        return AdPlatforms.matchesPlatform(channelName, "baidu");
    }

    @Override
    public boolean extractInto(Object adapter, GalraTixRecord record) {
        if (adapter == null) return false;
        Object baiduAd = null;
        try {
            Field f = ReflectUtil.findFieldByExactType(adapter, "com.baidu.mobads.sdk.api.RewardVideoAd");
            // The package-prefix fallback takes the first field of any type in that API package,
            // which may be a different API object than the reward-video ad.
            if (f == null) f = ReflectUtil.findFieldByTypePrefix(adapter, "com.baidu.mobads.sdk.api.");
            baiduAd = f != null ? ReflectUtil.readField(adapter, f) : null;
        } catch (Throwable t) {
            Log.w(TAG, "locate BaiduAd failed: " + t.getMessage());
        }
        // A locate exception is logged only; the fail reason comes from the null check here.
        if (baiduAd == null) {
            record.extractFailReason = "no Baidu RewardVideoAd";
            return false;
        }
        // 通过 getAdDataForKey("request_id") 取 request_id
        try {
            // getMethod finds only public methods, including inherited ones; a missing method is
            // swallowed like any other failure.
            Method m = baiduAd.getClass().getMethod("getAdDataForKey", String.class);
            Object rid = m.invoke(baiduAd, "request_id");
            if (rid != null) {
                String entry = "baidu_request_id=" + rid;
                // Starting from a null rawJson this gives "baidu_request_id=abc", and the later
                // steps extend it to "baidu_request_id=abc|ecpmLevel=...|pecpm=...".
                record.rawJson = record.rawJson != null ? record.rawJson + "|" + entry : entry;
            }
        } catch (Throwable ignore) {
        }
        try {
            Method m = baiduAd.getClass().getMethod("getECPMLevel");
            Object v = m.invoke(baiduAd);
            if (v != null) {
                String entry = "ecpmLevel=" + v;
                record.rawJson = record.rawJson != null ? record.rawJson + "|" + entry : entry;
            }
        } catch (Throwable ignore) {
        }
        try {
            Method m = baiduAd.getClass().getMethod("getPECPM");
            Object v = m.invoke(baiduAd);
            if (v != null) {
                String entry = "pecpm=" + v;
                record.rawJson = record.rawJson != null ? record.rawJson + "|" + entry : entry;
            }
        } catch (Throwable ignore) {
        }
        // True here means the ad object was found, not that any value was appended.
        return true;
    }
}
