// Stand-in for an AnyThink SDK internal (com.anythink.core.common.l.s, the SDK can't be had here):
// the settings that com.anythink.core.e.a.a_2 hands to its base.
package com.anythink.core.common.l;

public class s_2 {
}
