// Stand-in for the AnyThink SDK's ATRewardVideoListener (the SDK can't be had here): the rewarded
// placement's callbacks that the plugin stand-in passes on.
package com.anythink.rewardvideo.api;

import com.anythink.core.api.ATAdInfo;

public interface ATRewardVideoListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdFailed(String code, String msg);

    void onRewardedVideoAdPlayStart(ATAdInfo adInfo);

    void onRewardedVideoAdClosed(ATAdInfo adInfo);
}
