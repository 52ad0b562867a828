// Stand-in for the ADX SDK's material bean (com.belrenor.a3.c, the SDK can't be had here): the
// ad's material in the SDK's short field names, from its ad input entry (README "Ad input").
package com.belrenor.a3;

import org.json.JSONObject;

public class c {
    private final String a, b, c, d, e, f, h, i, k, l, m, f0, h0, j0;
    private final long e0;
    private final int g0;

    public c(JSONObject in) {
        a = in.optString("offerId", null);
        b = in.optString("creativeId", null);
        c = in.optString("title", null);
        d = in.optString("description", null);
        e = in.optString("iconUrl", null);
        f = in.optString("imageUrl", null);
        h = in.optString("callToAction", null);
        i = in.optString("videoUrl", null);
        k = in.optString("deeplinkUrl", null);
        l = in.optString("landingUrl", null);
        m = in.optString("packageName", null);
        f0 = in.optString("endcardUrl", null);
        h0 = in.has("imageUrl") ? new org.json.JSONArray().put(in.optString("imageUrl")).toString() : null;
        j0 = in.optString("appName", null);
        e0 = in.optLong("videoDuration");
        g0 = in.optInt("materialType");
    }

    @Override
    public String toString() {
        return "c{title=" + c + ", video=" + i + ", landing=" + l + "}";
    }
}
