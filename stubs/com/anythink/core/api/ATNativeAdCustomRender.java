// Stand-in for the AnyThink SDK's ATNativeAdCustomRender (the SDK can't be had here): the app's own
// render of a native ad that the SDK shows in a rewarded placement (mixed format).
package com.anythink.core.api;

import android.view.View;

public interface ATNativeAdCustomRender {
    View getMediationViewFromNativeAd(ATNativeAdInfo adInfo, ATAdInfo atAdInfo);
}
