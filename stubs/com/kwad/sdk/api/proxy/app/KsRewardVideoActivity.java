// Stand-in for the Kuaishou ad SDK's reward video page (an Activity of
// com.kwad.sdk.api.proxy.app): shows the ad that is being shown, its video surface and its texts
// and image (adinput.AdPage).
package com.kwad.sdk.api.proxy.app;

import adinput.AdPage;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.TextureView;
import com.kwad.sdk.api.KsRewardVideoAd;

public class KsRewardVideoActivity extends Activity {
    /** Set by KsRewardVideoAd.showRewardVideoAd before it starts this page. */
    public static KsRewardVideoAd showing;
    private static KsRewardVideoActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(AdPage.build(this, showing.input(), new KsVideoPlayerView(this, showing.input().optString("videoUrl", ""))));
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Ends the page when the ad is dismissed. */
    public static void close() {
        if (current != null) current.finish();
    }

    /** The SDK's video player surface; its videoUrl is the ad's video. */
    public static class KsVideoPlayerView extends TextureView {
        private final String videoUrl;

        public KsVideoPlayerView(Context context, String videoUrl) {
            super(context);
            this.videoUrl = videoUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }
}
