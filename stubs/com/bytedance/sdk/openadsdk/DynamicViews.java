// Stand-in for the CSJ ad SDK's dynamic rendering: the SDK's own kind of views (Dynamic*, each
// telling its component type through getType) showing an ad's texts, image and video from the
// ad input. Images are plain colour blocks carrying their URL as tag (nothing is downloaded).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.json.JSONObject;

final class DynamicViews {
    private DynamicViews() {}

    public static class DynamicRootView extends LinearLayout {
        DynamicRootView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(Color.WHITE);
        }

        public String getType() {
            return "root";
        }
    }

    public static class DynamicTextView extends TextView {
        private final String type;

        DynamicTextView(Context context, String type, String text) {
            super(context);
            this.type = type;
            setText(text);
            setTextColor(Color.BLACK);
        }

        public String getType() {
            return type;
        }
    }

    public static class DynamicImageView extends ImageView {
        DynamicImageView(Context context, String url) {
            super(context);
            setImageDrawable(new ColorDrawable(Color.LTGRAY));
            setTag(url);
        }

        public String getType() {
            return "image";
        }
    }

    /**
     * This view only carries its URL as tag and plays nothing, unlike the SDK's dynamic video
     * view, which plays the ad's video.
     */
    public static class DynamicVideoView extends TextureView {
        DynamicVideoView(Context context, String url) {
            super(context);
            setTag(url);
        }

        public String getType() {
            return "video";
        }
    }

    static View render(Context context, JSONObject ad) {
        DynamicRootView root = new DynamicRootView(context);
        if (ad.has("videoUrl")) root.addView(new DynamicVideoView(context, ad.optString("videoUrl")), new LinearLayout.LayoutParams(-1, 400));
        if (ad.has("imageUrl")) root.addView(new DynamicImageView(context, ad.optString("imageUrl")), new LinearLayout.LayoutParams(-1, 300));
        if (ad.has("title")) root.addView(new DynamicTextView(context, "title", ad.optString("title")));
        if (ad.has("description")) root.addView(new DynamicTextView(context, "text", ad.optString("description")));
        if (ad.has("callToAction")) {
            DynamicTextView cta = new DynamicTextView(context, "button", ad.optString("callToAction"));
            cta.setTextColor(Color.WHITE);
            cta.setBackgroundColor(Color.rgb(0x1E, 0x6F, 0xD9));
            root.addView(cta);
        }
        return root;
    }
}
