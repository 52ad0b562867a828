// Stand-in for the AnyThink SDK's IATThirdPartyMaterial (the SDK can't be had here): the material
// of a native-rendered ad as AnyThink structures it.
package com.anythink.core.api;

import java.util.List;
import java.util.Map;

public interface IATThirdPartyMaterial {
    String getTitle();

    String getDescriptionText();

    String getCallToActionText();

    String getAdvertiserName();

    String getIconImageUrl();

    String getMainImageUrl();

    String getVideoUrl();

    List<String> getImageUrlList();

    int getNativeType();

    int getNativeAdInteractionType();

    double getVideoDuration();

    int getMainImageWidth();

    int getMainImageHeight();

    int getVideoWidth();

    int getVideoHeight();

    String getDomain();

    Map<String, Object> getNetworkInfoMap();

    ATAdAppInfo getAdAppInfo();
}
