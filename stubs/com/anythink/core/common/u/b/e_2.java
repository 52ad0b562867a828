// Stand-in for an AnyThink SDK internal (com.anythink.core.common.u.b.e, the SDK can't be had
// here): the timer kinds that com.anythink.core.e.a.a_2 names.
package com.anythink.core.common.u.b;

public final class e_2 {
    public static final int dr = 1;
    public static final int ds = 2;

    private e_2() {}
}
