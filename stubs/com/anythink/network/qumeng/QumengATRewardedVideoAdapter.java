// Stand-in for AnyThink's Qumeng rewarded adapter (the SDK can't be had here): holds the Qumeng ad.
package com.anythink.network.qumeng;

import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.qumeng.advlib.core.IMultiAdObject;
import org.json.JSONObject;

public class QumengATRewardedVideoAdapter extends ATBaseAdAdapter {
    private final IMultiAdObject ad;

    public QumengATRewardedVideoAdapter(JSONObject in) {
        this.ad = new IMultiAdObject(in);
    }
}
