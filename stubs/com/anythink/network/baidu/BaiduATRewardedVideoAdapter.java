// Stand-in for AnyThink's Baidu rewarded adapter (the SDK can't be had here): holds the Baidu ad
// (the Baidu SDK stand-in's).
package com.anythink.network.baidu;

import android.content.Context;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.baidu.mobads.sdk.api.RewardVideoAd;
import org.json.JSONObject;

public class BaiduATRewardedVideoAdapter extends ATBaseAdAdapter {
    private final RewardVideoAd ad;

    public BaiduATRewardedVideoAdapter(Context context, String adPlaceId, JSONObject in) {
        this.ad = new RewardVideoAd(context, adPlaceId, in);
    }
}
