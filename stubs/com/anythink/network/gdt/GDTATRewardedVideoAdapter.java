// Stand-in for AnyThink's GDT (Tencent) rewarded adapter (the SDK can't be had here): holds the GDT
// ad (the GDT SDK stand-in's).
package com.anythink.network.gdt;

import android.content.Context;
import com.anythink.core.api.bridge.ATBaseAdAdapter;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import org.json.JSONObject;

public class GDTATRewardedVideoAdapter extends ATBaseAdAdapter {
    private final RewardVideoAD ad;

    public GDTATRewardedVideoAdapter(Context context, String posId, JSONObject in) {
        this.ad = new RewardVideoAD(context, posId, in);
    }
}
