// Stand-in for the AnyThink SDK's ATNativeAdInfo (the SDK can't be had here): the native ad handed
// to a custom render, with its material.
package com.anythink.core.api;

public class ATNativeAdInfo {
    private final IATThirdPartyMaterial material;

    public ATNativeAdInfo(IATThirdPartyMaterial material) {
        this.material = material;
    }

    public IATThirdPartyMaterial getGalraTix() {
        return material;
    }
}
