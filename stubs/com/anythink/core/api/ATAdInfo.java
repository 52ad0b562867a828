// Stand-in for the AnyThink (TopOn) SDK's ATAdInfo (the SDK can't be had here): what the SDK tells
// of the ad that won a placement, filled from the "anythink" entry of the ad input (README).
package com.anythink.core.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public class ATAdInfo {
    private final String placementId;
    private final JSONObject in;

    public ATAdInfo(String placementId, JSONObject in) {
        this.placementId = placementId;
        this.in = in;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getShowId() {
        return in.optString("showId", null);
    }

    public String getNetworkName() {
        return in.optString("networkName", null);
    }

    public int getNetworkFirmId() {
        return in.optInt("networkFirmId");
    }

    public String getNetworkPlacementId() {
        return in.optString("networkPlacementId", null);
    }

    public double getEcpm() {
        return in.optDouble("ecpm", 0);
    }

    public String getFormat() {
        return in.optString("format", null);
    }

    public String getTopOnAdFormat() {
        return in.optString("topOnAdFormat", null);
    }

    public int getAdSourceAdType() {
        return in.optInt("adSourceAdType");
    }

    public int getPlacementType() {
        return in.optInt("placementType");
    }

    public Map<String, Object> getExtInfoMap() {
        Map<String, Object> map = new HashMap<>();
        JSONObject ext = in.optJSONObject("extInfo");
        if (ext != null) {
            for (Iterator<String> it = ext.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, ext.opt(k));
            }
        }
        return map;
    }

    /** The SDK's text form: the ad info as JSON. */
    @Override
    public String toString() {
        JSONObject o = new JSONObject();
        try {
            o.put("placementId", placementId);
            for (String k : new String[]{"showId", "networkName", "networkFirmId", "networkPlacementId", "ecpm"}) {
                o.putOpt(k, in.opt(k));
            }
        } catch (org.json.JSONException ignored) {
        }
        return o.toString();
    }
}
