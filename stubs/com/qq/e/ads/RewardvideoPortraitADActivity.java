// Stand-in for the Tencent GDT ad SDK's portrait reward video page
// (com.qq.e.ads.RewardvideoPortraitADActivity): its ad page (adinput.AdPageActivity) under the
// SDK's class name.
package com.qq.e.ads;

import adinput.AdPageActivity;
import android.content.Context;
import android.view.View;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import org.json.JSONObject;

public class RewardvideoPortraitADActivity extends AdPageActivity {
    /** Set by RewardVideoAD.showAD before it starts this page. */
    public static RewardVideoAD showing;

    @Override
    protected JSONObject input() {
        return showing.input();
    }

    @Override
    protected View videoSurface(String videoUrl) {
        return new GDTVideoView(this, videoUrl);
    }

    /** The SDK's video surface. */
    public static class GDTVideoView extends AdPageActivity.VideoSurface {
        public GDTVideoView(Context context, String videoUrl) {
            super(context, videoUrl);
        }
    }
}
