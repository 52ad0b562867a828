// Stand-in for the CSJ ad SDK's CSJSplashAd (obfuscated e_2): shows the ad's texts and images in
// the container it is given, then plays show, click (when the ad input says so) and close over
// the main looper's time. Close types as the SDK's: 1 skip, 2 count-down over, 3 click jump.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;
import mediation.MediationManager;
import org.json.JSONObject;

public class e_2 {
    /** CSJSplashAd.SplashAdListener. */
    public interface a_2 {
        void onSplashAdShow(e_2 ad);

        void onSplashAdClick(e_2 ad);

        void onSplashAdClose(e_2 ad, int closeType);
    }

    private final JSONObject in;
    private final MediationManager mediation;
    private a_2 listener;

    e_2(JSONObject in) {
        this.in = in;
        this.mediation = new MediationManager(in);
    }

    public MediationManager getMediationManager() {
        return mediation;
    }

    public void setSplashAdListener(a_2 listener) {
        this.listener = listener;
    }

    public void showSplashView(ViewGroup container) {
        a_2 l = listener;
        container.addView(DynamicViews.render(container.getContext(), in));
        u_2.MAIN.postDelayed(() -> l.onSplashAdShow(this), 50);
        if (in.optBoolean("click")) {
            u_2.MAIN.postDelayed(() -> l.onSplashAdClick(this), 200);
            u_2.MAIN.postDelayed(() -> l.onSplashAdClose(this, 3), 250);
        } else if (in.optBoolean("skip")) {
            u_2.MAIN.postDelayed(() -> l.onSplashAdClose(this, 1), 300);
        } else {
            u_2.MAIN.postDelayed(() -> l.onSplashAdClose(this, 2), 600);
        }
    }
}
