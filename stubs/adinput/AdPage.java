// Shared by the ad Activities of the ad SDK stand-ins (Kuaishou, Baidu, GDT): lays out what an
// ad page shows from the ad's input entry (README "Ad input"): the video surface the SDK passes,
// the image (its URL as the view's tag), the title, the description, the app line and the call
// to action (the landing URL as its tag), as TextViews and an ImageView that a view-tree reader
// can find.
package adinput;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public final class AdPage {
    private AdPage() {}

    public static LinearLayout build(Activity activity, JSONObject ad, View video) {
        // Ad pages are full screen, without the app's title bar.
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        if (video != null) page.addView(video, new LinearLayout.LayoutParams(1080, 1200));
        String image = ad.optString("imageUrl", "");
        if (!image.isEmpty()) {
            ImageView iv = new ImageView(activity);
            iv.setImageDrawable(new ColorDrawable(Color.GRAY));
            iv.setTag(image);
            page.addView(iv, new LinearLayout.LayoutParams(600, 400));
        }
        text(page, ad.optString("title", ""), 22);
        text(page, ad.optString("description", ""), 14);
        String appName = ad.optString("appName", "");
        if (!appName.isEmpty()) text(page, "应用名称：" + appName, 12);
        TextView cta = text(page, ad.optString("callToAction", ""), 16);
        String landing = ad.optString("landingUrl", "");
        if (cta != null && !landing.isEmpty()) cta.setTag(landing);
        return page;
    }

    /** The reward's extras: the input's rewardExtra, and its transId under the SDK's key. */
    public static Map<String, Object> rewardInfo(JSONObject input, String transIdKey) {
        Map<String, Object> info = new HashMap<>();
        JSONObject extra = input.optJSONObject("rewardExtra");
        if (extra != null) {
            for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String k = it.next();
                info.put(k, extra.opt(k));
            }
        }
        if (input.has("transId")) info.put(transIdKey, input.optString("transId"));
        return info;
    }

    private static TextView text(LinearLayout page, String text, int sp) {
        if (text.isEmpty()) return null;
        TextView tv = new TextView(page.getContext());
        tv.setText(text);
        tv.setTextSize(sp);
        page.addView(tv, new LinearLayout.LayoutParams(1080, 120));
        return tv;
    }
}
