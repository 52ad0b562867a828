// Stand-in for the Tanx ad SDK's material (com.alimm.tanx.core.ad.bean.MaterialBean, the SDK
// can't be had here): texts, image and video of the ad, from its ad input entry.
package com.alimm.tanx.core.ad.bean;

import org.json.JSONObject;

public class MaterialBean {
    private final JSONObject in;

    public MaterialBean(JSONObject in) {
        this.in = in;
    }

    public String getTitle() { return in.optString("title", null); }
    public String getDescription() { return in.optString("description", null); }
    public String getImageUrl() { return in.optString("imageUrl", null); }
    public String getVideo() { return in.optString("videoUrl", null); }
    public String getVideoDuration() { return in.optString("videoDuration", null); }
    public String getAdvName() { return in.optString("advertiserName", null); }
    public String getActionText() { return in.optString("callToAction", null); }
}
