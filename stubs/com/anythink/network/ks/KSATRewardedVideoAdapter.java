// Stand-in for AnyThink's Kuaishou rewarded adapter (the SDK can't be had here): holds the
// Kuaishou ad (the Kuaishou SDK stand-in's).
package com.anythink.network.ks;

import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.kwad.sdk.api.KsRewardVideoAd;
import org.json.JSONObject;

public class KSATRewardedVideoAdapter extends ATBaseAdAdapter {
    private final KsRewardVideoAd ad;

    public KSATRewardedVideoAdapter(JSONObject in) {
        this.ad = new KsRewardVideoAd(in);
    }
}
