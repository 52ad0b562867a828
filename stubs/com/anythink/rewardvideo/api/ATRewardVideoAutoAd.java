// Stand-in for the AnyThink SDK's ATRewardVideoAutoAd (the SDK can't be had here): takes the custom
// render for auto-loaded rewarded ads (no auto-loading here).
package com.anythink.rewardvideo.api;

import com.anythink.core.api.ATNativeAdCustomRender;

public final class ATRewardVideoAutoAd {
    private ATRewardVideoAutoAd() {}

    public static void setNativeAdCustomRender(ATNativeAdCustomRender render) {
    }
}
