// Stand-in for AnyThink's Tanx rewarded adapter (the SDK can't be had here): holds the Tanx ad.
package com.anythink.network.tanx;

import com.alimm.tanx.core.ad.ITanxAd;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import org.json.JSONObject;

public class TanxATRewardedVideoAdapter extends ATBaseAdAdapter {
    private final ITanxAd ad;

    public TanxATRewardedVideoAdapter(JSONObject in) {
        this.ad = new ITanxAd(in);
    }
}
