// Stand-in for the Kuaishou ad SDK's inner ad (com.kwad.sdk.api.KsInnerAd): the ad shown inside
// the reward video page.
package com.kwad.sdk.api;

public interface KsInnerAd {
    interface KsInnerAdInteractionListener {
        void onAdShow(KsInnerAd ad);

        void onAdClicked(KsInnerAd ad);
    }
}
