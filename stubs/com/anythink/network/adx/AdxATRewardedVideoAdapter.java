// Stand-in for AnyThink's ADX rewarded adapter (com.anythink.network.adx.AdxATRewardedVideoAdapter,
// the SDK can't be had here): holds the ADX SDK's rewarded ad.
package com.anythink.network.adx;

import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.belrenor.sdk.api.format.SDMRewardedVideoAd;
import org.json.JSONObject;

public class AdxATRewardedVideoAdapter extends ATBaseAdAdapter {
    private final SDMRewardedVideoAd ad;

    public AdxATRewardedVideoAdapter(JSONObject in) {
        this.ad = new SDMRewardedVideoAd(in);
    }
}
