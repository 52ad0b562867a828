// Stand-in for the Qumeng ad SDK's ad object (com.qumeng.advlib.core.IMultiAdObject, the SDK can't
// be had here): the ad's material, from its ad input entry (README "Ad input").
package com.qumeng.advlib.core;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class IMultiAdObject {
    private final JSONObject in;

    public IMultiAdObject(JSONObject in) {
        this.in = in;
    }

    public String getTitle() { return in.optString("title", null); }
    public String getDesc() { return in.optString("description", null); }
    public String getVideoUrl() { return in.optString("videoUrl", null); }
    public String getVideoCoverImage() { return in.optString("videoCoverUrl", null); }
    public String getLandingPageUrl() { return in.optString("landingUrl", null); }
    public String getDownloadUrl() { return in.optString("downloadUrl", null); }
    public String getAppName() { return in.optString("appName", null); }
    public String getAppPackageName() { return in.optString("packageName", null); }
    public String getAppLogoUrl() { return in.optString("iconUrl", null); }
    public String getIdeaId() { return in.optString("creativeId", null); }
    public int getVideoDuration() { return in.optInt("videoDuration"); }
    public int getMaterialType() { return in.optInt("materialType"); }
    public int getInteractionType() { return in.optInt("interactionType"); }

    public List<String> getImageUrls() {
        List<String> list = new ArrayList<>();
        if (in.has("imageUrl")) list.add(in.optString("imageUrl"));
        return list;
    }
}
