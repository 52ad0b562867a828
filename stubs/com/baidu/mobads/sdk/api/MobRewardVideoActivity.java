// Stand-in for the Baidu ad SDK's reward video page (com.baidu.mobads.sdk.api.MobRewardVideoActivity):
// shows the ad that is being shown, its video surface and its texts and image (adinput.AdPage).
package com.baidu.mobads.sdk.api;

import adinput.AdPage;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.TextureView;

public class MobRewardVideoActivity extends Activity {
    /** Set by RewardVideoAd.show before it starts this page. */
    static RewardVideoAd showing;
    private static MobRewardVideoActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(AdPage.build(this, showing.input(), new RemoteVideoView(this, showing.input().optString("videoUrl", ""))));
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Ends the page when the ad closes. */
    static void close() {
        if (current != null) current.finish();
    }

    /** The SDK's video surface; its videoUrl is the ad's video. */
    public static class RemoteVideoView extends TextureView {
        private final String videoUrl;

        public RemoteVideoView(Context context, String videoUrl) {
            super(context);
            this.videoUrl = videoUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }
}
