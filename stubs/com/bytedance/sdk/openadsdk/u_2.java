// Stand-in for the CSJ (Pangle) ad SDK's entry TTAdSdk, GroMore mediation inside (obfuscated
// u_2): init keeps the config, start answers on the main looper, the ad manager makes loaders.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class u_2 {
    /** TTAdSdk.Callback: the start's answer. */
    public interface a_2 {
        void success();

        void fail(int code, String msg);
    }

    /** TTAdManager. */
    public static final class b_2 {
        public t_2 createAdNative(Context context) {
            return new t_2();
        }
    }

    /** The SDK calls back on the main looper, after a delay where an ad plays over time. */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static n_2 config;

    private u_2() {}

    public static void c(Context context, n_2 config) {
        u_2.config = config;
    }

    public static void h(a_2 callback) {
        MAIN.post(() -> {
            if (config == null) callback.fail(4000, "sdk not initialized");
            else callback.success();
        });
    }

    public static b_2 a() {
        return new b_2();
    }
}
