// Stand-in for the Baidu ad SDK's reward video page (com.baidu.mobads.sdk.api.MobRewardVideoActivity):
// its ad page (adinput.AdPageActivity) under the SDK's class name.
package com.baidu.mobads.sdk.api;

import adinput.AdPageActivity;
import android.content.Context;
import android.view.View;
import org.json.JSONObject;

public class MobRewardVideoActivity extends AdPageActivity {
    /** Set by RewardVideoAd.show before it starts this page. */
    static RewardVideoAd showing;

    @Override
    protected JSONObject input() {
        return showing.input();
    }

    @Override
    protected View videoSurface(String videoUrl) {
        return new RemoteVideoView(this, videoUrl);
    }

    /** The SDK's video surface. */
    public static class RemoteVideoView extends AdPageActivity.VideoSurface {
        public RemoteVideoView(Context context, String videoUrl) {
            super(context, videoUrl);
        }
    }
}
