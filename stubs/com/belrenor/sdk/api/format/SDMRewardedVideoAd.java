// Stand-in for the ADX (Kuying) SDK's rewarded ad (com.belrenor.sdk.api.format.SDMRewardedVideoAd,
// the SDK can't be had here): holds its cached ad.
package com.belrenor.sdk.api.format;

import com.belrenor.e1.d;
import org.json.JSONObject;

public class SDMRewardedVideoAd {
    private final d mCacheAd;

    public SDMRewardedVideoAd(JSONObject in) {
        this.mCacheAd = new d(in);
    }
}
