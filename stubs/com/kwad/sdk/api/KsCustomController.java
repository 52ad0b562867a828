// Stand-in for the Kuaishou ad SDK's privacy controller (com.kwad.sdk.api.KsCustomController):
// the app tells the SDK what device data it may read.
package com.kwad.sdk.api;

public abstract class KsCustomController {
    public boolean canReadInstalledPackages() {
        return true;
    }
}
