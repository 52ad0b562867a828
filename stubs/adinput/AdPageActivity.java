// Shared by the reward pages of the ad SDK stand-ins (Kuaishou, Baidu, GDT), each a subclass under
// its SDK's own class name: shows the ad that is being shown (AdPage) with the SDK's video
// surface, and ends when that ad closes.
package adinput;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public abstract class AdPageActivity extends Activity {
    private static final Map<Class<?>, AdPageActivity> current = new HashMap<>();

    /** The input entry of the ad that is being shown. */
    protected abstract JSONObject input();

    /** The SDK's video surface for the ad's video. */
    protected abstract View videoSurface(String videoUrl);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current.put(getClass(), this);
        JSONObject ad = input();
        setContentView(AdPage.build(this, ad, videoSurface(ad.optString("videoUrl", ""))));
    }

    @Override
    protected void onDestroy() {
        current.remove(getClass(), this);
        super.onDestroy();
    }

    /** Ends the page of that class when its ad closes. */
    public static void close(Class<? extends AdPageActivity> page) {
        AdPageActivity a = current.get(page);
        if (a != null) a.finish();
    }

    /** An SDK's video surface; its videoUrl is the ad's video. */
    public static class VideoSurface extends TextureView {
        private final String videoUrl;

        public VideoSurface(Context context, String videoUrl) {
            super(context);
            this.videoUrl = videoUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }
    }
}
