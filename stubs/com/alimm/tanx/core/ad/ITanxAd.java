// Stand-in for the Tanx ad SDK's ad object (com.alimm.tanx.core.ad.ITanxAd, the SDK can't be had
// here): holds the ad's bid, from its ad input entry (README "Ad input").
package com.alimm.tanx.core.ad;

import com.alimm.tanx.core.ad.bean.BidInfo;
import org.json.JSONObject;

public class ITanxAd {
    private final BidInfo bidInfo;

    public ITanxAd(JSONObject in) {
        this.bidInfo = new BidInfo(in);
    }

    public BidInfo getBidInfo() {
        return bidInfo;
    }
}
