// Stand-in for the AnyThink SDK's BaseAd (the SDK can't be had here): the network ad as AnyThink
// wraps it, carrying AnyThink's own material of the ad ("atMaterial" of the ad input, README).
package com.anythink.core.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class BaseAd implements IATThirdPartyMaterial {
    private final JSONObject in;

    public BaseAd(JSONObject in) {
        this.in = in;
    }

    @Override public String getTitle() { return in.optString("title", null); }
    @Override public String getDescriptionText() { return in.optString("description", null); }
    @Override public String getCallToActionText() { return in.optString("callToAction", null); }
    @Override public String getAdvertiserName() { return in.optString("advertiserName", null); }
    @Override public String getIconImageUrl() { return in.optString("iconUrl", null); }
    @Override public String getMainImageUrl() { return in.optString("imageUrl", null); }
    @Override public String getVideoUrl() { return in.optString("videoUrl", null); }
    @Override public int getNativeType() { return in.optInt("materialType"); }
    @Override public int getNativeAdInteractionType() { return in.optInt("interactionType"); }
    @Override public double getVideoDuration() { return in.optDouble("videoDuration", 0); }
    @Override public int getMainImageWidth() { return in.optInt("imageWidth"); }
    @Override public int getMainImageHeight() { return in.optInt("imageHeight"); }
    @Override public int getVideoWidth() { return in.optInt("videoWidth"); }
    @Override public int getVideoHeight() { return in.optInt("videoHeight"); }
    @Override public String getDomain() { return in.optString("landingUrl", null); }
    @Override public Map<String, Object> getNetworkInfoMap() { return null; }
    @Override public ATAdAppInfo getAdAppInfo() { return new ATAdAppInfo(in); }

    @Override
    public List<String> getImageUrlList() {
        JSONArray a = in.optJSONArray("imageUrls");
        if (a == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }
}
