// Stand-in for an AnyThink SDK internal (com.anythink.core.common.l.p, the SDK can't be had here):
// the base that com.anythink.core.e.a.a_2 extends, with what a_2 uses of it.
package com.anythink.core.common.l;

public abstract class p_2 {
    public p_2(s_2 settings) {
    }

    public abstract void a(int type);

    public abstract void a(int type, Object data);
}
