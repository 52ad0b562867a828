// Stand-in for an AnyThink SDK internal (com.anythink.core.common.s.a, the SDK can't be had here):
// the timer service com.anythink.core.e.a.a_2 arms and cancels its timers on.
package com.anythink.core.common.s;

import com.anythink.core.common.u.b.d;

public interface a_2 {
    void a(d timer, long delayMs);

    void a(d timer);
}
