// Stand-in for the AnyThink SDK's cached ad (com.anythink.core.common.h.c, the SDK can't be had
// here): the adapter of the network that won, AnyThink's wrapper of its ad, and the ad info.
package com.anythink.core.common.h;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.BaseAd;
import com.anythink.core.api.bridge.ATBaseAdAdapter;

public class c {
    private final ATBaseAdAdapter adapter;
    private final BaseAd baseAd;
    private final ATAdInfo adInfo;

    public c(ATBaseAdAdapter adapter, BaseAd baseAd, ATAdInfo adInfo) {
        this.adapter = adapter;
        this.baseAd = baseAd;
        this.adInfo = adInfo;
    }

    public ATBaseAdAdapter e() {
        return adapter;
    }

    public BaseAd f() {
        return baseAd;
    }

    public ATAdInfo p() {
        return adInfo;
    }
}
