// Stand-in for the GDT SDK's internal ad model (a class named u4, the SDK can't be had here) that a
// reward video ad holds: the ad's texts and links in the SDK's short field names, from the ad's
// input entry (README "Ad input").
package com.qq.e.ads.rewardvideo;

import org.json.JSONObject;

public class u4 {
    private final String d, e, c0, f, Q, R0;

    public u4(JSONObject in) {
        d = in.optString("title", null);
        e = in.optString("description", null);
        c0 = in.optString("callToAction", null);
        f = in.optString("imageUrl", null);
        Q = in.optString("videoUrl", null);
        R0 = in.optString("landingUrl", null);
    }
}
