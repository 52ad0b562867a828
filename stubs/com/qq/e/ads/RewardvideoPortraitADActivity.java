// Stand-in for the Tencent GDT ad SDK's portrait reward video page
// (com.qq.e.ads.RewardvideoPortraitADActivity): shows the ad that is being shown, its video
// surface and its texts and image (adinput.AdPage).
package com.qq.e.ads;

import adinput.AdPage;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.TextureView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;

public class RewardvideoPortraitADActivity extends Activity {
    /** Set by RewardVideoAD.showAD before it starts this page. */
    public static RewardVideoAD showing;
    private static RewardvideoPortraitADActivity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(AdPage.build(this, showing.input(), new GDTVideoView(this, showing.input().optString("videoUrl", ""))));
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Ends the page when the ad closes. */
    public static void close() {
        if (current != null) current.finish();
    }

    /** The SDK's video surface; its videoUrl is the ad's video. */
    public static class GDTVideoView extends TextureView {
        private final String videoUrl;

        public GDTVideoView(Context context, String videoUrl) {
            super(context);
            this.videoUrl = videoUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }
}
