// Stand-in for the AnyThink SDK's ATRewardVideoAutoAd (the SDK can't be had here): keeps the custom
// render set for auto-loaded rewarded ads (no auto-loading here).
package com.anythink.rewardvideo.api;

import com.anythink.core.api.ATNativeAdCustomRender;

public final class ATRewardVideoAutoAd {
    private static ATNativeAdCustomRender customRender;

    private ATRewardVideoAutoAd() {}

    public static void setNativeAdCustomRender(ATNativeAdCustomRender render) {
        customRender = render;
    }
}
