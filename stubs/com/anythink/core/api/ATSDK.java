// Stand-in for the AnyThink SDK's ATSDK (the SDK can't be had here). This stand-in is the China
// build of the SDK (it has com.anythink.china), so isCnSDK is true.
package com.anythink.core.api;

public final class ATSDK {
    private ATSDK() {}

    public static boolean isCnSDK() {
        return true;
    }
}
