// Stand-in for the Kuaishou ad SDK's reward video page (an Activity of
// com.kwad.sdk.api.proxy.app): its ad page (adinput.AdPageActivity) under the SDK's class name.
package com.kwad.sdk.api.proxy.app;

import adinput.AdPageActivity;
import android.content.Context;
import android.view.View;
import com.kwad.sdk.api.KsRewardVideoAd;
import org.json.JSONObject;

public class KsRewardVideoActivity extends AdPageActivity {
    /** Set by KsRewardVideoAd.showRewardVideoAd before it starts this page. */
    public static KsRewardVideoAd showing;

    @Override
    protected JSONObject input() {
        return showing.input();
    }

    @Override
    protected View videoSurface(String videoUrl) {
        return new KsVideoPlayerView(this, videoUrl);
    }

    /** The SDK's video player surface. */
    public static class KsVideoPlayerView extends AdPageActivity.VideoSurface {
        public KsVideoPlayerView(Context context, String videoUrl) {
            super(context, videoUrl);
        }
    }
}
