// Stand-in for an AnyThink SDK internal (com.anythink.rewardvideo.a.c, the auto-load manager; the
// SDK can't be had here), named by ad.material.extract.AdCacheLocator at compile time. Its lookup
// finds nothing here: the reward ad's own cache serves.
package com.anythink.rewardvideo.a;

public class c {
}
