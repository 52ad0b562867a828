// Stand-in for an AnyThink SDK internal (com.anythink.core.common.f, the placement's load manager;
// the SDK can't be had here), named by ad.material.extract.AdCacheLocator at compile time. Its
// lookup by placement finds nothing here: the reward ad's own cache serves.
package com.anythink.core.common;

public class f_2 {
}
