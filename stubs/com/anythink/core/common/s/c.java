// Stand-in for an AnyThink SDK internal (com.anythink.core.common.s.c, the SDK can't be had here):
// hands out the timer service, here on the main looper.
package com.anythink.core.common.s;

import android.os.Handler;
import android.os.Looper;
import com.anythink.core.common.u.b.d;

public final class c {
    private c() {}

    public static a_2 a() {
        Handler handler = new Handler(Looper.getMainLooper());
        return new a_2() {
            @Override
            public void a(d timer, long delayMs) {
                handler.postDelayed(timer, delayMs);
            }

            @Override
            public void a(d timer) {
                handler.removeCallbacks(timer);
            }
        };
    }
}
