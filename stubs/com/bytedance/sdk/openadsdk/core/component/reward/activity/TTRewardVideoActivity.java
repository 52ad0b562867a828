// Stand-in for the CSJ ad SDK's rewarded video Activity: shows and plays the ad being shown,
// full screen without the app's title bar.
package com.bytedance.sdk.openadsdk.core.component.reward.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import com.bytedance.sdk.openadsdk.k0_2;

public class TTRewardVideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        k0_2.playIn(this);
    }
}
