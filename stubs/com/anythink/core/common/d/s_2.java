// Stand-in for an AnyThink SDK internal (com.anythink.core.common.d.s, the SDK can't be had here),
// named by ad.material.extract.AdCacheLocator at compile time. It offers no SDK context here.
package com.anythink.core.common.d;

public class s_2 {
    public static int a;
}
