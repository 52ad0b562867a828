// Stand-in for the Tanx ad SDK's bid (com.alimm.tanx.core.ad.bean.BidInfo, the SDK can't be had
// here): the bid's ids, links and creative, and its material, from the ad input entry.
package com.alimm.tanx.core.ad.bean;

import org.json.JSONObject;

public class BidInfo {
    private final JSONObject in;

    public BidInfo(JSONObject in) {
        this.in = in;
    }

    public String getRawJsonStr() { return in.toString(); }
    public String getCreativeId() { return in.optString("creativeId", null); }
    public String getDeepLinkUrl() { return in.optString("deeplinkUrl", null); }
    public String getClickThroughUrl() { return in.optString("landingUrl", null); }
    public String getAdSource() { return in.optString("advertiserName", null); }
    public String getCreativeVideoPath() { return in.optString("videoUrl", null); }
    public String getCreativePath() { return in.optString("imageUrl", null); }

    public MaterialBean getMaterialBean() {
        return new MaterialBean(in);
    }
}
